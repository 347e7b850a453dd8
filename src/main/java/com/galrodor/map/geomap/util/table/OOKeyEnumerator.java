/*
 * Yields the keys of an OOHashtableEntry array, from the last bucket down and each chain head to
 * tail.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;

class OOKeyEnumerator implements Enumeration
{
	int index;
	OOHashtableEntry entry;
	OOHashtableEntry[] table;

	OOKeyEnumerator(OOHashtableEntry[] table)
	{
		this.table= table;
		this.index= table.length;
	}

	public boolean hasMoreElements()
	{
		if (entry == null)
		{
			while (index-- > 0)
			{
				// Keeps the found head in entry so the next nextElement returns it.
				if ((entry= table[index]) != null) return(true);
			}

			return(false);
		}

		return(true);
	}

	public Object nextElement()
	{
		if (entry != null)
		{
			OOHashtableEntry e= entry;
			entry= e.next;
			return(e.key);
		}

		while (index-- > 0)
		{
			if ((entry= table[index]) != null)
			{
				OOHashtableEntry e= entry;
				entry= e.next;
				return(e.key);
			}
		}

		// Exhausted: returns null; put never stores a null key, so null only means the end.
		return(null);
	}

}
