/*
 * Yields the values of an LOHashtableEntry array, from the last bucket down and each chain head to
 * tail.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;

class LOValueEnumerator implements Enumeration
{
	int index;
	LOHashtableEntry entry;
	LOHashtableEntry[] table;

	LOValueEnumerator(LOHashtableEntry[] table)
	{
		this.table= table;
		this.index= table.length;
	}

	final public boolean hasMoreElements()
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

	final public Object nextElement()
	{
		if (entry != null)
		{
			LOHashtableEntry e= entry;
			entry= e.next;
			return(e.value);
		}

		while (index-- > 0)
		{
			if ((entry= table[index]) != null)
			{
				LOHashtableEntry e= entry;
				entry= e.next;
				return(e.value);
			}
		}

		// Exhausted: returns null, the same result a stored null value gives.
		return(null);
	}
}
