/*
 * Node of an LOHashtable bucket chain; clone copies it and every following node recursively,
 * sharing values.
 */
package com.galrodor.map.geomap.util.table;

class LOHashtableEntry
{
    long key;
    Object value;
    LOHashtableEntry next;

	protected Object clone()
	{
		LOHashtableEntry entry= new LOHashtableEntry();

		entry.key= key;
		entry.value= value;

		if (next != null) entry.next= (LOHashtableEntry)next.clone();
		else entry.next= null;

		return(entry);
	}
}
