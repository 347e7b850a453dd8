/*
 * Loads the header, field definitions and record definitions of a specification file, then uses
 * them to turn raw string records into logical records. parseGDFSpecification stops at the first
 * record that is neither a comment nor of type 4 or below, and each record definition is parsed
 * against the field definitions read so far. A record definition with a subcode is stored in a
 * nested table keyed by subcode under its record code; stringToLogicalRecord and
 * getRecordDefinitionByName handle both kinds of entry.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.debug.Debug;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public
class GDFSpecification
{
	String supplier=null;
	String standard=null;
	String version=null;
	String char_set=null;
	/**
	 * Keyed by field name; a later definition with the same name replaces the earlier one.
	 */
	Hashtable field_definitions=new Hashtable();
	/**
	 * Maps a record code to either a RecordDefinition or a Hashtable from subcode to
	 * RecordDefinition.
	 */
	Hashtable record_definitions=new Hashtable();
	
	public
	GDFSpecification()
	{
		super();
	}
	
	public void
	clear()
	{
		// Only the definition tables are emptied; supplier, standard, version and char_set are
		// kept.
		field_definitions.clear();
		record_definitions.clear();
	}
	
	public void
	parseGDFSpecification(File file)
		throws Exception
	{
		StringRecord record=new StringRecord();
		StringRecordReader rec_reader=new StringRecordReader(file);
		try {
		// Reading stops at the first record whose type is above 4 and is not a comment, and the
		// rest of the file is not read.
		while(rec_reader.nextRecord(record)&&
			(record.type==RecordDefinition.TYPE_COMMENT|| record.type<=4)) {
			if(record.type==RecordDefinition.TYPE_VOLUME_HEADER) {
				FieldEnumeration fenum=new FieldEnumeration(record);
				// Header widths are supplier 20, standard 10 and version 4, then five skipped
				// fields, then a 10-wide character set name.
				supplier=fenum.nextField(20);
				standard=fenum.nextField(10);
				version=fenum.nextField(4);
				// skip unused header fields
				fenum.nextField(6);
				fenum.nextField(10);
				fenum.nextField(10);
				fenum.nextField(4);
				fenum.nextField(4);
				char_set=fixCharset(fenum.nextField(10));
			}
			else if(record.type==RecordDefinition.TYPE_FIELD_DEFINITION) {
				FieldDefinition field_def=
					new FieldDefinition();
				try {
					field_def.parseFromStringRecord(record);
					field_definitions.put(field_def.name,
						field_def);
				}
				catch(Exception e) {
					// A bad field definition is logged as a warning and skipped, and parsing goes
					// on.
					Debug.warning("Invalid "+
						"field definition: "+
						e.getMessage()+
						" ("+rec_reader.getLocation()+")");
				}
			}
			else if(record.type==RecordDefinition.TYPE_RECORD_DEFINITION) {
				RecordDefinition record_def=
					new RecordDefinition();
				try {
					// Fields are resolved against the field definitions read from earlier records.
					record_def.parseFromStringRecord(record,
						field_definitions);
					Integer id=record_def.rec_code;
					// A nonnegative subcode puts the definition into the code's subtable, which is
					// created on first need; a negative subcode stores it directly under the code.
					if(record_def.rec_subcode>=0) {
						Hashtable sub_record_defs=
							(Hashtable)record_definitions.
								get(id);
						if(sub_record_defs==null) {
							sub_record_defs=
								new Hashtable();
							record_definitions.put(id,
								sub_record_defs);
						}
						sub_record_defs.put(
							record_def.rec_subcode,
							record_def);
					}
					else {
						record_definitions.put(id,
							record_def);
					}
				}
				catch(Exception e) {
					Debug.error("Invalid "+
						"record definition: "+
						e.getMessage()+
						" ("+rec_reader.getLocation()+")");
				}
			}
		}
		}
		finally {
			// The reader is closed even when reading a record throws.
			rec_reader.close();
		}
	}
	
	protected String
	fixCharset(String charset)
	{
		String s=charset.toUpperCase();
		// 'iso 8859-1' becomes ISO-8859-1; any other name is only upper-cased.
		if(s.startsWith("ISO ")) return "ISO-"+s.substring(4);
		return s;
	}
	
	public void
	stringToLogicalRecord(StringRecord str_record,LogicalRecord logical_record)
		throws Exception
	{
		Object o=record_definitions.get(str_record.type);
		if(o==null) throw new Exception("unknown record type '"+
			str_record.type+"'");
		RecordDefinition record_def;
		if(o instanceof Hashtable) {
			Hashtable sub_record_defs=(Hashtable)o;
			// The subcode is read from the first two characters of the record value, so '03' gives
			// 3.
			String subcode_str=str_record.value.substring(0,2);
			try {
				int subcode=Integer.parseInt(subcode_str);
				record_def=(RecordDefinition)
					sub_record_defs.get(subcode);
				if(record_def==null) throw new Exception("unknown "+
					"record subcode '"+subcode+"' for "+
					"record type '"+str_record.type+"'");
			}
			catch(Exception e) {
				throw new Exception("invalid record subcode '"+
					subcode_str+"'");
			}
		}
		else {
			record_def=(RecordDefinition)o;
		}
		// Splitting the record into fields is left to the logical record, using the chosen
		// definition.
		logical_record.parseFromStringRecord(record_def,str_record);
	}
	
	public RecordDefinition
	getRecordDefinitionByName(String name)
	{
		return getRecordDefinitionByName(record_definitions,name);
	}
	
	protected RecordDefinition
	getRecordDefinitionByName(Hashtable table,String name)
	{
		// Searches plain definitions and subcode tables depth-first and returns the first name
		// match in enumeration order, or null if none matches.
		Enumeration rec_def_enum=table.elements();
		while(rec_def_enum.hasMoreElements()) {
			Object entry=rec_def_enum.nextElement();
			RecordDefinition rec_def;
			if(entry instanceof Hashtable) {
				rec_def=getRecordDefinitionByName(
					(Hashtable)entry,name);
				if(rec_def==null) continue;
			}
			else {
				rec_def=(RecordDefinition)entry;
				if(!rec_def.name.equals(name)) continue;
			}
			return rec_def;
		}
		return null;
	}
}
