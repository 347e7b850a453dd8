/*
 * Maps object keys to values in a chained hash table whose buckets are singly linked
 * OOHashtableEntry lists. Each lookup takes the key's hashCode, masks the sign bit, takes the
 * remainder by the array length, and matches a node only when its cached hash and equals both
 * agree. When put adds a new key while count has reached threshold, rehash enlarges the array
 * using the cached hashes and the insertion is retried. elements and toString walk the array
 * through OOValueEnumerator and OOKeyEnumerator.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;

public class OOHashtable
{
	public int count;
	private float loadFactor;
	private float increaseFactor;
	
	public OOHashtableEntry[] table;
	/**
	 * Count at which the next new key triggers rehash: capacity times loadFactor, truncated, so
	 * 101 buckets at 0.75 give 75.
	 */
	public int threshold;

	public OOHashtable(int initialCapacity, float loadFactor, float increaseFactor)
	{
		if ((initialCapacity<=0) || (loadFactor<=0.0))
		{
			throw new IllegalArgumentException();
		}

		this.loadFactor= loadFactor;
		this.increaseFactor= increaseFactor;

		table= new OOHashtableEntry[initialCapacity];
		threshold= (int)(initialCapacity*loadFactor);
	}


	public OOHashtable(int initialCapacity) { this(initialCapacity, 0.75f, 2.0f); }


	public OOHashtable() { this(101, 0.75f, 2.0f); }


	final public int size() { return(count); }


	public final boolean isEmpty() { return(count == 0); }


	private final Enumeration keys() { return(new OOKeyEnumerator(table)); }


	final public Enumeration elements() { return(new OOValueEnumerator(table)); }


	final public boolean contains(Object value)
	{
		int i;
		OOHashtableEntry e;
		OOHashtableEntry[] tab= table;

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


	final public boolean containsKey(Object key)
	{
		OOHashtableEntry e;
		OOHashtableEntry[] tab= table;
		// A null key throws NullPointerException here, before any bucket is read.
		int hash= key.hashCode();
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (e= tab[index]; e != null; e= e.next)
		{
			// The cached hash is compared first, so equals runs only on nodes whose hashCode
			// matched.
			if ((e.hash == hash) && e.key.equals(key)) return(true);
		}

		return(false);
	}


	final public Object get(Object key)
	{
		OOHashtableEntry e;
		OOHashtableEntry[] tab= table;
		int hash= key.hashCode();
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (e= tab[index]; e != null; e= e.next)
		{
			if ((e.hash == hash) && e.key.equals(key)) return(e.value);
		}

		return(null);
	}


	protected final void rehash()
	{
		int oldCapacity= table.length;
		OOHashtableEntry[] oldTable= table;

		// With the default factor 2.0, 101 buckets become 203 and the threshold becomes (int)(203
		// * 0.75) = 152.
		int newCapacity= (int)(oldCapacity*increaseFactor) + 1;
		OOHashtableEntry[] newTable= new OOHashtableEntry[newCapacity];

		threshold= (int)(newCapacity*loadFactor);   
		table= newTable;

		for (int i= oldCapacity; i-- > 0;)
		{
			for (OOHashtableEntry old= oldTable[i]; old != null;)
			{
				OOHashtableEntry e= old;
				old= old.next;

				// Uses the hash cached at insertion, so a key is placed by the hashCode it had
				// when it was put.
				int hash= e.hash;
				int index= (hash&0x7FFFFFFF) % newCapacity;
				e.next= newTable[index];
				newTable[index]= e;
			}
		}
	}


	final public Object put(Object key, Object value)
	{
		OOHashtableEntry e;
		OOHashtableEntry[] tab= table;
		int hash= key.hashCode();
		int index= (hash&0x7FFFFFFF) % tab.length;
		Object old;

		for (e= tab[index]; e != null; e= e.next)
		{
			if ((e.hash == hash) && e.key.equals(key))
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
			e= new OOHashtableEntry();
			// The hash is stored so rehash and later comparisons need not call hashCode on this
			// key again.
			e.hash= hash;
			e.key= key;
			e.value= value;
			e.next= tab[index];
			tab[index]= e;
			count++;
			old= null;
		}

		return(old);
	}


	final public Object remove(Object key)
	{
		OOHashtableEntry e, prev;
		OOHashtableEntry[] tab= table;
		int hash= key.hashCode();
		int index= (hash&0x7FFFFFFF) % tab.length;

		for (prev= null, e= tab[index]; e != null; prev= e, e= e.next)
		{
			if ((e.hash == hash) && e.key.equals(key))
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
		OOHashtableEntry tab[]= table;
		for (int index= tab.length; --index >= 0;) tab[index]= null;
		count= 0;
	}


	final public Object clone()
	{
		// Chains are cloned node by node, but keys and values are the same references as in this
		// table.
		OOHashtable t= new OOHashtable(table.length, loadFactor, increaseFactor);
		t.table= new OOHashtableEntry[table.length];
		t.count= count;

		for (int i= table.length; i-- > 0;)
		{
			if (table[i] != null)
			{
				t.table[i]= (OOHashtableEntry)table[i].clone();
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
		Enumeration e;
		Enumeration k= keys();
		e= elements();

		buf.append("{");

		for (i= 0; i <= max; i++)
		{
			// put calls hashCode on every key, so no null key is stored and toString here has a
			// key to call.
			String s1= k.nextElement().toString();
			String s2= String.valueOf(e.nextElement());

			buf.append(s1 + "=" + s2);

			if (i < max) buf.append(", ");
		}

		buf.append("}");

		return(buf.toString());
	}

}
