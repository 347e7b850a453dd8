/*
 * Parses a record that defines a record type. It reads a 2-character code, a 2-character subcode,
 * a 10-character name, a 2-character field count and then 10-character field names, skipping the
 * first name. It resolves each name to a FieldDefinition, first from the file's own table and then
 * from the defaults. Names in parentheses belong to a repeating group that follows a count field.
 * The group size is stored at the count field's index so LogicalRecord can split data records
 * against this layout.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.debug.Debug;

import java.util.Hashtable;

public class RecordDefinition {
	
	public static final int TYPE_VOLUME_HEADER = 1;
	public static final int TYPE_DATASET_HEADER = 2;
	public static final int TYPE_FIELD_DEFINITION = 3;
	public static final int TYPE_RECORD_DEFINITION = 4;
	public static final int TYPE_ATTRIBUTE_DEFINITION = 5;
	public static final int TYPE_DIRECTORY = 6;
	public static final int TYPE_FEATURE_DEFINITION = 7;
	public static final int TYPE_SPATIAL_DOMAIN = 8;
	public static final int TYPE_FEATURE_QUALITY = 12;
	public static final int TYPE_ATTRIBUTE_QUALITY = 13;
	public static final int TYPE_SOURCE = 14;
	public static final int TYPE_DEFAULT_ATTRIBUTE_VALUE = 15;
	public static final int TYPE_SECTION_HEADER = 16;
	public static final int TYPE_LAYER_HEADER = 17;
	
	public static final int TYPE_POINT_FEATURE = 51;
	public static final int TYPE_LINE_FEATURE = 52;
	public static final int TYPE_AREA_FEATURE = 53;
	public static final int TYPE_COMPLEX_FEATURE = 54;
	
	public static final int TYPE_NEW_NODE = 25;
	public static final int TYPE_EDGE = 24;
	public static final int TYPE_COORDINATE = 23;
	public static final int TYPE_FACE = 29;
	
	public static final int TYPE_RELATIONSHIP = 50;
	
	public static final int TYPE_CONVERSION = 46;
	
	public static final int TYPE_SEGMENTED_ATTRIBUTE = 44;
	public static final int TYPE_TIME_DOMAIN = 45;
	public static final int TYPE_NAME = 41;
	
	public static final int TYPE_COMMENT = 90;
	public static final int TYPE_VOLUME_TERMINATION = 99;
	
	public static final int TYPE_PROJECTION = 63;
	public static final int TYPE_GEOID_UNDULATION = 65;
	public static final int TYPE_VERTICAL_DATUM = 62;
	public static final int TYPE_NATIONAL_GRID = 64;
	public static final int TYPE_EARTH_MAGNIETIC_FIELD = 66;
	public static final int TYPE_DATUM_ELLIPSOID = 61;
	
	public static final int SUBTYPE_SECHDR_IDENTIFICATION = 1;
	public static final int SUBTYPE_SECHDR_QUALITY = 2;
	public static final int SUBTYPE_SECHDR_QUALITY_REFERENCE = 3;
	public static final int SUBTYPE_SECHDR_DATASOURCE_REFERENCE = 4;
	public static final int SUBTYPE_SECHDR_DATUM_MAGNETISM = 5;
	public static final int SUBTYPE_SECHDR_ORTHOMETRIC_REFERENCE = 6;
	public static final int SUBTYPE_SECHDR_BORDER = 7;
	public static final int SUBTYPE_SECHDR_XY_CONTROL_POINT = 8;
	public static final int SUBTYPE_SECHDR_Z_CONTROL_POINT = 9;
	
	public static final int EXTTYPE_NEW_FEATURE_DEFINITION = 9;
	
	int rec_code = 0;
	/**
	 * -1 means the subcode column was blank.
	 */
	int rec_subcode = -1;
	String name = null;
	/**
	 * After parsing, this is one less than the declared count, because the first field is not
	 * stored.
	 */
	int field_num = 0;
	FieldDefinition[] fields = null;
	/**
	 * Per field index, the size of the repeating group that follows that field, or 0 if none does.
	 */
	int[] repeat_grp_size = null;
	
	void parseFromStringRecord(StringRecord record, Hashtable field_definitions) throws Exception {
		FieldEnumeration fenum = new FieldEnumeration(record);
		
		String code_str = fenum.nextField(2);
		try {
			rec_code = Integer.parseInt(code_str);
		} catch(Exception e) {
			throw new Exception("invalid record code '" + code_str + "'");
		}
		
		code_str = fenum.nextField(2);
		// A blank subcode is allowed and stored as -1; the code itself must be numeric.
		if(code_str.length() == 0) {
			rec_subcode = -1;
		} else {
			try {
				rec_subcode = Integer.parseInt(code_str);
			} catch(Exception e) {
				throw new Exception("invalid record subcode '" + code_str + "'");
			}
		}
		
		name = fenum.nextField(10);
		
		String field_num_str = fenum.nextField(2);
		try {
			field_num = Integer.parseInt(field_num_str);
		} catch(Exception e) {
			throw new Exception("invalid field number '" + field_num_str + "'");
		}
		
		fields = new FieldDefinition[field_num];
		repeat_grp_size = new int[field_num];
			
		int i;
		field_num--; // the first field is not loaded
		fenum.nextField(10); // skip the first field name
		int repeat_grp = 0;
		for(i=0; i<field_num; i++) {
			String field_name = fenum.nextField(10);
			// A parenthesised name is a repeating-group member; the parentheses are stripped
			// before lookup.
			if(field_name.startsWith("(") && field_name.endsWith(")")) {
				field_name = field_name.substring(1, field_name.length() - 1);
				repeat_grp++;
				// A group ending at the last field has no plain field after it to close it, so it
				// is recorded here. Example: names A, B, (C), (D) give i=3 and repeat_grp=2, so
				// index 1 (B) gets 2.
				if(i == field_num - 1) {
					repeat_grp_size[i - repeat_grp] = repeat_grp;
				}
			} else {
				if(repeat_grp>0) {
					// i is the first field after the group, so the extra -1 is needed. Example: A,
					// B, (C), (D), E give i=4 and repeat_grp=2, so index 1 (B) gets 2.
					repeat_grp_size[i - repeat_grp - 1] = repeat_grp;
				}
				repeat_grp = 0;
			}
			
			// If the name is missing from the file's definitions, the default table is tried with
			// a warning; a name found in neither throws.
			FieldDefinition def = (FieldDefinition) field_definitions.get(field_name);
			if(def == null) {
				def = (FieldDefinition) FieldDefinition.DEFAULT_FIELD_TYPES.get(field_name);
				if(def == null) throw new Exception("unknown field name '" + field_name + "'");
				else Debug.warning("field '" + field_name + "' not defined in gdf file, using default definition");
			}
			fields[i] = def;
		}
	}
	
	/**
	 * A count field's group size is printed in parentheses after its name.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("code : ");
		result.append(rec_code);
		result.append('\n');
		result.append("subcode : ");
		result.append(rec_subcode);
		result.append('\n');
		result.append("name : ");
		result.append(name);
		result.append('\n');
		result.append("fields : ");
		for(int i=0; i<field_num; i++) {
			result.append(fields[i].name);
			if(repeat_grp_size[i] > 0) {
				result.append('(');
				result.append(repeat_grp_size[i]);
				result.append(')');
			}
			result.append(' ');
		}
		result.append('\n');
		return result.toString();
	}

}
