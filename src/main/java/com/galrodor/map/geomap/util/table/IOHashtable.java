/*
 * Maps int keys to values in a chained hash table whose buckets are singly linked IOHashtableEntry
 * lists. Every lookup masks the key's sign bit, takes the remainder by the array length, and
 * compares keys with ==. When put adds a new key while count has reached threshold, rehash
 * enlarges the array and the insertion is retried. elements and toString walk the array through
 * IOValueEnumerator and IOKeyEnumerator.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;

public class IOHashtable
{
	public int count;
	private float loadFactor;
	private float increaseFactor;
	
	public IOHashtableEntry[] table;
	/**
	 * Count at which the next new key triggers rehash: capacity times loadFactor, truncated, so
	 * 101 buckets at 0.75 give 75.
	 */
	public int threshold;

	public IOHashtable(int initialCapacity, float loadFactor, float increaseFactor)
	{
		if ((initialCapacity<=0) || (loadFactor<=0.0))
		{
			throw new IllegalArgumentException();
		}

		this.loadFactor= loadFactor;
		this.increaseFactor= increaseFactor;
		
		table= new IOHashtableEntry[initialCapacity];
		threshold= (int)(initialCapacity*loadFactor);
	}


	public IOHashtable(int initialCapacity) { this(initialCapacity, 0.75f, 2.0f); }


	public IOHashtable() { this(101, 0.75f, 2.0f); }


	final public int size() { return(count); }


	public final boolean isEmpty() { return(count == 0); }


	private final LongEnumeration keys() { return(new IOKeyEnumerator(table)); }


	final public Enumeration elements() { return(new IOValueEnumerator(table)); }


	final public boolean contains(Object value)
	{
		int i;
		IOHashtableEntry e;
		IOHashtableEntry[] tab= table;

		for (i= tab.length; i-- > 0;)
		{
			e= tab[i];

			while (e != null)
			{
				// A null argument matches only null values; otherwise equals decides, and every
				// bucket is scanned.
				if (e.value == null ? value == null : e.value.equals(value)) return(true);
				e= e.next;
			}
		}

		return(false);
	}


	final public boolean containsKey(int key)
	{
		IOHashtableEntry e;
		IOHashtableEntry[] tab= table;
		int hash = key;
		// Masking the sign bit keeps the index non-negative, e.g. key -5 with 101 buckets gives
		// 2147483643 % 101 = 29.
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (e= tab[index]; e != null; e= e.next)
		{
			if (e.key == key) return(true);
		}

		return(false);
	}


	final public Object get(int key)
	{
		IOHashtableEntry e;
		IOHashtableEntry[] tab= table;
		int hash = key;
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (e= tab[index]; e != null; e= e.next)
		{
			if (e.key == key) return(e.value);
		}

		return(null);
	}


	protected final void rehash()
	{
		int oldCapacity= table.length;
		IOHashtableEntry[] oldTable= table;

		// With the default factor 2.0, 101 buckets become 203 and the threshold becomes (int)(203
		// * 0.75) = 152.
		int newCapacity= (int)(oldCapacity*increaseFactor) + 1;
		IOHashtableEntry[] newTable= new IOHashtableEntry[newCapacity];

		threshold= (int)(newCapacity*loadFactor);
		table= newTable;

		for (int i= oldCapacity; i-- > 0;)
		{
			for (IOHashtableEntry old= oldTable[i]; old != null;)
			{
				IOHashtableEntry e= old;
				// The next pointer is read before e.next is overwritten, so the rest of the old
				// chain survives while nodes are relinked.
				old= old.next;

                                int hash = e.key;
				int index= (hash&0x7FFFFFFF) % newCapacity;
				e.next= newTable[index];
				newTable[index]= e;
			}
		}
	}


	final public Object put(int key, Object value) 
	{
		IOHashtableEntry e;
		IOHashtableEntry[] tab= table;
		int hash = key;
		int index= (hash&0x7FFFFFFF) % tab.length;
		Object old;

		for (e= tab[index]; e != null; e= e.next)
		{
			if (e.key == key)
			{
				old= e.value;
				e.value= value;

				return(old);
			}
		}

		// rehash installs a new array, so put is called again to compute the index against the new
		// length rather than insert into the stale tab.
		if (count >= threshold)
		{
			rehash();
			old= put(key, value);
		}
		else
		{
			e= new IOHashtableEntry();
			e.key= key;
			e.value= value;
			e.next= tab[index];
			tab[index]= e;
			count++;
			old= null;
		}

		return(old);
	}


	final public Object remove(int key)
	{
		IOHashtableEntry e, prev;
		IOHashtableEntry[] tab= table;
		int hash = key;
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (prev= null, e= tab[index]; e != null; prev= e, e= e.next)
		{
			if (e.key == key)
			{
				if (prev != null) prev.next= e.next;
				else tab[index]= e.next;

				count--;
				return(e.value);
			}
		}

		return(null);
	}


	final public void clear()
	{
		IOHashtableEntry tab[]= table;
		for (int index= tab.length; --index >= 0;) tab[index]= null;
		count= 0;
	}


	final public Object clone()
	{
		// Chains are cloned node by node, but keys and values are the same references as in this
		// table.
		IOHashtable t= new IOHashtable(table.length, loadFactor, increaseFactor);
		t.table= new IOHashtableEntry[table.length];
		t.count= count;

		for (int i= table.length; i-- > 0;)
		{
			if (table[i] != null)
			{
				t.table[i]= (IOHashtableEntry)table[i].clone();
			}
			else
			{
				t.table[i]= null;
			}
		}

		return(t);
	}


    public final String toString()
    {
		int i, max= size() - 1;
		StringBuffer buf= new StringBuffer();
		LongEnumeration k= keys();
		Enumeration e= elements();

		buf.append("{");

		// Runs size() times without hasMoreElements; both enumerators walk the same array in the
		// same order, so the i-th key pairs with the i-th value.
		for (i= 0; i <= max; i++)
		{
			String s1= Long.toString(k.nextElement());
			String s2= String.valueOf(e.nextElement());

			buf.append(s1 + "=" + s2);

			if (i < max) buf.append(", ");
		}

		buf.append("}");

		return(buf.toString());
    }
    
}
