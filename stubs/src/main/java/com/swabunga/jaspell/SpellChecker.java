/*
 * Replacement, written for this project, of the jaspell spell checker (com.swabunga.jaspell.SpellChecker): only
 * the members the project calls. The dictionary file has one word per line, optionally "word<TAB>frequency".
 */
package com.swabunga.jaspell;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpellChecker {
	private static final int MAX_DISTANCE = 2;
	private final Map<String, Integer> dictionary = new HashMap<>();

	/** Loads the words of the given dictionary file (UTF-8). */
	public void initialize(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].isEmpty())
				continue;
			int frequency = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 1;
			dictionary.merge(parts[0], frequency, Math::max);
		}
	}

	/** The live word list: words put here are known at once. */
	public Map<String, Integer> getDictionary() {
		return dictionary;
	}

	/** A word is correct as written, or in lower case (a capital at the start of a sentence). */
	public boolean isCorrect(String word) {
		return dictionary.containsKey(word) || dictionary.containsKey(word.toLowerCase());
	}

	/** Dictionary words within two edits of the word, nearest first, then the most frequent. */
	public List<String> findMostSimilarList(String word) {
		String w = word.toLowerCase();
		Map<String, Integer> distances = new HashMap<>();
		for (String candidate : dictionary.keySet())
			if (Math.abs(candidate.length() - w.length()) <= MAX_DISTANCE) {
				int d = distance(w, candidate.toLowerCase());
				if (d <= MAX_DISTANCE)
					distances.put(candidate, d);
			}
		List<String> found = new ArrayList<>(distances.keySet());
		found.sort(Comparator.comparing((String s) -> distances.get(s)).thenComparing(s -> -dictionary.get(s))
				.thenComparing(Comparator.naturalOrder()));
		return found;
	}

	/** Edit distance counting insertions, deletions, substitutions and swaps of neighbours. */
	static int distance(String a, String b) {
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
			d[i][0] = i;
		for (int j = 0; j <= b.length(); j++)
			d[0][j] = j;
		for (int i = 1; i <= a.length(); i++)
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
			}
		return d[a.length()][b.length()];
	}
}
