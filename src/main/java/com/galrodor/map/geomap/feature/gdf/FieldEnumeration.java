/*
 * Reads consecutive fixed-width fields from a record string and trims each one. A field never
 * crosses a 77-character media record: at index 75 a 4-wide field would end at 78, so it starts at
 * 77 instead.
 */
package com.galrodor.map.geomap.feature.gdf;

public class FieldEnumeration
{
	static final int MEDIA_REC_SIZE=77;
	
	String record=null;
	int index=0;
	
	public
	FieldEnumeration(StringRecord record)
	{
		super();
		this.record=record.value;
	}
	
	public String
	nextField(int field_size)
	{
		int cur_media_rec=index/MEDIA_REC_SIZE;
		int end_media_rec=(index+field_size-1)/MEDIA_REC_SIZE;
		if(cur_media_rec!=end_media_rec)
			index=end_media_rec*MEDIA_REC_SIZE;
		String field=record.substring(index,index+field_size).trim();
		index+=field_size;
		return field;
	}
	
	public String
	remainder()
	{
		return record.substring(index).trim();
	}
}
