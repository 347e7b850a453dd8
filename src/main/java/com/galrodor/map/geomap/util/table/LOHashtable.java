/*
 * Maps long keys to values in a chained hash table whose buckets are singly linked
 * LOHashtableEntry lists. Each lookup folds the key to an int by XORing its halves, masks the sign
 * bit, takes the remainder by the array length, and compares keys with ==. When put adds a new key
 * while count has reached threshold, rehash enlarges the array and the insertion is retried.
 * elements and toString walk the array through LOValueEnumerator and LOKeyEnumerator.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;

public class LOHashtable
{
	public int count;
	private float loadFactor;
	private float increaseFactor;
	
	public LOHashtableEntry[] table;
	/**
	 * Count at which the next new key triggers rehash: capacity times loadFactor, truncated, so
	 * 101 buckets at 0.75 give 75.
	 */
	public int threshold;

	public LOHashtable(int initialCapacity, float loadFactor, float increaseFactor)
	{
		if ((initialCapacity<=0) || (loadFactor<=0.0))
		{
			throw new IllegalArgumentException();
		}

		this.loadFactor= loadFactor;
		this.increaseFactor= increaseFactor;
		
		table= new LOHashtableEntry[initialCapacity];
		threshold= (int)(initialCapacity*loadFactor);
	}


	public LOHashtable(int initialCapacity) { this(initialCapacity, 0.75f, 2.0f); }


	public LOHashtable() { this(101, 0.75f, 2.0f); }


	final public int size() { return(count); }


	public final boolean isEmpty() { return(count == 0); }


	private final LongEnumeration keys() { return(new LOKeyEnumerator(table)); }


	final public Enumeration elements() { return(new LOValueEnumerator(table)); }


	final public boolean contains(Object value)
	{
		int i;
		LOHashtableEntry e;
		LOHashtableEntry[] tab= table;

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


	final public boolean containsKey(long key)
	{
		LOHashtableEntry e;
		LOHashtableEntry[] tab= table;
		// XOR of the low and high halves: key 1 gives 1, while 0x100000001L gives 1 ^ 1 = 0 and
		// -1L gives -1 ^ -1 = 0, so those two share a bucket.
		int hash = ((int)key) ^ ((int)(key>>>32));
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (e= tab[index]; e != null; e= e.next)
		{
			if (e.key == key) return(true);
		}

		return(false);
	}


	final public Object get(long key)
	{
		LOHashtableEntry e;
		LOHashtableEntry[] tab= table;
		int hash = ((int)key) ^ ((int)(key>>>32));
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
		LOHashtableEntry[] oldTable= table;

		// With the default factor 2.0, 101 buckets become 203 and the threshold becomes (int)(203
		// * 0.75) = 152.
		int newCapacity= (int)(oldCapacity*increaseFactor) + 1;
		LOHashtableEntry[] newTable= new LOHashtableEntry[newCapacity];

		threshold= (int)(newCapacity*loadFactor);   
		table= newTable;

		for (int i= oldCapacity; i-- > 0;)
		{
			for (LOHashtableEntry old= oldTable[i]; old != null;)
			{
				LOHashtableEntry e= old;
				old= old.next;

				// The folded hash is recomputed from the stored key, since these entries keep no
				// cached hash.
				int hash = ((int)e.key) ^ ((int)(e.key>>>32));
				int index= (hash&0x7FFFFFFF) % newCapacity;
				e.next= newTable[index];
				newTable[index]= e;
			}
		}
	}


	final public Object put(long key, Object value)
	{
		LOHashtableEntry e;
		LOHashtableEntry[] tab= table;
		int hash = ((int)key) ^ ((int)(key>>>32));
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
			e= new LOHashtableEntry();
			e.key= key;
			e.value= value;
			// New nodes go at the head of their chain.
			e.next= tab[index];
			tab[index]= e;
			count++;
			old= null;
		}

		return(old);
	}


	final public Object remove(long key)
	{
		LOHashtableEntry e, prev;
		LOHashtableEntry[] tab= table;
		int hash = ((int)key) ^ ((int)(key>>>32));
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
		LOHashtableEntry tab[]= table;
		for (int index= tab.length; --index >= 0;) tab[index]= null;
		count= 0;
	}


	final public Object clone()
	{
		// Chains are cloned node by node, but keys and values are the same references as in this
		// table.
		LOHashtable t= new LOHashtable(table.length, loadFactor, increaseFactor);
		t.table= new LOHashtableEntry[table.length];
		t.count= count;

		for (int i= table.length; i-- > 0;)
		{
			if (table[i] != null)
			{
				t.table[i]= (LOHashtableEntry)table[i].clone();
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
