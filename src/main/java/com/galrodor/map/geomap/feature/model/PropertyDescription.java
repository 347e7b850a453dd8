package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * Constraint for one feature property. matches() tests a string against it, and getDefaultValue()
 * supplies a value for a new feature.
 */
public class PropertyDescription implements Initializable
{
	public static final int TYPE_TEXT =        0;
	public static final int TYPE_NUMBER =      1;
	public static final int TYPE_BOOLEAN =     2;
	public static final int TYPE_ENUMERATION = 3;
	public static final int TYPE_CONSTANT =    4;

	String name = null;
	String display_name = null;
	String description = null;
	int type = TYPE_TEXT;
	boolean optional = false;
	String default_value = null;

	/**
	 * minimal text length (only if type == TYPE_TEXT)
	 */
	int min_text_length = 0;

	/**
	 * maximal text length (only if type == TYPE_TEXT)
	 */
	int max_text_length = Integer.MAX_VALUE;

	/**
	 * minimal number value (only if type == TYPE_NUMBER)
	 */
	long min_number = Long.MIN_VALUE;

	/**
	 * maximal number value (only if type == TYPE_NUMBER)
	 */
	long max_number = Long.MAX_VALUE;

	/**
	 * possible values (only if type == ENUMERATION)
	 */
	String[] enum_values = null;

	public PropertyDescription()
	{
	}

	/**
	 * The order matters: type must be known before its range, length or values are read, and those
	 * must be read before the default is checked with matches().
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// get name
		name = props.getName();
		display_name = props.getString("displayName", null);

		// get type
		String type_str = props.getString("type", "text");
		if (type_str.equals("text"))
			type = TYPE_TEXT;
		else if (type_str.equals("number"))
			type = TYPE_NUMBER;
		else if (type_str.equals("boolean"))
			type = TYPE_BOOLEAN;
		else if (type_str.equals("enumeration"))
			type = TYPE_ENUMERATION;
		else if (type_str.equals("constant"))
			type = TYPE_CONSTANT;
		else
			props.throwException("invalid property type '" + type_str + "'");

		// get optional
		optional = props.getBoolean("optional", false);

		// if the type is number, get possible range details
		if (type == TYPE_NUMBER)
		{
			min_number = props.getLong("min", Long.MIN_VALUE);
			max_number = props.getLong("max", Long.MAX_VALUE);
		}

		// if the type is text, get possible length details
		if (type == TYPE_TEXT)
		{
			min_text_length = props.getInteger("minLength",  0);
			max_text_length = props.getInteger("maxLength",  Integer.MAX_VALUE);
		}

		// if the type is enumeration, get possible values
		if (type == TYPE_ENUMERATION)
		{
			String enum_str = props.getString("values");
			SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
			tokenizer.reset(enum_str, "|");
			int token_num = tokenizer.countTokens();
			// With at least two values, enum_values[0] always exists for getDefaultValue().
			if (token_num < 2)
				props.throwException("at least two enumeration values need to be specified");
			enum_values = new String[token_num];
			for (int i = 0; i < token_num; i++)
				enum_values[i] = tokenizer.nextToken();
			// The tokenizer is shared through the pool, so it is handed back only after its tokens
			// are copied.
			SDFPool.returnSDFStringTokenizer(tokenizer);
		}

		// if the type is constant, get the fixed value
		if (type == TYPE_CONSTANT)
			default_value = props.getString("value");
		else
		{
			// get default value
			default_value = props.getString("default", null);

			// check if possible default value matches the requirements
			if ((default_value != null) && !matches(default_value))
				props.throwException("default value '" + default_value + "' does not match property constraints");

			// test if an empty string would match the requirements
			if ((default_value == null) && (type == TYPE_TEXT) && (min_text_length > 0))
				props.throwException("missing default value (minimal text length is not 0)");
		}

		// get description
		description = props.getString("description", null);
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return (display_name != null)?display_name:name;
	}

	public String getDescription()
	{
		return description;
	}

	public int getType()
	{
		return type;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public int getMinimalTextLength()
	{
		return min_text_length;
	}

	public int getMaximalTextLength()
	{
		return max_text_length;
	}

	public long getMinimalNumber()
	{
		return min_number;
	}

	public long getMaximalNumber()
	{
		return max_number;
	}

	/**
	 * Numbers are parsed as int, so a value outside the int range or with a fraction never
	 * matches, whatever min and max allow.
	 */
	public boolean matches(String value)
	{
		boolean m = false;

		if (type == TYPE_TEXT)
		{
			// test string length
			int length = value.length();
			m = (min_text_length <= length) && (length <= max_text_length);
		}
		else if (type == TYPE_NUMBER)
		{
			try
			{
				// test if the number is in the allowed range
				int int_value = Integer.parseInt(value);
				m = (min_number <= int_value) && (int_value <= max_number);
			}
			catch (Exception e)
			{
				m = false;
			}
		}
		else if (type == TYPE_BOOLEAN)
		{
			// test if the string is either "true" or "false"
			m = (value.equalsIgnoreCase("true") ||
			     value.equalsIgnoreCase("false"));
		}
		else if (type == TYPE_ENUMERATION)
		{
			// An enumeration matches only on exact, case-sensitive equality with one of the listed
			// values.
			for (int i = 0; i < enum_values.length; i++)
				if (value.equals(enum_values[i]))
					return true;

			m = false;
		}
		else if (type == TYPE_CONSTANT)
			m = value.equals(default_value);
		else
			m = false;

		return m;
	}

	public String getDefaultValue()
	{
		// With no explicit default: text gives "", boolean gives "false" and enumeration gives its
		// first value. A number gives "0" when 0 is in range, else min, e.g. min 5, max 10 gives
		// "5".
		return (default_value != null)?default_value:
		       (type == TYPE_TEXT)?"":
		       (type == TYPE_NUMBER)?(((min_number <= 0) && (0 <= max_number))?"0":Long.toString(min_number)):
		       (type == TYPE_BOOLEAN)?"false":
		       (type == TYPE_ENUMERATION)?enum_values[0]:null;
	}
}
