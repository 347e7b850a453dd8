/*
 * Node of an OOHashtable bucket chain that caches its key's hashCode; clone copies it and every
 * following node recursively.
 */
package com.galrodor.map.geomap.util.table;

class OOHashtableEntry
{
    OOHashtableEntry next;
    Object value;
    int hash;
    Object key;

    protected Object clone()
    {
        OOHashtableEntry entry= new OOHashtableEntry();

        entry.hash= hash;
        entry.key= key;
        entry.value= value;

        if (next != null) entry.next= (OOHashtableEntry)next.clone();
        else entry.next= null;

        return(entry);
    }

}
