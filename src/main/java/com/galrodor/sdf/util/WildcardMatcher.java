package com.galrodor.sdf.util;

import java.util.Vector;

/**
 * matches wildcards - '*' matches any count of any character, '?' matches any one character
 * 
 */
public class WildcardMatcher
{
	/**
	 * represents a '*'
	 */
	public static final String  MULTIPLE_CHARACTERS_WILDCARD_STR	= "*";
	public static final char    MULTIPLE_CHARACTERS_WILDCARD		= '*';
	/**
	 * represents a '|'
	 */
	public static final String  ALTERNATIVE_STR						= "|";
	public static final char    ALTERNATIVE							= '|';
	/**
	 * represents a '?'
	 */
	public static final String  SINGLE_CHARACTER_WILDCARD_STR		= "?";
	public static final char    SINGLE_CHARACTER_WILDCARD			= '?';
	/**
	 * the expression
	 */
	protected String            expression							= null;
	/**
	 * There is one array per '|' alternative, in which literal pieces and each "*" or "?" are
	 * separate elements. "ab*c|x?" gives {{"ab","*","c"},{"x","?"}}.
	 */
	protected String[][]        expression_parts;
	/**
	 * Case sensitivity applies only to the literal pieces.
	 */
	protected boolean           caseSensitive;

	/**
	 * constructor with an expression
	 * 
	 * @param expression the expression
	 */
	public WildcardMatcher( String expression )
	{
		this( expression, true );
	}

	/**
	 * constructor with an expression
	 * 
	 * @param expression the expression
	 * @param argCaseSensitive if comparisions should be done case sensitive
	 */
	public WildcardMatcher( String expression, boolean argCaseSensitive )
	{
		this.expression = expression;
		expression_parts = splitExpression( expression );
		caseSensitive = argCaseSensitive;
	}

	/**
	 * get the expression
	 * 
	 * @return the expression
	 */
	public String getExpression()
	{
		return expression;
	}

	/**
	 * tests if the given expression has wildcards
	 * 
	 * @param pattern the expression to be tested
	 * @return true - the expression has wildcards /-false
	 */
	public static final boolean hasWildcards( String pattern )
	{
		// '|' counts as a wildcard even though it only separates alternatives.
		return pattern.indexOf( ALTERNATIVE_STR ) >= 0 || pattern.indexOf( MULTIPLE_CHARACTERS_WILDCARD_STR ) >= 0 || pattern.indexOf( SINGLE_CHARACTER_WILDCARD_STR ) >= 0;
	}

	/**
	 * tests if this expression has wildcards
	 * 
	 * @return true - the expression has wildcards /-false
	 */
	public boolean hasWildcards()
	{
		return hasWildcards( expression );
	}

	/**
	 * splits the expression pieces
	 * 
	 * @param expression the whole expression
	 * @return the expression pieces
	 */
	private String[][] splitExpression( String expression )
	{
		final Vector pattern_parts = new Vector();

		final SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
		// Adjacent or leading '|' produce no empty alternative, because the tokenizer skips
		// repeated delimiters. An expression made only of '|' has no parts and matches nothing.
		tokenizer.reset( expression, ALTERNATIVE_STR );

		while ( tokenizer.hasMoreTokens() )
		{
			pattern_parts.addElement( splitWildcardPattern( tokenizer.nextToken() ) );
		}

		SDFPool.returnSDFStringTokenizer( tokenizer );

		final String[][] result = new String[ pattern_parts.size() ][];
		pattern_parts.copyInto( result );

		return result;
	}

	private String[] splitWildcardPattern( final String wildcard_pattern )
	{
		final Vector wildcard_parts = new Vector();

		int index = 0;
		String wildcard = null;
		int previousIndex = 0;
		int regularExpressionLength = wildcard_pattern.length();

		while ( index < regularExpressionLength )
		{
			// Is there a '*' or '?' ?
			if ( wildcard_pattern.regionMatches( false, index, MULTIPLE_CHARACTERS_WILDCARD_STR, 0, 1 ) )
			{
				wildcard = MULTIPLE_CHARACTERS_WILDCARD_STR;
			}
			else if ( wildcard_pattern.regionMatches( false, index, SINGLE_CHARACTER_WILDCARD_STR, 0, 1 ) )
			{
				wildcard = SINGLE_CHARACTER_WILDCARD_STR;
			}
			else
			{
				wildcard = null;
			}

			if ( wildcard != null )
			{
				// Was there a string before this '*' or '?'?
				if ( previousIndex < index )
				{
					wildcard_parts.addElement( wildcard_pattern.substring( previousIndex, index ) );
				}

				wildcard_parts.addElement( wildcard );

				// Each wildcard is one char long, so index moves by 1.
				index += wildcard.length();
				previousIndex = index;
			}
			else
			{
				index++;
			}
		}

		// wildcard holds the result for the last char examined. A pattern that ends with "*" or
		// "?" therefore gets no trailing empty literal, while any other pattern gets its remaining
		// text. "a*b" gives "a", "*", "b".
		if ( wildcard == null )
		{
			wildcard_parts.addElement( wildcard_pattern.substring( previousIndex ) );
		}

		final String[] result = new String[ wildcard_parts.size() ];
		wildcard_parts.copyInto( result );

		return result;
	}

	public String toString()
	{
		String result = new String();

		for ( int i = 0; i < expression_parts.length; i++ )
		{
			result += String.valueOf( i ) + ": ";
			for ( int j = 0; j < expression_parts[ i ].length; j++ )
			{
				result += ">" + expression_parts[ i ][ j ] + "< ";
			}

			// Each alternative ends with "\n\r".
			result += "\n\r";
		}

		return result;
	}

	/**
	 * tests if an text equals this expression (including wildcards)
	 * 
	 * @param string the text to be tested
	 * @return true - the text matches this expression<br>
	 *         false - the text doesn't match this expression
	 */
	public boolean matches( String string )
	{
		// Alternatives are tried in order, and the first match is enough.
		for ( int i = 0; i < expression_parts.length; i++ )
		{
			if ( matchesWildcard( string, expression_parts[ i ], 0, 0 ) )
			{
				return true;
			}
		}

		return false;
	}

	private boolean matchesWildcard( final String string, final String[] wildcard_parts, final int stringStartIndex, final int expressionIndex )
	{
		if ( expressionIndex == wildcard_parts.length )  // Last pattern?
		{
			// A match requires that all pieces are used and the whole string is consumed.
			return stringStartIndex == string.length();
		}

		final String wildcard_part = wildcard_parts[ expressionIndex ];
		if ( wildcard_part.equals( MULTIPLE_CHARACTERS_WILDCARD_STR ) )  // any number of characters
		{
			// "*" tries every length from zero to the rest of the string, so each additional star
			// multiplies the work.
			for ( int stringEndIndex = stringStartIndex; stringEndIndex <= string.length(); stringEndIndex++ )
			{
				if ( matchesWildcard( string, wildcard_parts, stringEndIndex, expressionIndex + 1 ) )
				{
					return true;
				}
			}

			return false;
		}
		else if ( wildcard_part.equals( SINGLE_CHARACTER_WILDCARD_STR ) )  // single wildcard
		{
			// "?" needs exactly one remaining char.
			if ( stringStartIndex == string.length() ) return false;
			return matchesWildcard( string, wildcard_parts, stringStartIndex + 1, expressionIndex + 1 );
		}
		else  // fixed pattern
		{
			final int expressionPartLength = wildcard_part.length();
			// regionMatches ignores case when caseSensitive is false, and it returns false if the
			// piece would run past the end of the string.
			return string.regionMatches( ( !caseSensitive ), stringStartIndex, wildcard_part, 0, expressionPartLength ) && matchesWildcard( string, wildcard_parts, stringStartIndex + expressionPartLength, expressionIndex + 1 );
		}
	}

}
