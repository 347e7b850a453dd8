/*
 * Writes an SDFNodeSimple tree as text, one key = value line per entry, indented two spaces per
 * nesting level. Strings go between double quotes as they are, nested nodes between braces and
 * vectors between brackets with one element per line, recursing through writeValue and the private
 * write for nodes.
 */
package com.galrodor.sdf;

import com.galrodor.sdf.parser.Lexer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/** A SDF Writer class
  */
public class SDFWriter
{
	/** Direct write a property structure to a stream */
	public static void write(OutputStream out, SDFNodeSimple props)
	throws IOException
	{
		write(out, props, 0);
		out.flush();
	}

	private static void writeValue(OutputStream out,Object value,int depth)
	throws IOException
	{
		 // A value of any other type writes nothing but the trailing newline.
		 if (value instanceof String)
		{
			write(out, "\""); write(out, (String)value); write(out, "\"");
		}
		else if (value instanceof SDFNodeSimple)
		{
			write(out, "{"); out.write('\n');
			write(out, (SDFNodeSimple)value, depth+1);
			writeInset(out, depth);
			write(out, "}");
		}
		else if (value instanceof Vector)
		{
			write(out, "["); out.write('\n');
			Vector v = (Vector)value;
			int size = v.size();
			for (int i=0; i<size; ++i)
			{
				writeInset(out, depth+1);
				writeValue(out, v.elementAt(i), depth+1);
			}
			writeInset(out, depth);
			write(out,"]");
		}
		// Every value, including a closing brace or bracket, ends its own line.
		out.write('\n');
	}

	private static void write(OutputStream out, SDFNodeSimple props, int depth)
	throws IOException
	{
		// Keys come in Hashtable enumeration order, so output order need not match insertion
		// order.
		Enumeration keys = props.getKeys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			Object value = props.get(key);

			writeInset(out, depth);

			// Write name
			if (Lexer.isIdentifier(key))
			{
				write(out, key);
			}
			else
			{
				write(out, "\""); write(out, key); write(out, "\"");
			}

			write(out, " ");
			// write operator
			{
				write(out,"=");
			}
			write(out, " ");

			writeValue(out,value,depth);
		}
	}

	private static void writeInset(OutputStream out, int inset)
	throws IOException
	{
		// Two spaces per level, e.g. inset 2 gives four spaces.
		while (inset-->0)
		{
			out.write(' '); out.write(' ');
		}
	}

	private static void write(OutputStream out, String str)
	throws IOException
	{
		out.write(str.getBytes());
	}

}
