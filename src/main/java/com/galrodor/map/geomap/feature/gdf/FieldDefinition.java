/*
 * Describes one field of a fixed-width record: its name, size, type code, unit, exponent, no-data
 * marker, value range, class and description. parseFromStringRecord reads these through a
 * FieldEnumeration, maps the type letters through TYPE_MAPPING, and throws an Exception for a bad
 * size, type or exponent. DEFAULT_FIELD_TYPES is a static name-keyed table of predefined
 * definitions that holds SECT_ID. toString gives a multi-line listing.
 */
package com.galrodor.map.geomap.feature.gdf;

import java.util.Hashtable;

public
class FieldDefinition
{
	public static final int TYPE_GENERIC=1;
	public static final int TYPE_ALPHABETIC=2;
	public static final int TYPE_NUMBER=3;
	public static final int TYPE_INTEGER=4;
	public static final int TYPE_ALPHANUMERIC=5;
	
	/**
	 * Maps a record's type string to a TYPE_ constant; the values are autoboxed, so lookups return
	 * an Integer.
	 */
	final static Hashtable TYPE_MAPPING=new Hashtable();
	static {
		TYPE_MAPPING.put("G",TYPE_GENERIC);
		TYPE_MAPPING.put("A",TYPE_ALPHABETIC);
		TYPE_MAPPING.put("N",TYPE_NUMBER);
		TYPE_MAPPING.put("I",TYPE_INTEGER);
		TYPE_MAPPING.put("AN",TYPE_ALPHANUMERIC);
	}
	
	/**
	 * Declared before the static block below, so the table exists when addDefaultFieldDefinition
	 * runs during class initialization.
	 */
	public final static Hashtable DEFAULT_FIELD_TYPES=new Hashtable();
	static {
		addDefaultFieldDefinition(new FieldDefinition("SECT_ID",10,TYPE_NUMBER));
	}

	String name=null;
	/**
	 * -1 means variable size, which the record writes as *.
	 */
	int size=0;
	int type=0;
	String unit="";
	String no_data="";
	int unit_exp=0;
	String min_value=null;
	String max_value=null;
	String field_class=null;
	String description=null;

	public
	FieldDefinition()
	{
		super();
	}

	public
	FieldDefinition(String name,int size,int type)
	{
		super();
		this.name=name;
		this.type=type;
		this.size=size;
	}
	
	protected static void
	addDefaultFieldDefinition(FieldDefinition def)
	{
		// A later definition with the same name replaces the earlier one.
		DEFAULT_FIELD_TYPES.put(def.name,def);
	}

	void
	parseFromStringRecord(StringRecord record)
		throws Exception
	{
		FieldEnumeration fenum=new FieldEnumeration(record);
		// Field widths follow the record layout: name 10, size 2, type 2, unit 3, exponent 2,
		// no-data 6, min and max 12 each, class 2, and the rest is the description.
		name=fenum.nextField(10);
		String size_str=fenum.nextField(2);
		// A * marks variable size and is stored as -1; otherwise the trimmed text is parsed, so '
		// 8' gives 8.
		if(size_str.equals("*")) size=-1;
		else {
			try {
				size=Integer.parseInt(size_str);
			}
			catch(Exception e) {
				throw new Exception("invalid field size '"+size_str+"'");
			}
		}
		String type_str=fenum.nextField(2);
		Integer type_int=(Integer)TYPE_MAPPING.get(type_str);
		// A code that is not in TYPE_MAPPING, such as X, is rejected; alphanumeric needs both
		// characters, AN.
		if(type_int==null) throw new Exception("unknown field type '"+type_str+"'");
		type=type_int;
		unit=fenum.nextField(3);
		String unit_exp_str=fenum.nextField(2);
		// A blank exponent field defaults to 0.
		if(unit_exp_str.length()==0) unit_exp=0;
		else {
			try {
				unit_exp=Integer.parseInt(unit_exp_str);
			}
			catch(Exception e) {
				throw new Exception("invalid unit exponent '"+unit_exp_str+"'");
			}
		}
		no_data=fenum.nextField(6);
		min_value=fenum.nextField(12);
		max_value=fenum.nextField(12);
		field_class=fenum.nextField(2);
		description=fenum.remainder();
	}
	
	public String
	toString()
	{
		StringBuffer result=new StringBuffer();
		result.append("name : ");result.append(name);result.append('\n');
		result.append("size : ");
		// A negative size prints back as *.
		if(size<0) result.append("*");
		else result.append(size);
		result.append('\n');
		result.append("type : ");
		// A type outside the mapped constants prints nothing after the label.
		switch(type) {
			case TYPE_GENERIC:result.append("generic");break;
			case TYPE_ALPHABETIC:result.append("alphabetic");break;
			case TYPE_NUMBER:result.append("number");break;
			case TYPE_INTEGER:result.append("integer");break;
			case TYPE_ALPHANUMERIC:result.append("alphanumeric");break;
		}
		result.append('\n');
		result.append("unit : ");result.append(unit);result.append('\n');
		result.append("unit exponent : ");result.append(unit_exp);result.append('\n');
		result.append("no data : ");result.append(no_data);result.append('\n');
		result.append("min value : ");result.append(min_value);result.append('\n');
		result.append("max value : ");result.append(max_value);result.append('\n');
		result.append("field class : ");result.append(field_class);result.append('\n');
		result.append("description : ");result.append(description);result.append('\n');
		return result.toString();
	}
}
