/*
 * Yields the keys of an IOHashtableEntry array as longs, from the last bucket down and each chain
 * head to tail.
 */
package com.galrodor.map.geomap.util.table;

class IOKeyEnumerator implements LongEnumeration
{
	int index;
	IOHashtableEntry entry;
	IOHashtableEntry[] table;

	IOKeyEnumerator(IOHashtableEntry[] table)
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

	final public long nextElement()
	{
		if (entry != null)
		{
			IOHashtableEntry e= entry;
			entry= e.next;
			return(e.key);
		}

		while (index-- > 0)
		{
			if ((entry= table[index]) != null)
			{
				IOHashtableEntry e= entry;
				entry= e.next;
				return(e.key);
			}
		}

		// Returns 0 once all buckets are used up.
		return(0L);
	}
}
