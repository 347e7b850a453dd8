/*
 * Holds one lexical token as a type code, a single character and a text buffer; copyFrom copies
 * the buffer's contents rather than sharing it, so a saved copy stays intact while the parser
 * refills its one reused Token.
 */
package com.galrodor.sdf.parser;

/**
* Contains information about a token.
* Is also used to encapsulate token information for unread actions.
*/

public class Token
	{
	public static final int TYPE_NONE=0;
	public static final int TYPE_CHAR=1;
	public static final int TYPE_IDENTIFIER=2; // characters
	public static final int TYPE_STRING=3;     // quoted string
	public static final int TYPE_REFERENCE_OPEN=4;
	public static final int TYPE_REFERENCE_CLOSE=5;
	public static final int TYPE_CONTROL_INSTRUCTION=6;

	int type=TYPE_NONE;
	char character=' ';
	StringBuffer buffer=new StringBuffer();
	
	public Token()
		{
		}
	
	public Token(Token other)
		{
		copyFrom(other);
		}
	
	public final void copyFrom(Token other)
		{
		this.type		= other.type;
		this.character	= other.character;
		// Clearing first keeps leftover text from a longer earlier token out of the copy.
		this.buffer.setLength(0);
		this.buffer.append(other.buffer);
		}
	
	public String getString()
		{
		return buffer.toString();
		}
	
	public String toString()
		{
		return "type="+type+"   str="+buffer.toString();
		}
	}
