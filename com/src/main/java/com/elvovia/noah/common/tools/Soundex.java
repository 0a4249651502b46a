/*
 * Computes a four-character Soundex-style code for a name. Every letter is first mapped to a digit
 * class in place. The result is then the upper-cased first letter followed by each non-zero digit
 * that differs from the last digit appended, padded with '0' and cut to four characters.
 */
package com.elvovia.noah.common.tools;

public class Soundex {
    public static String soundex(final java.lang.String name) {
        char[] ss = name.toUpperCase().toCharArray();
        // Saved before the loop overwrites ss[0], so the name needs at least one character.
        char first = ss[0];
        for (int i = 0; i < ss.length; i++) {
            switch (ss[i]) {
                case 'B':
                case 'F':
                case 'P':
                case 'V':
                    ss[i] = '1';
                    break;
                case 'C':
                case 'G':
                case 'J':
                case 'K':
                case 'Q':
                case 'S':
                case 'X':
                case 'Z':
                    ss[i] = '2';
                    break;
                case 'D':
                case 'T':
                    ss[i] = '3';
                    break;
                case 'L':
                    ss[i] = '4';
                    break;
                case 'M':
                case 'N':
                    ss[i] = '5';
                    break;
                case 'R':
                    ss[i] = '6';
                    break;
                default:
                    ss[i] = '0';
                    break;
            }
        }
        String output = "" + first;
        // Seeded with the first letter's digit, so a repeat of that digit is dropped; since a '0'
        // never updates last, equal digits split by vowels merge too. Trace: "gerakodiamantidis"
        // gives G, then 6, 2, 3, so "G623".
        char last = ss[0];
        for (int i = 1; i < ss.length; i++) {
            if ((ss[i] != '0') && (ss[i] != last)) output += last = ss[i];
        }
        for (int i = output.length(); i < 4; i++) output += '0';
        return output.substring(0, 4);
    }

    public static void main(final java.lang.String[] args) {
        final String s0 = soundex("gerakodiamantidis");
        final String s1 = soundex("gerakakodimitridis");
        final String s2 = soundex("gerakodimitrakis");
        final String s3 = soundex("gelakodimitrakis");
        System.out.println(s0 + ": " + "gerakodiamantidis");
        System.out.println(s1 + ": " + "gerakakodimitridis");
        System.out.println(s2 + ": " + "gerakodimitrakis");
        System.out.println(s3 + ": " + "gelakodimitrakis");
    }
}
