package com.galrodor.map.geomap.util.buffer;

import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * Eine Enumeration-Klasse, die die Verwendung von Schleifen über den ObjectBuffer mit Hilfe der
 * nextObject-Methode von com.galrodor.map.geomap.util.ObjectEnumeration ermöglicht.
 */
class SynchronizedEnumeration implements ObjectEnumeration
{
	ObjectBuffer buffer = null;
	int index = -1;
	
	public SynchronizedEnumeration (ObjectBuffer buffer)
	{
		this.buffer = buffer;
	}
	    
	public Object nextObject() 
	{
		Object result;
		
		// Locks the buffer object, which only excludes code synchronizing on the same buffer. A
		// stored null looks like the end.
		synchronized (buffer) {
			index++;
			if (index >= buffer.size) {
				result = null;
			}
			else {
				result = buffer.obj[index];
			}
		}
		return result;
	} 
}
