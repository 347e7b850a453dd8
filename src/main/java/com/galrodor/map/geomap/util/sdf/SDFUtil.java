package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.geo.OffsetDouble;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class SDFUtil
{
	/**
	 * read a color from a property
	 * 
	 * @param node the current node
	 * @param property the property to read the color from
	 * @return the read color
	 * @throws Exception Thrown if an error occures
	 */
	public static RenderColor getColor(SDFNode node,String property) throws Exception
	{
		Object		value;
		
		value=node.get(property);
		// A missing property is an error. A present value that parses to null, such as "no", still
		// returns null.
		if(value==null) throw(new Exception("property '"+property+"\" not found"));
		return(ParseUtil.parseColor(node,value));
	}
	
	/**
	 * read a color from a property
	 * If no property is found, the default value is returned
	 * 
	 * @param node the current node
	 * @param property the property to read the color from
	 * @param default_value the default value
	 * @return the read color
	 * @throws Exception Thrown if an error occures
	 */
	public static RenderColor getColor(SDFNode node,String property,RenderColor default_value) throws Exception
	{
		Object		value;
		
		value=node.get(property);
		// The default is used only when the property is absent. A value of "no" yields null, not
		// the default.
		return(value==null	?		default_value:
							ParseUtil.parseColor(node,value));
	}
	
	/**
	 * Node form of a font with "family", "size" and optional "bold"/"italics". It has no
	 * all-upper-case flag, unlike the string form. The style bits match ParseUtil.parseFont.
	 */
	private static RenderFont parseFont(SDFNode props) throws Exception
	{
		String				name;
		int					style;
		int					size;
		
		name=props.getString("family");
		style=0;
		if(props.getBoolean("bold",false)) style|=RenderFont.BOLD;
		if(props.getBoolean("italics",false)) style|=RenderFont.ITALIC;
		size=props.getInteger("size");
		
		return(new RenderFont(name,style,size));
	}
	
	/**
	 * read a font from the current node
	 * 
	 * @param node the current node
	 * @param property the property to read the font from
	 * @return the font
	 * @throws Exception Thrown if an error occures
	 */
	public static RenderFont getFont(SDFNode node,String property) throws Exception
	{
		RenderFont result=getFont(node,property,null);
		if(result==null) node.throwException("no valid font description in >"+property+"<");
		return(result);
	}
	
	/**
	 * read a font from the current node
	 * 
	 * @param node the current node
	 * @param property the property to read the font from
	 * @param default_value the default value to return if no font entry found
	 * @return the font
	 * @throws Exception Thrown if an error occures
	 */
	public static RenderFont getFont(SDFNode node,String property,RenderFont default_value) throws Exception
	{
		String			str;
		RenderFont			font;
		SDFNode props;
		
		// A string value takes precedence over a sub-node of the same name.
		str=node.getString(property,null);
		if(str!=null) font=ParseUtil.parseFont(node,str);
		else
		{
			props=node.getSDFNode(property,null);
			font=props==null?default_value:parseFont(props);
		}
		return(font);
	}
	
	/**
	 * create an Interval from the given property
	 * @param node the node to read from
	 * @param property the property to read
	 * 
	 * supported interval-strings are:
	 * <ul>
	 *  <li>"*" any interval</li>
	 *  <li>"min,max" interval with min and max values
	 * </ul>
	 *
	 * return a <code>null</code> if the property is empty
	 *  
	 * @return the Interval
	 * @throws Exception Thrown if an error occures
	 */
	public static Interval getInterval(SDFNode node,String property) throws Exception
	{
		String			value;
		
		// An empty value yields null from parseInterval.
		value=node.getString(property);
		return(ParseUtil.parseInterval(node,value));
	}
	
	/**
	 * create an Interval from the given property
	 * @param node the node to read from
	 * @param property the property to read
	 * @param default_value the default value to return if property is empty
	 * 
	 * supported interval-strings are:
	 * <ul>
	 *  <li>"*" any interval</li>
	 *  <li>"min,max" interval with min and max values
	 * </ul>
	 *  
	 * @return the Interval
	 * @throws Exception Thrown if an error occures
	 */
	public static Interval getInterval(SDFNode node,String property,Interval default_value) throws Exception
	{
		String			value;
		
		// The default applies only when the property is absent. An empty string yields null, not
		// the default.
		value=node.getString(property,null);
		return(value==null	?		default_value:
							ParseUtil.parseInterval(node,value));
	}
	
	/**
	 * read an OffsetInt from the SDF node
	 *
	 * This mehtod allows 2 different ways of entring the data:
	 * <code>
	 *  XXX="3,4"
	 * </code>
	 * or
	 * <code>
	 *  XXXX="3"
	 *  XXXY="4"
	 * </code>
	 * @param node the sdf node
	 * @param property the property to read
	 * @return the offset
	 * @throws Exception 
	 */
	public static OffsetInt getOffsetInt(SDFNode node,String property) throws Exception
	{
		OffsetInt		result;
		
		result=getOffsetInt(node,property,null);
		if(result==null) node.throwException("no offset >"+property+"< given");
		return(result);
	}
	
	/**
	 * read an OffsetInt from the SDF node
	 *
	 * If no offset is defined the default value is taken. If the default
	 * value is null and no node is found, <code>null</code> will returned.
	 *
	 * This mehtod allows 2 different ways of entring the data:
	 * <code>
	 *  XXX="3,4"
	 * </code>
	 * or
	 * <code>
	 *  XXXX="3"
	 *  XXXY="4"
	 * </code>
	 * @param node the sdf node
	 * @param property the property to read
	 * @param default_value the default value. May be <code>null</code>.
	 * @return the offset   
	 * @throws Exception 
	 */
	public static OffsetInt getOffsetInt(SDFNode node,String property,OffsetInt default_value) throws Exception
	{
		String			value;
		OffsetInt		result;
		
		value=node.getString(property,null);
		// A combined "x,y" value takes precedence over the separate X/Y properties.
		if(value==null)
		{
			if(default_value!=null)
			{
				// Each axis falls back on its own. With a default of (1,2) and only <property>Y=5
				// set, the result is (1,5).
				result=new OffsetInt(node.getInteger(property+"X",default_value.dx),node.getInteger(property+"Y",default_value.dy));
			}
			else
			{
				try
				{
					// Without a default, both X and Y are required. If either is missing or
					// invalid, null is returned, and the one-argument overload turns that into an
					// error.
					result=new OffsetInt(node.getInteger(property+"X"),node.getInteger(property+"Y"));
				}
				catch(Exception e)
				{
					result=default_value;
				}
			}
		}
		else result=ParseUtil.parseOffsetInt(node,value);
		
		return(result);
	}
	
	/**
	 * read an OffsetDouble from the SDF node
	 *
	 * This mehtod allows 2 different ways of entring the data:
	 * <code>
	 *  XXX="3.3,4.1"
	 * </code>
	 * or
	 * <code>
	 *  XXXX="3.3"
	 *  XXXY="4.1"
	 * </code>
	 * @param node the sdf node
	 * @param property the property to read
	 * @return the offset
	 * @throws Exception 
	 */
	public static OffsetDouble getOffsetDouble(SDFNode node,String property) throws Exception
	{
		OffsetDouble		result;
		
		result=SDFUtil.getOffsetDouble(node,property,null);
		if(result==null) node.throwException("no offset >"+property+"< given");
		return(result);
	}
	
	/**
	 * read an OffsetDouble from the SDF node
	 *
	 * If no offset is defined the default value is taken. If the default
	 * value is null and no node is found, <code>null</code> will returned.
	 *
	 * This mehtod allows 2 different ways of entring the data:
	 * <code>
	 *  XXX="3.3,4.1"
	 * </code>
	 * or
	 * <code>
	 *  XXXX="3.3"
	 *  XXXY="4.1"
	 * </code>
	 * @param node the sdf node
	 * @param property the property to read
	 * @param default_value the default value. May be <code>null</code>.
	 * @return the offset   
	 * @throws Exception 
	 */
	public static OffsetDouble getOffsetDouble(SDFNode node,String property,OffsetDouble default_value) throws Exception
	{
		String				value;
		OffsetDouble		result;
		
		value=node.getString(property,null);
		// A combined "x,y" value takes precedence over the separate X/Y properties.
		if(value==null)
		{
			if(default_value!=null)
			{
				// Each axis falls back on its own. With a default of (1.5,2) and only
				// <property>Y=5 set, the result is (1.5,5).
				result=new OffsetDouble(node.getDouble(property+"X",default_value.dx),node.getDouble(property+"Y",default_value.dy));
			}
			else
			{
				try
				{
					// Without a default, both X and Y are required. If either is missing or
					// invalid, null is returned, and the one-argument overload turns that into an
					// error.
					result=new OffsetDouble(node.getDouble(property+"X"),node.getDouble(property+"Y"));
				}
				catch(Exception e)
				{
					result=default_value;
				}
			}
		}
		else result=ParseUtil.parseOffsetDouble(node,value);
		
		return(result);
	}
	
	/**
	 * get an instance of the class defined in the given property
	 *
	 * The property might be a single string containing the classname to create
	 * or a SDFNode with a "class" field naming the class which instance to create
	 * 
	 * @param node the current sdf node
	 * @param property the property name
	 * @param locator
	 * @return a new ::java.lang.Object instance
	 * @exception Exception Thrown if any error occures
	 */
	public static Object getInstance(SDFNode node,String property,StreamLocator locator) throws Exception
	{
		return(SDFUtil.getInstance(node,property,locator,null,null));
	}
	
	/**
	 * get an instance of the class defined in the given property
	 *
	 * The property might be a single string containing the classname to create
	 * or a SDFNode with a "class" field naming the class which instance to create
	 * If a class specifier is given that the created class must be an instance of that class
	 * It's an Exception if the created class is no instance of the given class
	 * 
	 * @param node the current sdf node
	 * @param property the property name
	 * @param locator
	 * @param i_class the class/interface, which is to be implemented by the class
	 * @return a new class instance
	 * @exception Exception Thrown if any error occures
	 */
	public static Object getInstance(SDFNode node,String property,StreamLocator locator,Class i_class) throws Exception
	{
		return(SDFUtil.getInstance(node,property,locator,i_class,null));
	}
	
	/**
	 * get an instance of the class defined in the given property
	 *
	 * The property might be a single string containing the classname to create
	 * or a SDFNode with a "class" field naming the class which instance to create
	 * If a class specifier is given that the created class must be an instance of that class
	 * It's an Exception if the created class is no instance of the given class
	 *
	 * If the property is of String type and a name mapping is given, the string
	 * is used as type and mapped to the final classname
	 *  
	 * @param node the current sdf node
	 * @param property the property name
	 * @param locator the stream locator
	 * @param i_class the class/interface, which is to be implemented by the class
	 * @param name_mapping an optional mapping from type to full classname
	 * @return a new class instance
	 * @exception Exception Thrown if any error occures
	 */
	public static Object getInstance(SDFNode node,String property,StreamLocator locator,Class i_class,TypeToClassMapping name_mapping) throws Exception
	{
		String		class_name;
		Object		o,result;
		
		o=node.getObject(property);
		// The sub-node form goes through the node overload, which also calls init. The plain
		// string form below never calls init.
		if(o instanceof SDFNode) result=getInstance((SDFNode)o,locator,i_class,name_mapping);
		else
		{
			class_name=null;
			if(o instanceof String)
			{
				class_name=(String)o;
				// With a mapping, the string is treated as a type key, not a class name.
				if(name_mapping!=null) class_name=name_mapping.getClassName(class_name);
			}
			else node.throwException("cannot create instance from property '"+property+"'");
			result=null;
			try
			{
				// Needs an accessible no-argument constructor. An unknown class is reported below
				// as "cannot load class"; other reflection errors propagate as they are.
				result=Class.forName(class_name).newInstance();
			}
			catch(ClassNotFoundException e)
			{
			}
			if(result==null) node.throwException("cannot load class "+class_name);
			if(i_class!=null && !i_class.isInstance(result))
			{
				node.throwException("property '"+property+"' is no instance of class "+i_class.getName());
			}
		}
		
		return(result);
	}

	/**
	 * creates an instance of the node
	 * 
	 * Nodes have 2 menthods to specifiy what class to instanciate:
	 *  a) set the type attribute (default)
	 *  b) set the class property
	 *  
	 * The field/type must not name a exact classname. It must only be a key
	 * which can be used to map to a classname
	 * 
	 * Examples:
	 * <code>
	 * <xxx class=tld.mo.bar.dum
	 *
	 * <xxx type="foo/img"
	 * </code>
	 * @param node the current node 
	 * @param locator a stream locator
	 * @return the new instance
	 * @throws Exception Thrown if an error occures
	 * 
	 * @see #getInstance(SDFNode, StreamLocator, Class, TypeToClassMapping)
	 */
	public static Object getInstance(SDFNode node,StreamLocator locator) throws Exception
	{
		return(SDFUtil.getInstance(node,locator,null,null));
	}
	
	/**
	 * creates an instance of the node if the node is of the specified type
	 * 
	 * Nodes have 2 methods to specifiy what class to instanciate:
	 *  a) set the type attribute (default)
	 *  b) set the class property
	 *  
	 * The field/type must not name a exact classname. It must only be a key
	 * which can be used to map to a classname
	 * 
	 * Examples:
	 * <code>
	 * <xxx class=tld.mo.bar.dum
	 *
	 * <xxx type="foo/img"
	 * </code>
	 * @param node the current node
	 * @param locator a stream locator  
	 * @param i_class the class requested from the instance
	 * @return the new instance
	 * @throws Exception Thrown if an error occures
	 * 
	 * @see #getInstance(SDFNode, StreamLocator, Class, TypeToClassMapping)
	 */
	public static Object getInstance(SDFNode node,StreamLocator locator,Class i_class) throws Exception
	{
		return(SDFUtil.getInstance(node,locator,i_class,null));
	}
	
	/**
	 * creates an instance of the node if the node is of the specified type
	 * 
	 * Nodes have 2 menthods to specifiy what class to instanciate:
	 *  a) set the type attribute (default)
	 *  b) set the class property
	 *  
	 * The field/type must not name a exact classname. It must only be a key
	 * which can be used to map to a classname
	 * 
	 * Examples:
	 * <code>
	 * <xxx class=tld.mo.bar.dum
	 *
	 * <xxx type="foo/img"
	 * </code>
	 * @param node the current node
	 * @param locator a stream locator  
	 * @param i_class the class requested from the instance
	 * @param name_mapping a mapping from names to classes
	 * @return the new instance
	 * @throws Exception Thrown if an error occures
	 * 
	 * @see #getInstance(SDFNode, String, StreamLocator, Class, TypeToClassMapping)
	 */
	public static Object getInstance(SDFNode node,StreamLocator locator,Class i_class,TypeToClassMapping name_mapping) throws Exception
	{
		String		type;
		Object		result;
		String		class_name;
		
		// An explicit "class" wins. "type" is consulted only when a mapping is given, and it is
		// then required.
		class_name=node.getString("class",null);
		if(class_name==null && name_mapping!=null)
		{
			type=node.getString("type");
			class_name=name_mapping.getClassName(type);
			if(class_name==null)
			{
				node.throwException("unknown type \""+type+"\"");
			}
		}
		if(class_name==null) node.throwException("no class name given");
		result=Class.forName(class_name).newInstance();
		if(result==null) node.throwException("cannot load class "+class_name);
		if(i_class!=null && !i_class.isInstance(result))
		{
			node.throwException("node is no instance of class "+i_class.getName());
		}

		// init runs only after the instance has passed the i_class check, so an object of the
		// wrong type is never initialized.
		if(result instanceof Initializable) ((Initializable)result).init(node,locator);
		
		return(result);
	}
}
