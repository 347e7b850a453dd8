package com.galrodor.map.geomap.util.buffer;

import java.util.Enumeration;

/**
 *  ACHTUNG:        Diese Klasse ist vorsichtig einzusetzen, da solange ein Objekt dieser
 *                  Klasse im Einsatz ist, der ObjectBuffer, aus dem das Enumeration-Objekt
 *                  erzeugt wurde, nicht verändert werden darf !!!
 */
class JavaEnumeration implements Enumeration
{
	ObjectBuffer buffer = null;
	int index = 0;
	
	public JavaEnumeration (ObjectBuffer buffer)
	{
		this.buffer = buffer;
	}
	
	public boolean hasMoreElements ()
	{
		// Reads the live size on every call, so elements added meanwhile are returned; removals
		// shift elements past the index.
		return index < buffer.size;
	} 
	
	public Object nextElement() 
	{
		return buffer.obj[index++];
	}	
}
