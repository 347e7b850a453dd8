package com.galrodor.sdf.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A reusable string tokenizer.
 * needed because the interface 'Enumeration' does not define the method 'countTokens()'
 * 
 */

public class SDFStringTokenizer implements Enumeration
{
	private String  str;
	private String  delimiters;
	private boolean retTokens;
	/**
	 * Index of the next unread char in str. maxPosition is the length of str, or 0 while str is
	 * null.
	 */
	private int		currentPosition	= 0;
	private int		maxPosition;

	/**
	 * Creates a StringTokenizer object. Before it can be used to get tokens, reset must be called.
	 */
	public SDFStringTokenizer()
	{
		str = null;
		maxPosition = 0;
		delimiters = null;
		retTokens = false;
	}

	/**
	 * Creates a StringTokenizer object, but does not do any tokenizing. call nextToken
	 * to tokenize.
	 */
	public SDFStringTokenizer( String argStr, String argDelim, boolean returnTokens )
	{
		str = argStr;
		// argStr must not be null here, unlike in reset.
		maxPosition = argStr.length();
		delimiters = argDelim;
		retTokens = returnTokens;
	}

	/**
	 * Reset a StringTokenizer. The next call to hasMoreTokens and nextTokens will parse
	 * new string, ignoring the old one (if it didn't exhaust itself)
	 * 
	 * @param argStr string to parse
	 * @param argDelim delimiters to use
	 */
	public final void reset( String argStr, String argDelim )
	{
		reset( argStr, argDelim, false );
	}

	/**
	 * Reset a StringTokenizer. The next call to hasMoreTokens and nextTokens will parse
	 * new string, ignoring the old one (if it didn't exhaust itself)
	 * 
	 * @param argStr string to parse
	 * @param argDelim delimiters to use
	 * @param returnTokens whether to return delimiters as tokens
	 */
	public final void reset( String argStr, String argDelim, boolean returnTokens )
	{
		str = argStr;
		delimiters = argDelim;
		retTokens = returnTokens;
		// Rewinding makes the instance reusable for a new string, which the pool relies on.
		currentPosition = 0;
		if ( argStr != null )
		{
			maxPosition = argStr.length();
		}
		else
		{
			// A null string counts as empty, so hasMoreTokens returns false without reading str.
			maxPosition = 0;
		}
	}

	/*
	 * skips delimiters at the current position. internal only.
	 */
	private final void skipDelimiters()
	{
		// if we're returning tokens, we have no skip
		while ( !retTokens )
		{
			// When delimiters are returned as tokens nothing is skipped, and each delimiter comes
			// back as its own one-char token.
			if ( currentPosition < maxPosition && delimiters.indexOf( str.charAt( currentPosition ) ) >= 0 )
			{
				currentPosition++;
			}
			else
			{
				return;
			}
		}
	}

	/**
	 * Tests if there are more tokens available from this tokenizer's string.
	 */
	public final boolean hasMoreTokens()
	{
		skipDelimiters();
		return ( currentPosition < maxPosition );
	}

	/**
	 * Returns the next token from this string tokenizer.
	 */
	public final String nextToken()
	{
		skipDelimiters();

		if ( currentPosition >= maxPosition )
		{
			throw new NoSuchElementException();
		}
		final int start = currentPosition;

		while ( currentPosition < maxPosition && delimiters.indexOf( str.charAt( currentPosition ) ) < 0 )
		{
			currentPosition++;
		}

		// A token that starts on a delimiter is that single char. "a,b" with "," and returnTokens
		// gives "a", ",", "b".
		if ( retTokens && start == currentPosition && delimiters.indexOf( str.charAt( currentPosition ) ) >= 0 )
		{
			currentPosition++;
		}
		return str.substring( start, currentPosition );
	}

	/**
	 * Returns the next token from this string tokenizer.
	 */
	public final String nextToken( String delim )
	{
		// The new delimiters stay in effect for all later calls, not just this one.
		delimiters = delim;
		return nextToken();
	}

	public final boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	public final Object nextElement()
	{
		return nextToken();
	}

	/**
	 * Returns the number of tokens left to be parsed from this instance's string.
	 */
	public final int countTokens()
	{
		int count = 0;

		// This repeats the nextToken scan on a local position, so counting does not consume
		// tokens. "a,,b" with "," counts 2.
		for ( int currpos = currentPosition; currpos < maxPosition; count++ )
		{
			while ( !retTokens )
			{
				if ( currpos < maxPosition && delimiters.indexOf( str.charAt( currpos ) ) >= 0 )
				{
					currpos++;
				}
				else
				{
					break;
				}
			}
			if ( currpos >= maxPosition )
			{
				break;
			}
			final int start = currpos;
			while ( currpos < maxPosition && delimiters.indexOf( str.charAt( currpos ) ) < 0 )
			{
				currpos++;
			}
			if ( retTokens && start == currpos && delimiters.indexOf( str.charAt( currpos ) ) >= 0 )
			{
				currpos++;
			}
		}
		return count;
	}
}
