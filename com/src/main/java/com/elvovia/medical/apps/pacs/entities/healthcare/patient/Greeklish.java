/*
 * Transliterates Greek text to Latin capitals. toGreeklish first uppercases and strips accents
 * through toUpperCase, then scans left to right. Known two-letter combinations become fixed Latin
 * spellings, and every other character gets its single mapping from getMappedChar. The
 * voiceless-consonant test picks F or V for Υ after Α, Ε or Η. toUpperCaseWithAccent is a separate
 * uppercase that keeps accents.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

public class Greeklish {
	final static String EMPTY = "";
	
	/**
	 * Only capital letters are mapped, accented capitals included; lowercase or non-Greek
	 * characters come back unchanged as a one-character string.
	 */
	protected static String getMappedChar (char ch) {
		switch(ch) {
		case 'Α':
			return "A";
		case 'Β':
			return "V";
			case 'Γ':
				return "G";
			case 'Δ':
				return "D";
			case 'Ε':
				return "E";
			case 'Έ':
				return "E";
			case 'Ζ':
				return "Z";
			case 'Η':
				return "I";
			case 'Ή':
				return "I";
			case 'Θ':
				return "TH";
			case 'Ι':
				return "I";
			case 'Ί':
				return "I";
			case 'Ϊ':
				return "I";
			case 'Κ':
				return "K";
			case 'Λ':
				return "L";
			case 'Μ':
				return "M";
			case 'Ν':
				return "N";
			case 'Ξ':
				return "X";
			case 'Ο':
				return "O";
			case 'Ό':
				return "O";
			case 'Π':
				return "P";
			case 'Ρ':
				return "R";
			case 'Σ':
				return "S";
			case 'Τ':
				return "T";			
			case 'Υ':
				return "Y";
			case 'Ύ':
				return "Y";
			case 'Ϋ':
				return "Y";
			case 'Φ':
				return "F";
			case 'Χ':
				return "CH";
			case 'Ψ':
				return "PS";
			case 'Ω':
				return "O";
			case 'Ώ':
				return "O";
			default: {
				return String.valueOf(ch);
			}
		}
	}
	
	protected static boolean isVowel(char ch) {
		if(ch == 'Α' || ch == 'Ε' || ch == 'Η' || ch == 'Ι' || ch == 'Ο' || ch == 'Υ' || ch == 'Ω') {
			return true; 
		} else {
			return false;
		}
	}
	
	// Check if there are vowels in both side of current char
	protected static boolean betweenVowels(char[] str, int i) {
		// The first and last positions lack a neighbour on one side, so they return false before
		// indexing i-1 or i+1.
		if((i <= 0) || (i >= str.length-1))
			return false;
		
		return isVowel(str[i-1]) && isVowel(str[i+1]);
	}
	
	// Check if the char is a voiceless consonant
	protected static boolean isSpecialConsonant(char ch) {
		// A Υ in ΑΥ, ΕΥ or ΗΥ followed by one of these letters is written F rather than V.
		if(ch == 'Θ' || ch == 'Κ' || ch == 'Ξ' || ch == 'Π' || ch == 'Σ' || ch == 'Τ' || 
				ch == 'Φ' || ch == 'Χ' || ch == 'Ψ') {
			return true; 
		} else {
			return false;
		}
	}
	
	public static String toUpperCase(String str) {
		char[] strChars = str.toCharArray();
		toUpperCase(strChars);
		return new String(strChars);
	}
	
	protected static void toUpperCase(char[] strChars) {
		int len = strChars.length;
		for(int ch = 0; ch < len; ch++) {
			// Character.toUpperCase runs first, and any accented result below is then replaced by
			// its plain capital.
			char uch = Character.toUpperCase(strChars[ch]);
			// Special handling for accents
			if (uch == 'Ά') {	// ά
				uch = 'Α';
			} else if (uch == 'Ό') {	// ό
				uch = 'Ο';
			} else if (uch == 'Ί' || uch == 'ϊ') {	// ί, ϊ
				uch = 'Ι';				
			} else if (uch == 'Έ') {	// έ
				uch = 'Ε';
			} else if (uch == 'Ή') { // ή
				uch = 'Η';				
			} else if (uch == 'Ύ' || uch == 'ϋ' || uch == 'ΰ') {	// ύ, ϋ, ΰ
				uch = 'Υ';				
			} else if (uch == 'Ώ') {	// ώ
				uch = 'Ω';
			}			
			strChars[ch] = uch;				
		}
	}
	
	public static String toUpperCaseWithAccent(String str) {
		char[] strChars = str.toCharArray();
		toUpperCaseWithAccent(strChars);
		return new String(strChars);
	}
	
	protected static void toUpperCaseWithAccent(char[] strChars) {
		int len = strChars.length;
		for(int ch = 0; ch < len; ch++) {
			// Unlike toUpperCase, accents are kept; only ΰ is replaced, with a plain Υ.
			char uch = Character.toUpperCase(strChars[ch]);
			// Special handling for accents
			if(uch == 'ΰ') {
				uch = 'Υ';
			}
			strChars[ch] = uch;				
		}
	}
	
	public static String toGreeklish(String str) {
		if(str == null)
			return EMPTY;
		
		StringBuffer stringBuffer = new StringBuffer();
		char[] strChars = str.toCharArray();
		// Convert to upper case
		toUpperCase(strChars);
		
		int len = strChars.length;
		for(int ch = 0; ch < len; ch++) {
			char c = strChars[ch];
			// Past the end, next and nextnext are 0, which matches no Greek letter, so a pair test
			// never reads beyond the array.
			char next = ch < len-1 ? strChars[ch+1] : 0;
			char nextnext = ch < len-2 ? strChars[ch+2] : 0;
			
			if((c == 'Α') && (next== 'Ι')) {
				// Αι -> AI
				stringBuffer.append("AI");
				// Each pair branch advances ch once here and once in the loop, consuming both
				// letters.
				ch++;
			} else if((c == 'Α') && (next== 'Υ') ) {				
				// Αυ + Θ = Αf
				if (isSpecialConsonant(nextnext))
					stringBuffer.append("AF");
				else
					stringBuffer.append("AV");
				// Example: "αυτο" uppercases to ΑΥΤΟ; at index 0 next is Υ and nextnext Τ is
				// voiceless, giving AF, then Τ and Ο give T and O, for AFTO.
				ch++;
				
			} else if((c == 'Γ') && (next== 'Γ')) {
				// ΓΓ -> NG
				stringBuffer.append("NG");
				ch++;
			} else if((c == 'Γ') && (next== 'Κ')) {
				// ΓΚ -> GK
				stringBuffer.append("GK");
				ch++;
			} else if((c == 'Γ') && (next== 'Ξ')) {
				// ΓΞ -> NX
				stringBuffer.append("NX");
				ch++;
			} else if((c == 'Γ') && (next== 'Χ')) {
				// ΓΧ -> NCH
				stringBuffer.append("NCH");
				ch++;
			} else if((c == 'Ε') && (next== 'Ι')) {
				// Ει -> ΕΙ
				stringBuffer.append("EI");
				ch++;
			} else if((c == 'Ε') && (next== 'Υ') ) {
				// Ευ + θ = ef
				if (isSpecialConsonant(nextnext))
					stringBuffer.append("EF");
				else
					stringBuffer.append("EV");
				ch++;
			} else if((c == 'Η') && (next== 'Υ')) {
				// Ηυ + θ = if
				if (isSpecialConsonant(nextnext))
					stringBuffer.append("IF");
				else
					stringBuffer.append("IV");
				ch++;
			} else if((c == 'Μ') && (next == 'Π') ) {
				// ΜΠ -> B at the start, MP otherwise
				if((ch == 0) || (ch == len-1))
					stringBuffer.append("B");
				else
					stringBuffer.append("MP");
				// At index 0 ΜΠ becomes B, so ΜΠΑ gives BA; elsewhere it stays MP, so ΑΜΠΑ gives
				// AMPA.
				ch++;
			} else if((c == 'Ν') && (next== 'Τ')) {
				// ΝΤ -> ΝΤ 
				stringBuffer.append("NT");
				ch++;
			} else if((c == 'Ο') && (next== 'Ι')) {
				// Οι -> OI 
				stringBuffer.append("OI");
				ch++;
			} else if((c == 'Ο') && (next== 'Υ')) {
				// Ου -> OU 
				stringBuffer.append("OU");
				ch++;
			} else if((c == 'Υ') && (next== 'Ι')) {
				// Υι -> YI 
				stringBuffer.append("YI");
				ch++;
			} else {				
				// The branches are tested in order, so a pair is taken as soon as its first letter
				// and next match; only unpaired letters reach the single-letter map.
				stringBuffer.append(getMappedChar(c));								
			}
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Prints, for each char from capital Ο up to ώ, its hex code, the char, its accent-stripped
	 * uppercase and its accent-keeping uppercase, one line each.
	 */
	static public void main(String[] args) {
		char[] ch = new char[1];
		char[] ch1 = new char[1];
		for(char c = 'Ο'; c <= 'ώ'; c++) {
			ch[0] = c;
			toUpperCase(ch);
			ch1[0] = c;
			toUpperCaseWithAccent(ch1);
			System.out.println(Integer.toHexString(c) + " - " + c + " - " + ch[0] + " - " + ch1[0]);
		}
	}
	
}
