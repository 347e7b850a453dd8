/*
 * Splits one data record into named values by walking a RecordDefinition's fields in order and
 * storing each result in a table keyed by field name. Plain fields become Strings. A field that
 * opens a repeating group holds the repeat count, and each member of that group becomes a String[]
 * with one entry per repeat. The typed getters read values back by name and throw when a name is
 * absent or the value has the wrong shape. Each parse clears earlier entries, so one instance can
 * be reused record after record.
 */
package com.galrodor.map.geomap.feature.gdf;

import java.lang.reflect.Array;
import java.util.Hashtable;

public class LogicalRecord {
	
	RecordDefinition record_def = null;
	/**
	 * Maps field name to a String or String[]; a later field with the same name overwrites an
	 * earlier one.
	 */
	Hashtable entries = new Hashtable();
	
	public void parseFromStringRecord(RecordDefinition record_def, StringRecord record) throws Exception {
		entries.clear();
		this.record_def = record_def;
		
		FieldEnumeration fenum = new FieldEnumeration(record);
		
		int i;
		for(i=0; i<record_def.field_num; i++) {
			FieldDefinition field_def = record_def.fields[i];
			String value;
			// A negative size means the field takes everything left in the record.
			if(field_def.size < 0) {
				value = fenum.remainder();
			} else {
				value = fenum.nextField(field_def.size);
			}
			entries.put(field_def.name, value);
			
			int grp_size = record_def.repeat_grp_size[i];
			// A positive group size marks this field as the count of a repeating group made of the
			// next grp_size fields.
			if(grp_size > 0) {
				int num = 0;
				// A blank count means zero repeats, which gives empty lists for the group members.
				if(value.length() > 0) {
					try {
						num = Integer.parseInt(value);
					} catch(Exception e) {
						throw new Exception("invalid repeating field number '" + value + "'");
					}
				}
				
				int j, k;
				// Example: with grp_size 2 and num 3 this builds a 2x3 table. Values are read
				// member by member within each repeat, so fields[k] gathers member k across all
				// repeats.
				String[][] fields = (String[][]) Array.newInstance(String.class, new int[] { grp_size, num });
				
				for(j=0; j<num; j++) {
					for(k=0; k<grp_size; k++) {
						FieldDefinition grp_field_def = record_def.fields[(i + k + 1)];
						fields[k][j] = fenum.nextField(grp_field_def.size);
					}
				}
				
				for(k=0; k<grp_size; k++) {
					FieldDefinition grp_field_def = record_def.fields[(i + k + 1)];
					entries.put(grp_field_def.name, fields[k]);
				}
				
				// The group members were consumed above, so the outer loop skips past them.
				i += grp_size;
			}
		}
	}
	
	public Object getObject(String name) throws Exception {
		Object o = entries.get(name);
		if(o == null) throw new Exception("field '" + name + "' not found");
		return o;
	}
	
	public boolean exists(String name) {
		return entries.get(name) != null;
	}
	
	public boolean isEmpty(String name) {
		Object o = entries.get(name);
		// True for an absent name, an empty string or a zero-length list.
		return o == null ? true : o instanceof String ? ((String) o).length() == 0 : o instanceof String[] ? ((String[]) o).length == 0 : false;
	}
	
	public String getString(String name) throws Exception {
		Object o = getObject(name);
		if(!(o instanceof String)) throw new Exception("field '" + name + "' contains non-elementary value");
		return (String) o;
	}
	
	public int getInteger(String name) throws Exception {
		String s = getString(name);
		// A blank value reads as 0; other non-numeric text makes parseInt throw.
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}
	
	public String[] getStringList(String name) throws Exception {
		Object o = getObject(name);
		if(!(o instanceof String[])) throw new Exception("field '" + name + "' contains no list");
		return (String[]) o;
	}
	
	public int[] getIntegerList(String name) throws Exception {
		String[] list = getStringList(name);
		int[] result = new int[list.length];
		int i;
		for(i=0; i<list.length; i++) result[i] = Integer.parseInt(list[i]);
		return result;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("===== ");
		result.append(record_def.name);
		result.append(" =====\n");
		
		int i;
		for(i=0; i<record_def.field_num; i++) {
			FieldDefinition def = record_def.fields[i];
			result.append(def.name);
			result.append(" : ");
			Object o = entries.get(def.name);
			// List values print comma-separated, and absent values print as "null".
			if(o instanceof Object[]) {
				Object[] array = (Object[]) o;
				int j;
				for(j=0; j<array.length; j++) {
					if(j>0) result.append(", ");
					result.append(array[j]);
				}
			} else {
				result.append(o);
			}
			result.append('\n');
		}
		
		return result.toString();
	}
}
