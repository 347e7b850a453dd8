/*
 * Node of an IOHashtable bucket chain; clone copies it and every following node recursively,
 * sharing values.
 */
package com.galrodor.map.geomap.util.table;

class IOHashtableEntry
{
    int key;
    Object value;
    IOHashtableEntry next;

	protected Object clone()
	{
		IOHashtableEntry entry= new IOHashtableEntry();

		entry.key= key;
		entry.value= value;

		if (next != null) entry.next= (IOHashtableEntry)next.clone();
		else entry.next= null;

		return(entry);
	}

}
