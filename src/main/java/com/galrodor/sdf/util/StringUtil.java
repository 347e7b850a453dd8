/*
 * Holds shared string constants and static text helpers that join, reverse, cache, escape and
 * replace strings. Only transformSpecialCharacters reaches other classes: it borrows an
 * SDFStringTokenizer from SDFPool, splits the text on BACKSLASH, and hands the tokenizer back
 * before returning its result. The static cache Hashtable is the only mutable state, and every
 * caller of getString(String) shares it. Several constants are built from others, such as
 * IDENTIFIER_PART, IDENTIFIER_START, HEX_PREFIX and WHITE_SPACE, so editing a base constant
 * changes them too.
 */
package com.galrodor.sdf.util;

import java.util.Hashtable;

/**
 * Administrates texts and formats, parsing functions and conversions
 * 
 */
public class StringUtil
{

	/**
	 * A single backslash; transformSpecialCharacters uses it as the only delimiter, so no token it
	 * sees ever contains one.
	 */
	public static final String BACKSLASH			    = "\\";
	public static final String BLACK			        = "black";
	public static final String BLUE			            = "blue";
	public static final String BRACKET_OPEN	            = "(";
	public static final String CURLY_CLOSE  			= "}";
	public static final String CURLY_OPEN   			= "{";
	public static final String BRAKET_CLOSE	            = ")";
	/**
	 * The CHAR_ digit and letter constants are concatenated into IDENTIFIER_PART, IDENTIFIER_START
	 * and HEX_PREFIX, so changing one of them changes those derived strings as well.
	 */
	public static final String CHAR_0		            = "0";
	public static final String CHAR_1		            = "1";
	public static final String CHAR_2		            = "2";
	public static final String CHAR_3		            = "3";
	public static final String CHAR_4		            = "4";
	public static final String CHAR_5		            = "5";
	public static final String CHAR_6		            = "6";
	public static final String CHAR_7		            = "7";
	public static final String CHAR_8		            = "8";
	public static final String CHAR_9		            = "9";
	public static final String CHAR_A		            = "A";
	public static final String CHAR_a		            = "a";
	public static final String CHAR_B		            = "B";
	public static final String CHAR_b		            = "b";
	public static final String CHAR_C		            = "C";
	public static final String CHAR_c		            = "c";
	public static final String CHAR_D		            = "D";
	public static final String CHAR_d		            = "d";
	public static final String CHAR_E		            = "E";
	public static final String CHAR_e		            = "e";
	public static final String CHAR_F		            = "F";
	public static final String CHAR_f		            = "f";
	public static final String CHAR_G		            = "G";
	public static final String CHAR_g		            = "g";
	public static final String CHAR_H		            = "H";
	public static final String CHAR_h		            = "h";
	public static final String CHAR_I		            = "I";
	public static final String CHAR_i		            = "i";
	public static final String CHAR_J		            = "J";
	public static final String CHAR_j		            = "j";
	public static final String CHAR_K		            = "K";
	public static final String CHAR_k		            = "k";
	public static final String CHAR_L		            = "L";
	public static final String CHAR_l		            = "l";
	/**
	 * linebreak character (new line)
	 */
	public static final char	CHAR_LINE_BREAK			= '\n';
	public static final String CHAR_M		            = "M";
	public static final String CHAR_m		            = "m";
	public static final String CHAR_N		            = "N";
	public static final String CHAR_n		            = "n";
	public static final String CHAR_O		            = "O";
	public static final String CHAR_o		            = "o";
	public static final String CHAR_P		            = "P";
	public static final String CHAR_p		            = "p";
	public static final String CHAR_Q		            = "Q";
	public static final String CHAR_q		            = "q";
	public static final String CHAR_R		            = "R";
	public static final String CHAR_r		            = "r";
	public static final String CHAR_S		            = "S";
	public static final String CHAR_s		            = "s";
	public static final String CHAR_T		            = "T";
	public static final String CHAR_t		            = "t";
	public static final String CHAR_U		            = "U";
	public static final String CHAR_u		            = "u";
	public static final String CHAR_V		            = "V";
	public static final String CHAR_v		            = "v";
	public static final String CHAR_W		            = "W";
	public static final String CHAR_w		            = "w";
	public static final String CHAR_X		            = "X";
	public static final String CHAR_x		            = "x";
	public static final String CHAR_Y		            = "Y";
	public static final String CHAR_y		            = "y";
	public static final String CHAR_Z		            = "Z";
	public static final String CHAR_z		            = "z";
	public static final String COLON		            = ":";
	public static final String COMMA		            = ",";
	public static final String EMPTY		            = "";
	public static final String EQUAL		            = "=";
	public static final String FALSE		            = "false";
	public static final String FILE_PREFIX	            = "file:";
	public static final String FONT_BOLD	            = "bold";
	public static final String FONT_FAMILY	            = "family";
	public static final String FONT_ITALICS	            = "italics";
	public static final String FONT_SIZE	            = "size";
	public static final String GREEN		            = "green";
	/**
	 * all characters allowed in identifiers
	 */
	public static final String IDENTIFIER_PART		    = CHAR_A + CHAR_B + CHAR_C + CHAR_D + CHAR_E + CHAR_F + CHAR_G + CHAR_H + CHAR_I + CHAR_J + CHAR_K + CHAR_L + CHAR_M + CHAR_N + CHAR_O + CHAR_P + CHAR_Q + CHAR_R + CHAR_S + CHAR_T + CHAR_U + CHAR_V + CHAR_W + CHAR_X + CHAR_Y + CHAR_Z + CHAR_a + CHAR_b + CHAR_c + CHAR_d + CHAR_e + CHAR_f + CHAR_g + CHAR_h + CHAR_i + CHAR_j + CHAR_k + CHAR_l + CHAR_m + CHAR_n + CHAR_o + CHAR_p + CHAR_q + CHAR_u + CHAR_r + CHAR_s + CHAR_t + CHAR_u + CHAR_v + CHAR_w + CHAR_x + CHAR_y + CHAR_z + "_" + CHAR_0 + CHAR_1 + CHAR_2 + CHAR_3 + CHAR_4 + CHAR_5 + CHAR_6 + CHAR_7 + CHAR_8 + CHAR_9 + "*" + "?" + "|" + "!" + ".";
	/**
	 * characters allowed at start of identifiers
	 */
	public static final String IDENTIFIER_START		    = CHAR_A + CHAR_B + CHAR_C + CHAR_D + CHAR_E + CHAR_F + CHAR_G + CHAR_H + CHAR_I + CHAR_J + CHAR_K + CHAR_L + CHAR_M + CHAR_N + CHAR_O + CHAR_P + CHAR_Q + CHAR_R + CHAR_S + CHAR_T + CHAR_U + CHAR_V + CHAR_W + CHAR_X + CHAR_Y + CHAR_Z + CHAR_a + CHAR_b + CHAR_c + CHAR_d + CHAR_e + CHAR_f + CHAR_g + CHAR_h + CHAR_i + CHAR_j + CHAR_k + CHAR_l + CHAR_m + CHAR_n + CHAR_o + CHAR_p + CHAR_q + CHAR_u + CHAR_r + CHAR_s + CHAR_t + CHAR_u + CHAR_v + CHAR_w + CHAR_x + CHAR_y + CHAR_z + "_" + CHAR_0 + CHAR_1 + CHAR_2 + CHAR_3 + CHAR_4 + CHAR_5 + CHAR_6 + CHAR_7 + CHAR_8 + CHAR_9 + "*" + "?" + "|" + "!";
	/**
	 * A constant expression of CHAR_0 and CHAR_x, so its value is "0x" and is fixed at compile
	 * time.
	 */
	public static final String HEX_PREFIX			    = CHAR_0 + CHAR_x;
	/**
	 * seperates line breaks from each other
	 */
	public static final String LINE_BREAK			    = CHAR_LINE_BREAK + "\r";
	public static final String HTTP_PREFIX	            = "http:";
	public static final String MINUS		            = "-";
	public static final String NO			            = "no";
	public static final String NOT_EQUAL	            = "!=";
	public static final String PIPE			            = "|";
	public static final String PLUS			            = "+";
	public static final String POINT		            = ".";
	public static final String QUOTE		            = "\"";
	public static final String RANDOM		            = "random";
	public static final String RED			            = "red";
	public static final String SEMICOLON	            = ";";
	/**
	 * seperates words from each other
	 */
	public static final String SEPERATOR	            = "\t" + CHAR_LINE_BREAK + "\r" + (char) 12 + " ,";
	public static final String SLASH		            = "/";
	public static final String SPACE		            = " ";
	public static final String SQUARE_CLOSE	            = "]";
	public static final String SQUARE_OPEN	            = "[";
	/**
	 * seperates characters from each other
	 */
	public static final String TAB			            = (char) 9 + "";
	public static final String TILDE		            = "~";
	public static final String TRUE			            = "true";
	public static final String WHITE		            = "white";
	/**
	 * Unlike SEPERATOR it holds no comma, so text split on WHITE_SPACE keeps commas inside its
	 * tokens.
	 */
	public static final String WHITE_SPACE	            = SPACE + TAB + "\n" + "\r";
	public static final String YELLOW		            = "yellow";

	/**
	 * Maps each string passed to getString(String) to the first equal instance seen; it is
	 * package-visible and static, and no method in this class removes entries.
	 */
	static Hashtable	cache	= new Hashtable();

	/**
	 * returns the text of the given character
	 * 
	 * @param ch the named character
	 * @return the string of this character
	 */
	public static String getString( char ch )
	{
		// Digits, ASCII letters, space, period and minus return string literals, which the JVM
		// interns, so repeated calls such as getString('a') give the same String instance each
		// time.
		switch ( ch )
		{
			case '0':
			{
				return "0";
			}
			case '1':
			{
				return "1";
			}
			case '2':
			{
				return "2";
			}
			case '3':
			{
				return "3";
			}
			case '4':
			{
				return "4";
			}
			case '5':
			{
				return "5";
			}
			case '6':
			{
				return "6";
			}
			case '7':
			{
				return "7";
			}
			case '8':
			{
				return "8";
			}
			case '9':
			{
				return "9";
			}
			case 'a':
			{
				return "a";
			}
			case 'b':
			{
				return "b";
			}
			case 'c':
			{
				return "c";
			}
			case 'd':
			{
				return "d";
			}
			case 'e':
			{
				return "e";
			}
			case 'f':
			{
				return "f";
			}
			case 'g':
			{
				return "g";
			}
			case 'h':
			{
				return "h";
			}
			case 'i':
			{
				return "i";
			}
			case 'j':
			{
				return "j";
			}
			case 'l':
			{
				return "l";
			}
			case 'k':
			{
				return "k";
			}
			case 'm':
			{
				return "m";
			}
			case 'n':
			{
				return "n";
			}
			case 'o':
			{
				return "o";
			}
			case 'p':
			{
				return "p";
			}
			case 'q':
			{
				return "q";
			}
			case 'r':
			{
				return "r";
			}
			case 's':
			{
				return "s";
			}
			case 't':
			{
				return "t";
			}
			case 'u':
			{
				return "u";
			}
			case 'v':
			{
				return "v";
			}
			case 'w':
			{
				return "w";
			}
			case 'x':
			{
				return "x";
			}
			case 'y':
			{
				return "y";
			}
			case 'z':
			{
				return "z";
			}
			case 'A':
			{
				return "A";
			}
			case 'B':
			{
				return "B";
			}
			case 'C':
			{
				return "C";
			}
			case 'D':
			{
				return "D";
			}
			case 'E':
			{
				return "E";
			}
			case 'F':
			{
				return "F";
			}
			case 'G':
			{
				return "G";
			}
			case 'H':
			{
				return "H";
			}
			case 'I':
			{
				return "I";
			}
			case 'J':
			{
				return "J";
			}
			case 'L':
			{
				return "L";
			}
			case 'K':
			{
				return "K";
			}
			case 'M':
			{
				return "M";
			}
			case 'N':
			{
				return "N";
			}
			case 'O':
			{
				return "O";
			}
			case 'P':
			{
				return "P";
			}
			case 'Q':
			{
				return "Q";
			}
			case 'R':
			{
				return "R";
			}
			case 'S':
			{
				return "S";
			}
			case 'T':
			{
				return "T";
			}
			case 'U':
			{
				return "U";
			}
			case 'V':
			{
				return "V";
			}
			case 'W':
			{
				return "W";
			}
			case 'X':
			{
				return "X";
			}
			case 'Y':
			{
				return "Y";
			}
			case 'Z':
			{
				return "Z";
			}
			case ' ':
			{
				return " ";
			}
			case '.':
			{
				return ".";
			}
			case '-':
			{
				return "-";
			}
			default:
			{
				// Any other character gets a fresh one-character String on every call, so results
				// for '#' are equal but not identical between calls.
				final char[] data = { ch };
				return new String( data );
			}
		}
	}

	/**
	 * Returns the combination of a list of Strings
	 * 
	 * @param strings an array of strings
	 * @param sep the separation character /-string
	 * @return the concatenated string
	 */
	public static String getString( String[] strings, String sep )
	{
		final StringBuffer buffer = new StringBuffer();
		for ( int co = 0; co < strings.length; co++ )
		{
			// The separator goes before every element except the first: {"a","b","c"} with ","
			// gives "a,b,c", and an empty array gives "". A null element or separator is appended
			// as the text "null" by StringBuffer.
			if ( co > 0 )
			{
				buffer.append( sep );
			}
			buffer.append( strings[ co ] );
		}
		return buffer.toString();
	}

	/**
	 * returns the string, but the string is cached
	 * 
	 * @param key the string that should be returned
	 * @return the cached string
	 */
	public static String getString( String key )
	{
		// The lookup uses equals and hashCode; a null key makes Hashtable throw
		// NullPointerException.
		String cache_key = (String) cache.get( key );
		if ( cache_key == null )
		{
			// For a String, toString returns the same object, so the caller's own instance is
			// stored and later equal keys get that first instance back.
			cache_key = key.toString();
			cache.put( key, cache_key );
		}
		return cache_key;
	}

	/**
	 * returns the reversed text
	 * 
	 * @param s the original text
	 * @return the flipped text
	 */
	public static String getReverseString( String s )
	{
		char[] chars = s.toCharArray();

		// Swaps pairs from both ends up to half the length: "abcd" swaps a/d at i=0 and b/c at
		// i=1, giving "dcba"; for "abc" the loop runs once and the middle 'b' stays in place.
		for ( int i = 0; i < chars.length / 2; i++ )
		{
			char temp = chars[ i ];
			chars[ i ] = chars[ chars.length - i - 1 ];
			chars[ chars.length - i - 1 ] = temp;
		}

		return new String( chars );
	}

	/**
	 * transforms special characters (like \n to LINE_BREAK)
	 * 
	 * @param text the text you want to transform
	 * @return the transformed text
	 */
	public static String transformSpecialCharacters( String text )
	{
		// A null text is passed through as null, unlike replace, which turns a null source into
		// "".
		if ( text != null )
		{
			String result = new String();

			// The tokenizer belongs to the shared pool and must go back through
			// returnSDFStringTokenizer after the loop; reset then installs this text, because the
			// factory clears string and delimiters on return.
			SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();

			// Backslash is a delimiter that is not returned, so each token is the text between
			// backslashes. A token after a backslash starting with 'n' has that 'n' replaced by
			// LINE_BREAK ("\n\r").
			// Other backslashes are dropped and the following char is kept, so "a\\nb" becomes
			// "a\n\rb".
			tokenizer.reset( text, BACKSLASH );
			// Only the first token can lack a preceding backslash, and only when the text does not
			// begin with one; so "nice\nx" keeps its leading "nice" unchanged.
			boolean escaped = text.startsWith( BACKSLASH );

			while ( tokenizer.hasMoreTokens() )
			{
				String line = tokenizer.nextToken();
				// charAt(0) relies on the tokenizer never yielding an empty token: with delimiters
				// not returned it skips them first, so a run of backslashes produces no empty
				// tokens.
				switch ( line.charAt( 0 ) )
				{
					case 'n':
					{
						// substring(1) drops the 'n' and LINE_BREAK takes its place: for "a\nb"
						// the tokens are "a" and "nb", giving "a" + "\n\r" + "b".
						result += escaped ? LINE_BREAK + line.substring( 1 ) : line;
						break;
					}
					default:
					{
						result += line;
					}
				}
				// Every token after the first was preceded by at least one backslash, so the flag
				// stays true from here on.
				escaped = true;
			}

			SDFPool.returnSDFStringTokenizer( tokenizer );

			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * encodes an URL
	 * 
	 * @param url the url that should be encoded
	 * @return the encoded URL
	 */
	public static String encodeURL( String url )
	{
		StringBuffer encoded = new StringBuffer();

		int len = url.length();
		char c;
		for ( int idx = 0; idx < len; idx++ )
		{
			c = url.charAt( idx );
			if ( url.charAt( idx ) == '/' )
			{
				encoded.append( "%2F" );
			}
			else if ( url.charAt( idx ) == ':' )
			{
				encoded.append( "%3A" );
			}
			else
			{
				encoded.append( c );
			}
		}

		return encoded.toString();
	}

	/**
	 * replaces a String by another String
	 * 
	 * @param source the original string
	 * @param pattern the pattern (substring) which should be replaced
	 * @param replace the new string that replaces the pattern
	 * @return the string with replaced patterns
	 */
	public static String replace( String source, String pattern, String replace )
	{
		if ( source != null )
		{
			final int len = pattern.length();
			final StringBuffer sb = new StringBuffer();
			int found = -1;
			int start = 0;

			// The len > 0 test matters because indexOf with an empty pattern would match at start
			// forever; with it, an empty pattern leaves the source unchanged. Matches are taken
			// left to right without overlap: replace("aaa","aa","b") finds index 0, appends "b",
			// moves start to 2, finds nothing more, and yields "ba".
			while ( len > 0 && ( found = source.indexOf( pattern, start ) ) != -1 )
			{
				sb.append( source.substring( start, found ) );
				sb.append( replace );
				start = found + len;
			}

			// Appends the text after the last match, or the whole source when nothing matched.
			sb.append( source.substring( start ) );

			return sb.toString();
		}
		else
		{
			// A null source gives an empty string rather than null, whatever the pattern and
			// replacement are.
			return "";
		}
	}
}
