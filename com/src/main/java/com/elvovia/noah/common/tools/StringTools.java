package com.elvovia.noah.common.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class StringTools {

    /**
     * Keeps order. Returns null both for null input and when every entry is null.
     */
    private static String[] stripNullEntries(String[] strs) {
        if (strs == null) return strs;
        Vector<String> v = new Vector<String>();
        for (String str : strs) {
            if (str != null) {
                v.add(str);
            }
        }
        if (v.size() == 0) {
            return null;
        } else {
            String[] s = new String[v.size()];
            for (int i = 0; i < v.size(); i++) {
                s[i] = v.get(i);
            }
            return s;
        }
    }

    public static String mergeStrings(String[] strs, String sep, String lastsep) {
        return mergeStrings(strs, sep, lastsep, true);
    }

    private static String mergeStrings(String[] strs, String sep, String lastsep, boolean strip) {
        String val = null;
        if (strs == null) return null;
        switch (strs.length) {
            case 0:
                return null;
            case 1:
                // A single entry is returned as is, even when null, since stripping only runs for
                // two or more.
                return strs[0];
            default:
                if (strip) {
                    // Recurses once with strip off. The stripped array may be null or have one
                    // entry, which the cases above handle.
                    return mergeStrings(stripNullEntries(strs), sep, lastsep, false);
                } else {
                    StringBuffer strBuf = new StringBuffer(strs[0]);
                    // A null or empty lastsep means sep is used between every pair. Example:
                    // {"a","b","c"} with ", " and " and " gives "a, b and c".
                    boolean useLastSep = (lastsep != null && !lastsep.equals(""));
                    int endIndex = ((useLastSep) ? strs.length - 1 : strs.length);
                    for (int i = 1; i < endIndex; i++) {
                        strBuf.append(sep).append(strs[i]);
                    }
                    if (useLastSep) {
                        strBuf.append(lastsep).append(strs[strs.length - 1]);
                    }
                    val = strBuf.toString();
                }
        }
        return val;
    }

    public static String emptyForNull(String val) {
        return (val != null) ? val : "";
    }

    /**
     * Replaces all instances of oldString with newString in line.
     *
     * @param line      the String to search to perform replacements on
     * @param oldString the String that should be replaced by newString
     * @param newString the String that will replace all instances
     *                  of oldString
     * @return the String with all instances of oldString replaced by
     *         newString
     */
    public static String replace(String line, String oldString,
                                 String newString) {
        StringBuffer buffer = new StringBuffer(line.length());
        int significantPosition = 0;
        int currentIndex = 0;
        // Searching resumes after each replaced match, so the new text is never rescanned and
        // matches don't overlap. Example: replace("aaa", "aa", "b") gives "ba".
        while ((currentIndex = line.indexOf(oldString, significantPosition)) >= 0) {
            buffer.append(line.substring(significantPosition, currentIndex));
            buffer.append(newString);
            significantPosition = currentIndex + oldString.length();
        }
        buffer.append(line.substring(significantPosition));
        return buffer.toString();
    }

    /**
     * Removes all trailing occurrences of a character from a String.
     *
     * @param input     value to be manipulated
     * @param trailingChar the character to remove from the end
     * @return input with trailing occurrences of the character removed.
     */
    public static final String removeTrailingCharacter(String input, char trailingChar) {
        char[] chars = input.toCharArray();
        int characterLength = chars.length;
        while ((characterLength > 0) && (chars[characterLength - 1] == trailingChar)) characterLength--;
        // Returns the same instance when nothing was removed, and "" when every character was.
        return (characterLength == chars.length) ?
                input :
                (characterLength > 0) ? new String(chars, 0, characterLength) : "";
    }

    /**
     * Returns input with trailing ASCII 0x20 (spaces) removed.
     *
     * @param input value to be manipulated
     * @return input with trailing spaces removed.
     */
    public static final String removeTrailingSpaces(String input) {
        return removeTrailingCharacter(input, ' ');
    }

    /**
     * Equivalent to a SQL union of two sorted copies of the arrays; entries present in both
     * arrays are included once. The parameters are not modified.
     *
     * @param arr1 - 1st array
     * @param arr2 - 2nd array
     * @return String[] - the sorted union of both arrays
     */
    @SuppressWarnings("unchecked")
    public static final String[] stringsUnion(String[] arr1, String[] arr2) {
        // With one side null or empty, the other is copied as given, neither sorted nor
        // deduplicated.
        if (arr1 == null || arr1.length == 0) {
            return ((arr2 != null) ? arr2.clone() : null);
        } else if (arr2 == null || arr2.length == 0) {
            return arr1.clone();
        }
        // Sorting copies leaves the callers' arrays untouched. Null entries throw
        // NullPointerException once they are compared.
        String[] arr1Modified = arr1.clone();
        Arrays.sort(arr1Modified);
        int arr1Len = arr1Modified.length;
        int arr1Indx = 0;

        String[] arr2Modified = arr2.clone();
        Arrays.sort(arr2Modified);
        int arr2Len = arr2Modified.length;
        int arr2Indx = 0;

        ArrayList<String> unionList = new ArrayList<String>(arr1Modified.length + arr2Modified.length);

        // Merges the two sorted copies. Each arr1 entry cancels at most one equal arr2 entry, so
        // duplicates within one array survive. Example: {"b","a"} and {"c","a"} give
        // {"a","b","c"}.
        while (arr1Indx < arr1Len) {
            // if there is still some array 2 to check
            if (arr2Indx < arr2Len) {
                if (arr1Modified[arr1Indx].equals(arr2Modified[arr2Indx])) {
                    arr2Indx++;
                } else if (arr1Modified[arr1Indx].compareTo(arr2Modified[arr2Indx]) > 0) {
                    // arr2 entries below the current arr1 entry are emitted first to keep the
                    // result sorted, then one equal entry is skipped.
                    do {
                        unionList.add(arr2Modified[arr2Indx]);
                        arr2Indx++;
                    } while ((arr2Indx < arr2Len) && (arr1Modified[arr1Indx].compareTo(arr2Modified[arr2Indx]) > 0));
                    if ((arr2Indx < arr2Len) && (arr1Modified[arr1Indx].equals(arr2Modified[arr2Indx]))) {
                        arr2Indx++;
                    }
                }
            }
            // look at next element in the union
            unionList.add(arr1Modified[arr1Indx]);
            arr1Indx++;
        }
        // if there is more for array 2 to check
        if (arr2Indx < arr2Len) {
            // Leftover arr2 entries are larger than every arr1 entry.
            while (arr2Indx < arr2Len) {
                unionList.add(arr2Modified[arr2Indx]);
                arr2Indx++;
            }
        }
        return unionList.toArray(new String[unionList.size()]);
    }  //  end stringsUnion(String[] arr1, String[] arr2)

    /**
     * Appends to the left side those entries of the right side that are not contained in the left side.
     *
     * @param leftSide  - entries to keep
     * @param rightSide - entries to append if missing from the left side
     * @return String[] - the left side followed by the sorted entries found only in the right side
     */
    public static final String[] appendStringsDifference(String[] leftSide, String[] rightSide) {
        int leftLen = leftSide.length;
        // Argument order matters: this is rightSide minus leftSide. The left side keeps its given
        // order.
        String[] rightOnly = (rightSide == null || rightSide.length == 0) ?
                new String[0] :
                stringsDifference(rightSide, leftSide);
        int rightLen = rightOnly.length;
        String[] combinedArr = new String[leftLen + rightLen];
        System.arraycopy(leftSide, 0, combinedArr, 0, leftLen);
        System.arraycopy(rightOnly, 0, combinedArr, leftLen, rightLen);
        return combinedArr;
    }  //  end appendStringsDifference(String[] leftSide, String[] rightSide)

    public static final String filterHtmlEntities(String inValue) {
        // & must go first, or the & of the entities added after it would be escaped again. \r\n is
        // handled before \n so a CRLF becomes one <br />, not two. Example: "a<b" gives "a&lt;b".
        return (inValue == null) ?
                null :
                inValue.replaceAll("&", "&amp;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&#039;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\r\n", "<br />")
                        .replaceAll("\n", "<br />");
    }  //  end filterHtmlEntities(String inValue)

    /**
     * Equivalent to a SQL difference on sorted copies of the arrays. The parameters are not modified.
     * If arr1 is null or empty, a copy of arr2 is returned.
     *
     * @param arr1 - array 1
     * @param arr2 - array 2
     * @return arr1 - arr2, sorted
     */
    @SuppressWarnings("unchecked")
    public static final String[] stringsDifference(String[] arr1, String[] arr2) {
        // When arr1 is null or empty, a copy of arr2 is returned rather than an empty result. When
        // arr2 is empty, arr1 is copied unsorted.
        if (arr1 == null || arr1.length == 0) {
            return ((arr2 != null) ? arr2.clone() : null);
        } else if (arr2 == null || arr2.length == 0) {
            return arr1.clone();
        }
        String[] arr1Modified = arr1.clone();
        Arrays.sort(arr1Modified);
        int arr1Len = arr1Modified.length;
        int arr1Indx = 0;

        String[] arr2Modified = arr2.clone();
        Arrays.sort(arr2Modified);
        int arr2Len = arr2Modified.length;

        ArrayList<String> differenceList = new ArrayList<String>(arr1Modified.length + arr2Modified.length);

        // For each arr2 entry, arr1 entries below it are kept and entries equal to it are dropped,
        // so every copy of a value found in arr2 is removed. Example: {"a","b","c"} minus {"b"}
        // gives {"a","c"}.
        for (int arr2Indx = 0; ((arr2Indx < arr2Len) && (arr1Indx < arr1Len)); arr2Indx++) {
            while ((arr1Indx < arr1Len) && (arr2Modified[arr2Indx].compareTo(arr1Modified[arr1Indx]) >= 0)) {
                if (arr2Modified[arr2Indx].compareTo(arr1Modified[arr1Indx]) > 0) {
                    differenceList.add(arr1Modified[arr1Indx]);
                }
                arr1Indx++;
            }
        }
        // if there was more of array 1 to check
        while (arr1Indx < arr1Len) {
            differenceList.add(arr1Modified[arr1Indx]);
            arr1Indx++;
        }
        return differenceList.toArray(new String[differenceList.size()]);
    }  //  end stringsDifference(String[] arr1, String[] arr2)

    public static void main(String[] args) {
        System.out.println(StringTools.filterHtmlEntities("The \"funky\" & interesting 'fish' has to be <caught>."));
    }
}
