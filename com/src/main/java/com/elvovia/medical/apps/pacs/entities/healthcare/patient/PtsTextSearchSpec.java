/*
 * Turns search text into upper-case keyword character arrays for text search, with a fixed list of
 * Greek stop words excluded. In plain mode the whole string is copied and upper-cased in one
 * piece. In HTML mode the text is split on tags, each piece has its numeric character references
 * decoded and its punctuation turned into spaces, and the upper-cased words are then filtered by
 * getMinWordSize and isWordExcluded. toKeywordString wraps either result as a String.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.entities.TextSearchSpec;

import java.util.regex.Pattern;

public class PtsTextSearchSpec extends TextSearchSpec {
 
  private static final long serialVersionUID = 4021344238652690031L;
  /**
   * Matches a whole tag: '<', one or more characters that are neither '<' nor '>', then '>'.
   * Splitting on it leaves the text between tags.
   */
  static Pattern htmlSplitter = Pattern.compile("<[^<>]+>");
  boolean isHtml;
  
  public PtsTextSearchSpec(int defaultMaxResults, boolean isHtml) {
    super(defaultMaxResults, 3);
    // The stop words are in upper case because isWordExcluded is applied to words that have
    // already been upper-cased.
    String excludedWords[] = {"ΚΑΙ", "ΑΠΟ", "ΕΝΩ", "ΔΕΝ", "ΠΟΥ", 
                              "ΣΤΑ", "ΣΤΟΝ", "ΣΤΟ", "ΣΤΩΝ", "ΣΤΟΥ", 
                              "ΣΤΗΝ", "ΤΑ", "ΤΟΝ", "ΤΟ", "ΤΩΝ", 
                              "ΤΟΥ", "ΤΗΝ", "ΠΡΙΝ", "ΜΕΤΑ"};
    setExcludedWords(excludedWords); 
    this.isHtml = isHtml;
  }

  @Override
  public void toKeywords(char[] keywords) {
    // Returns nothing, so the conversion must edit the given array in place.
    Greeklish.toUpperCase(keywords);
  }
  
  /**
   * Decodes decimal and hexadecimal character references, e.g. "A&#945;B" gives 'A', (char) 945,
   * 'B', and "&#x41;" gives 'A'. A reference whose code cannot be parsed is copied as is.
   */
  protected String convertHtmlCode(String s) {
    StringBuilder sb = new StringBuilder();
    char[] chars = s.toCharArray();
    int charCount = chars.length;
    
    for (int i = 0; i < charCount; i++) { 
      // Requires at least one character after "&#". If there is no ';', j runs to the end, so
      // "&#65" still gives 'A'. "&#;" parses an empty string and fails, so only the '&' is copied
      // and scanning resumes at '#'.
      if (i < charCount - 2 && chars[i] == '&' && chars[i + 1] == '#') {
        int charCodeStart = i + 2, j = charCodeStart;
        for ( ; j < charCount && chars[j] != ';'; j++);
        try {
          boolean hex = j > charCodeStart && (chars[charCodeStart] == 'x' || chars[charCodeStart] == 'X');
          int start = hex ? charCodeStart + 1 : charCodeStart;
          int charCode = Integer.parseInt(new String(chars, start, j - start), hex ? 16 : 10);
          sb.append((char) charCode);
          // Points at the ';' (or past the end), so the loop's i++ moves on to the next character.
          i = j;
        } catch (NumberFormatException e) {
          sb.append(chars[i]);
        }
      } else
        sb.append(chars[i]);
    }

    return sb.toString();
  }

  @Override
  public char[] toKeywords(String s) {
    
    if (isHtml) {
      // Strip out the HTML tags (text enclosed between < and >)
      String chunks[] = htmlSplitter.split(s, 0);
      StringBuffer htmlTokens = new StringBuffer();
      char[] keywords = null;
      for (String chunk: chunks) {
        chunk = chunk.trim();
        // The literal text "null" is treated like an empty chunk.
        if (!chunk.equals("") && !chunk.equals("null")) {
          
          // If we encounter HTML encoded characters, convert them first
          if (chunk.indexOf("&#") >= 0) {
            chunk = convertHtmlCode(chunk);
          }   
          
          // Punctuation becomes spaces so the split on " " below separates the words.
          chunk = chunk.replace('\r', ' ')
            .replace('\n', ' ')
            .replace('\t', ' ')
            .replace('-', ' ')
            .replace('.', ' ')
            .replace(',', ' ')
            .replace(';', ' ')
            .replace(':', ' ')
            .replace('!', ' ')
            .replace('?', ' ').trim(); 
          int count = chunk.length();
          
          keywords = new char[count];
          chunk.getChars(0, count, keywords, 0);
          toKeywords(keywords);

          for (String s1: new String(keywords).split(" ")) {
            if (s1.length() >= getMinWordSize() && !isWordExcluded(s1)) {
              // Each kept word is followed by one space, so a non-empty result always ends with a
              // space.
              htmlTokens.append(s1).append(" ");
            }
          }          
        }
      }

      int count = htmlTokens.length();
      // If every chunk was empty or "null", keywords is still null here.
      if (count > 0) {
        keywords = new char[count];
        htmlTokens.getChars(0, count, keywords, 0);
      }

      // With no token kept, the keywords of the last chunk are returned
      return keywords;
    
    } else {
      // Both null and "" fall through to return null.
      int count = s != null ? s.length() : 0;
      if (count > 0) {
        char[] result = new char[count];
        s.getChars(0, count, result, 0);
        toKeywords(result);
        return result;
      }
    }    
    
    return null;    
  }

  @Override
  public String toKeywordString(String s) {
    char[] keywords = toKeywords(s);
    return keywords != null ? String.valueOf(keywords) : null;
  }
}
