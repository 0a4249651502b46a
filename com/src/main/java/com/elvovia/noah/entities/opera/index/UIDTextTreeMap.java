package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.opera.find.UIDVector;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A UIDTreeMap for text values: each text is split into keywords according
 * to the text search spec, and the UID is stored under every keyword.
 */
public class UIDTextTreeMap extends UIDTreeMap {

	private static final long serialVersionUID = -1580159562740732863L;
	TextSearchSpec textSpec;

	public UIDTextTreeMap(Comparator<Object> comparator, TextSearchSpec textSpec) {
		super(comparator, false); // many texts may share a keyword
		this.textSpec = textSpec;

	}

	/**
	 * Analyze the given string and return the keywords found in it based on
	 * the text spec. Words shorter than the minimum word size or excluded by
	 * the spec are left out. Mode 1 yields whole words, mode 2 all prefixes
	 * of at least the minimum size, any other mode all such substrings.
	 */
	protected ArrayList<String> analyze(String original,
			int keywordMode) {

		// Example with minimum size 3 and the word "data": mode 1 gives "data", mode 2 gives "dat"
		// and "data", and other modes give "dat", "ata" and "data".
		ArrayList<String> result = new ArrayList<String>();
		char[] source = textSpec.toKeywords(original);
		int sl = source.length;
		if (sl == 0)
			return result;
		int wordStart = 0;
		int minWordSize = textSpec.getMinWordSize();
		for (int i = 0; i < sl; i++) {
			// A letter or digit extends the current word, and any other character ends it at i.
			if (Character.isLetterOrDigit(source[i])) {
				if (i < sl - 1)
					continue;
				// A word running to the end of the buffer has no terminator, so i moves past its
				// last character to include it in the word size.
				i++;
			}

			// now that we've marked a given word, make sure it's long enough and
			// confirm that it's not in the list of excluded words
			int wordsize = i - wordStart;
			if (wordsize >= minWordSize) {
				String word = new String(source, wordStart, wordsize);

				if (!textSpec.isWordExcluded(word)) {
					if (keywordMode == 1)
						result.add(word);
					else { // start with keywords of the minimum size
						for (int j = minWordSize - 1; j < wordsize; j++) {
							if (keywordMode == 2)
								result.add(new String(source, wordStart, j + 1));
							else {
								for (int k = 0; k < wordsize - j; k++)
									result.add(new String(source, wordStart + k,
											j + 1));
							}
						}
					}
				}
			}
			wordStart = i + 1;
		}
		return result;
	}

	/**
	 * Uses the same split as mode 1 of analyze. Insert and remove both use it, so they touch the
	 * same keywords.
	 */
	protected ArrayList<String> analyzeWords(String original) {
		ArrayList<String> result = new ArrayList<String>();
		char[] source = textSpec.toKeywords(original);
		int sl = source.length;
		if (sl == 0)
			return result;
		int wordStart = 0;
		int minWordSize = textSpec.getMinWordSize();
		for (int i = 0; i < sl; i++) {
			if (Character.isLetterOrDigit(source[i])) {
				if (i < sl - 1)
					continue;
				i++;
			}
			int wordsize = i - wordStart;
			if (wordsize >= minWordSize) {
				String word = new String(source, wordStart, wordsize);
				if (!textSpec.isWordExcluded(word)) {
					result.add(word);
				}
			}
			wordStart = i + 1;
		}
		return result;
	}

	public void toKeywords(char[] keywords) {
		textSpec.toKeywords(keywords);
	}

	@Override
	public UIDVector getUIDEntry(Object key) {
		char[] keywords = ((String) key).toCharArray();
		// The query goes through the same spec conversion as stored words so that both are in the
		// same form.
		textSpec.toKeywords(keywords);
		return super.getUIDEntry(new String(keywords));
	}

	@Override
	public boolean insertUID(Object key, long uid) {
		// The UID is stored under every keyword. The result is always true because the map does
		// not enforce uniqueness.
		ArrayList<String> list = analyzeWords((String) key);
		for (String s : list) {
			super.insertUID(s, uid);
		}
		return true;
	}

	@Override
	public void removeUID(Object key, long uid) {
		ArrayList<String> list = analyzeWords((String) key);
		for (String s : list) {
			super.removeUID(s, uid);
		}

	}

	/**
	 * Inserts count once per keyword rather than per text, so no count is reported.
	 */
	@Override
	public int getEntriesCount() {
		return -1;
	}
}
