package com.elvovia.noah.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * App. View class representing a text search field specification.
 */
public abstract class TextSearchSpec implements Serializable {

    /**
     * Changing this value makes previously serialized specs unreadable.
     */
    private static final long serialVersionUID = 2007234907972288028L;

    /**
     * The UID of the field on which the specification is defined.
     */
    int fieldUID;

    /**
     * Minimum word size: shorter words are not considered keywords.
     */
    int minWordSize;

    /**
     * Words excluded from keyword searches.
     */
    String[] excludedWords;

    /**
     * Used as a set: only keys matter and every value is null. Rebuilt only by setExcludedWords.
     */
    HashMap<String, Object> excludedWordsMap;


    public TextSearchSpec(int fieldUID) {
        this.fieldUID = fieldUID;
        // Words shorter than this are not keywords.
        this.minWordSize = 3;    // Default minimum word size
    }

    /**
     * minWordSize is stored as given, with no range check.
     */
    public TextSearchSpec(int fieldUID, int minWordSize) {
        this.fieldUID = fieldUID;
        this.minWordSize = minWordSize;
    }

    public int getFieldUID() {
        return fieldUID;
    }

    /**
     * The methods of this class should always sort and remove duplicates, e.g. when the
     * keywords are tokenized from a text field. Tokenizing should ignore words
     * with length smaller than {@link #minWordSize}.
     */
    public abstract void toKeywords(char[] sortedKeywords);

    public abstract char[] toKeywords(String unsortedKeywords);

    public abstract String toKeywordString(String unsortedKeywords);

    public String[] getExcludedWords() {
        return excludedWords;
    }

    /**
     * With no excluded words set, nothing is excluded. Matching is exact and case-sensitive.
     */
    public boolean isWordExcluded(String word) {
        if (excludedWordsMap != null) {
            return excludedWordsMap.containsKey(word);
        } else {
            return false;
        }
    }

    /**
     * The map is built from the array at call time, so later edits to the array are not reflected
     * in isWordExcluded. Duplicates collapse to one key, and null clears both fields.
     */
    public void setExcludedWords(String[] excludedWords) {
        this.excludedWords = excludedWords;
        if (this.excludedWords != null) {
            this.excludedWordsMap = new HashMap<>();
            for (String excludedWord : excludedWords) {
                excludedWordsMap.put(excludedWord, null);
            }
        } else {
            this.excludedWordsMap = null;
        }
    }

    public int getMinWordSize() {
        return minWordSize;
    }

    public void setMinWordSize(int minWordSize) {
        this.minWordSize = minWordSize;
    }


}
