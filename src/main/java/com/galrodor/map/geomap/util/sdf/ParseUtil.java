package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.geo.OffsetDouble;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Random;
import java.util.Vector;

/**
 * some usefull parse methods to parse simple types
 *
 */
public class ParseUtil
{
	static Random rand=new Random();
	
	/**
	 * parse a string to an boolean value
	 * 
	 * @param node the current node (only used for error messages)
	 * @param value the value to parse
	 * @return the value
	 * @throws Exception 
	 */
	public static boolean parseBoolean(SDFNode node,String value) throws Exception
	{
		boolean		result;
		
		// The match is exact and case-sensitive, so "True" or " true" is rejected.
		if(value.equals("true")) result=true;
		else if(value.equals("false")) result=false;
		else
		{
			// Only here to satisfy definite assignment; throwException never returns normally.
			result=false;
			throwException(node,"Could not parse boolean value '"+value+"'");
		}
		return(result);
	}
	
	/**
	 * parse a given value to an color
	 * 
	 * @param node the current node. May be <code>null</code>
	 * @param color an object defining a color. If it is a vector, then an random 
	 * element of the vector will be taken
	 * @return the color. <code>null</code> if no color found
	 * @throws Exception 
	 */
	public static RenderColor parseColor(SDFNode node,Object color) throws Exception
	{
		RenderColor		result;
		
		// A null value yields null. Any type other than String or Vector is an error.
		if(color==null) result=null;
		else if(color instanceof String) result=parseColorString(node,(String)color);
		else if(color instanceof Vector) result=parseColorVector(node,(Vector)color);
		else
		{
			throwException(node,"can not parse >"+color+"< as color");
			result=null;
		}
		
		return(result);
	}
	
	/**
	 * create an color from a given vector
	 * This creates a random RenderColor out of a bunch of strings
	 * 
	 * @param node the current node (only used for error massages)
	 * @param color_strings a vector containing strings in an rgb color description. Any other Objects will be ignored
	 * @return an RenderColor. <code>null</code> if no suitable color found.
	 * @exception Exception Thrown if any error occures
	 */
	private static RenderColor parseColorVector(SDFNode node,Vector color_strings) throws Exception
	{
		RenderColor		result;
		
		if(color_strings==null) result=null;
		else
		{
			int				size;
			int				color_index;
			Vector			colors;
			RenderColor		color;
			
			size=color_strings.size();
			if(size==0) result=null;
			else
			{

				colors=new Vector();
				for(int co=0;co<size;co++)
				{
					// Non-String elements are skipped, and entries that parse to null ("no", "")
					// are dropped before the random pick. For example, ["red","no",5] leaves only
					// RED, which is always chosen.
					if(color_strings.elementAt(co) instanceof String)
					{
						color=parseColorString(node,(String)color_strings.elementAt(co));
						if(color!=null) colors.addElement(color);
					}
				}
				size=colors.size();
				// A vector with no usable color yields null rather than an error.
				if(size==0) result=null;
				else
				{
					color_index=Math.abs(rand.nextInt())%size;
					result=(RenderColor)colors.elementAt(color_index);
				}
			}
		}
		
		return(result);
	}
	
	/**
	 * parse a color from a string
	 * 
	 * @param node the current node (only used for error massages)
	 * @param value the string value. May contain a color name as well as a rgb value
	 * @return an RenderColor. <code>null</code> if no suitable color found.
	 * @exception Exception Thrown if any error occures
	 */
	private static RenderColor parseColorString(SDFNode node,String value) throws Exception
	{
		RenderColor		result;
		
		// Color names are case-sensitive, and "no" or an empty string means no color. "random"
		// draws each channel from 0..199 and is always opaque.
		if(value==null) result=null;
		else if(value.length()==0) result=null;
		else if(value.equals("no")) result=null;
		else if(value.equals("red")) result=RenderColor.RED;
		else if(value.equals("black")) result=RenderColor.BLACK;
		else if(value.equals("blue")) result=RenderColor.BLUE;
		else if(value.equals("green")) result=RenderColor.GREEN;
		else if(value.equals("yellow")) result=RenderColor.YELLOW;
		else if(value.equals("white")) result=RenderColor.WHITE;
		else if(value.equals("random")) result=new RenderColor(Math.abs(rand.nextInt())%200,Math.abs(rand.nextInt())%200,Math.abs(rand.nextInt())%200,255);
		else
		{
			result=parseColorRGB(node,value);
		}
		
		return(result);
	}
	
	/**
	 * create an color from a given rgb vector
	 * 
	 * @param node the current node (only used for error massages)
	 * @param spec a color specification in rgb. May contain 3 (r,g,b) or 4  (r,g,b,a) values
	 * @return an RenderColor. <code>null</code> if no suitable color found.
	 * @exception Exception Thrown if any error occures
	 */
	private static RenderColor parseColorRGB(SDFNode node,String spec) throws Exception
	{
		RenderColor		result;
		SDFStringTokenizer		tok=null;
		
		try
		{
			int							r;
			int							g;
			int							b;
			int							a;
			
			tok=SDFPool.borrowSDFStringTokenizer();
			// Whitespace and commas both separate the values, so "255,0,0" and "255 0 0" parse the
			// same way.
			tok.reset(spec,"\t\n\r\f ,");
			
			// Values wrap modulo 256, so "300,0,0" gives r=44. Tokens after the fourth are
			// ignored.
			r=Integer.valueOf(tok.nextToken()).intValue()%256;
			g=Integer.valueOf(tok.nextToken()).intValue()%256;
			b=Integer.valueOf(tok.nextToken()).intValue()%256;
			// Alpha defaults to fully opaque when only three values are given.
			a=255;
			if(tok.hasMoreTokens())
			{
				a=Integer.valueOf(tok.nextToken()).intValue()%256;
			}
			
			result=new RenderColor(r,g,b,a);
		}
		catch(Exception e)
		{
			result=null;
			throwException(node,"Could not parse color value '"+spec+"'");
		}
		finally
		{
			if(tok!=null) SDFPool.returnSDFStringTokenizer(tok);
		}
		
		return(result);
	}
	
	/**
	 * parse a double value out of a string
	 * 
	 * @param node the current node (only used for error massages)
	 * @param value the string value
	 * @return the double value
	 * @throws Exception 
	 */
	public static double parseDouble(SDFNode node,String value) throws Exception
	{
		double		result;
		
		try
		{
			// Accepts anything Double.valueOf does, including surrounding whitespace, "1e3" and
			// "NaN".
			result=Double.valueOf(value).doubleValue();
		}
		catch(Exception e)
		{
			// Only here to satisfy definite assignment; throwException never returns normally.
			result=0;
			throwException(node,"Could not parse double value from '"+value+"'");
		}
		
		return(result);
	}
	
	/**
	 * parse an int offset
	 *
	 * @param node the current node (only used for error massages)
	 * @param value the string value
	 * @return the OffsetInt value
	 * @throws Exception 
	 */
	public static OffsetInt parseOffsetInt(SDFNode node,String value) throws Exception
	{
		int				sep_pos;
		int				dx;
		int				dy;
		OffsetInt		result;
		
		// The value is split at the first comma: "3,4" gives dx=3, dy=4. Unlike the other parsers,
		// this calls the node directly, so node must not be null.
		sep_pos=value.indexOf(',');
		if(sep_pos<0) node.throwException("no offset seperator found");
		try
		{
			// Integer.parseInt does not trim, so "3, 4" fails on the y value.
			dx=Integer.parseInt(value.substring(0,sep_pos));
		}
		catch(Exception e)
		{
			dx=0;
			node.throwException("invalid x value for offset");
		}
		try
		{
			dy=Integer.parseInt(value.substring(sep_pos+1));
		}
		catch(Exception e)
		{
			dy=0;
			node.throwException("invalid y value for offset");
		}
		result=new OffsetInt(dx,dy);
		
		return(result);
	}
	
	/**
	 * parse an double offset
	 *
	 * @param node the current node (only used for error massages)
	 * @param value the string value
	 * @return the OffsetDouble value
	 * @throws Exception 
	 */
	public static OffsetDouble parseOffsetDouble(SDFNode node,String value) throws Exception
	{
		int				sep_pos;
		double			dx;
		double			dy;
		OffsetDouble	result;
		
		// The value is split at the first comma. The node must not be null here.
		sep_pos=value.indexOf(',');
		if(sep_pos<0) node.throwException("no offset seperator found");
		try
		{
			// Double.valueOf trims whitespace, so "3.3, 4.1" parses, unlike the int variant.
			dx=Double.valueOf(value.substring(0,sep_pos));
		}
		catch(Exception e)
		{
			dx=0;
			node.throwException("invalid x value for offset");
		}
		try
		{
			dy=Double.valueOf(value.substring(sep_pos+1));
		}
		catch(Exception e)
		{
			dy=0;
			node.throwException("invalid y value for offset");
		}
		result=new OffsetDouble(dx,dy);
		
		return(result);
	}
	
	/**
	 * parse an interval
	 *
	 * supported interval-strings are:
	 * <ul>
	 *  <li>"*" any interval</li>
	 *  <li>"min,max" interval with min and max values
	 * </ul>
	 * 
	 * @param node the current node (only used for error massages)
	 * @param value the string value
	 * @return the Interval value
	 * @throws Exception 
	 */
	public static Interval parseInterval(SDFNode node,String value) throws Exception
	{
		String						tmp;
		double						min;
		double						max;
		SDFStringTokenizer		tok=null;
		Interval					result;
		
		// A null or empty value gives a null interval, not an error.
		if(value==null) result=null;
		else if(value.length()==0) result=null;
		else
		{
			try
			{
				tok=SDFPool.borrowSDFStringTokenizer();
				tok.reset(value,"\t\n\r\f ,");
				
				tmp=tok.nextToken();
				// "*" or "-" as minimum means unbounded below, and "*" or "+" as maximum means
				// unbounded above. For example, "0,*" gives [0, Double.MAX_VALUE].
				if(tmp.equals("*") || tmp.equals("-")) min=-Double.MAX_VALUE;
				else min=Double.parseDouble(tmp);
				
				tmp=tok.nextToken();
				if(tmp.equals("*") || tmp.equals("+")) max=Double.MAX_VALUE;
				else max=Double.parseDouble(tmp);
				
				if(tok.hasMoreTokens())
				{
					throwException(node,"Too many values for interval >"+value+"<");
				}
				result=new Interval(min,max);
			}
			catch(Exception e)
			{
				result=null;
				throwException(node,"Could not parse interval >"+value+"<");
			}
			finally
			{
				if(tok!=null) SDFPool.returnSDFStringTokenizer(tok);
			}
		}
		
		return(result);
	}
	
	/**
	 * parse a font
	 *
	 * the font values are comma seperated. The first value is always the font family name.
	 * The second value is the size of the font. The third optional value is flags containing
	 * <ul>
	 *  <li>'a' for all upper case</li>
	 *  <li>'b' for bold</li>
	 *  <li>'i' for italics</li>
	 * </ul>
	 * So a description like "sansserif,10,bi" describes a bold italice sansserif font with size 10
	 * 
	 * @param node the current node (used for error messages)
	 * @param fontDescription the font description
	 * @return the font
	 * @exception Exception Thrown if any error occures
	 */
	public static RenderFont parseFont(SDFNode node, String fontDescription) throws Exception
	{
		SDFStringTokenizer tok;
		String size,style,name;
		int i_size,i_style;
		
		tok=SDFPool.borrowSDFStringTokenizer();
		// Only commas separate the parts, so spaces stay in the tokens: "serif, 10" hands " 10" to
		// Integer.parseInt, which fails.
		tok.reset(fontDescription,",");
		
		if(!tok.hasMoreTokens()){SDFPool.returnSDFStringTokenizer(tok);throwException(node,"no font family given");}
		name=tok.nextToken();
		if(!tok.hasMoreTokens()){SDFPool.returnSDFStringTokenizer(tok);throwException(node, "no font size given");}
		size=tok.nextToken();
		
		if(tok.hasMoreTokens())style=tok.nextToken();
		else style="";
		// The tokenizer is returned before parsing the size, so a bad size cannot keep it
		// borrowed.
		SDFPool.returnSDFStringTokenizer(tok);
		
		i_size=Integer.parseInt(size);
		i_style=0;
		// Flag letters may appear in any order, and other letters are ignored. For example, "bi"
		// gives 0x001|0x002 = 3. These bits match the node form in SDFUtil.parseFont.
		if(style.indexOf('a')>=0)i_style|=0x004;
		if(style.indexOf('b')>=0)i_style|=RenderFont.BOLD;
		if(style.indexOf('i')>=0)i_style|=RenderFont.ITALIC;
		
		return(new RenderFont(name,i_style,i_size));
	}
	
	/**
	 * throw an exception
	 *
	 * node may be null
	 *  
	 * @param node
	 * @param msg
	 * @throws Exception
	 */
	private static void throwException(SDFNode node,String msg) throws Exception
	{
		// If node.throwException returns, a plain Exception with the same message is thrown, so
		// this method never returns normally.
		if(node!=null) node.throwException(msg);
		throw(new Exception(msg));
	}
}
