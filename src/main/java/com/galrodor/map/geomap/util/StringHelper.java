package com.galrodor.map.geomap.util;

public class StringHelper
{
	/**
	 * Puts the given number of spaces in front of each line. A line break at the very end starts
	 * no new line, so "a\nb\n" indented by 2 gives "  a\n  b\n".
	 */
	public static String indentString(String text, int indent)
	{
		StringBuffer spaces = new StringBuffer();
		for (int i = 0; i < indent; i++)
		{
			spaces.append(' ');
		}
		StringBuffer result = new StringBuffer();
		boolean line_start = true;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (line_start)
			{
				result.append(spaces);
			}
			result.append(c);
			line_start = (c == '\n');
		}
		return result.toString();
	}
}
