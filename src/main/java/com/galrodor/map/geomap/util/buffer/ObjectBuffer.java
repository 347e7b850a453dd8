package com.galrodor.map.geomap.util.buffer;

import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.util.Enumeration;

/**
 * Die ObjectBuffer-Klasse kapselt ein dynamisches java.lang.Object-Array.
 * 
 * Es können weitere Objekte angehängt werden;
 * die Bereichsprüfungen im Aufruf innerer Funktionen werden weggelassen (und bei Bedarf durch
 * die aufrufenden Methoden durchgeführt!).
 * 
 */
public class ObjectBuffer
{
	/**
	 * Only the first size slots are live; clear and the remove methods null freed slots so removed
	 * objects are not kept reachable.
	 */
	public Object[] obj = null;
	public int size = 0;   


	public ObjectBuffer ()
	{  
	}

	public ObjectBuffer (int capacity)
	{  
		setCapacity(capacity);
	}

	public ObjectBuffer (ObjectBuffer buffer) 
	{		
		if (buffer.size > 0) {
			setCapacity (buffer.size);
			size = buffer.size;
			System.arraycopy (buffer.obj, 0,  // Source
					obj, 0,  // Dest    
					size);   // Size 
		}
	}  

	/**
	 * Kopiert die Werte eines ObjectBuffer in diesen ObjectBuffer.
	 * @param other   Der zu kopierende ObjectBuffer
	 */
	final public void copyFrom (ObjectBuffer other)
	{
		if (other.size > 0) {
			ensureCapacity (other.size);
			System.arraycopy (other.obj, 0, obj, 0, other.size);
		}
		size = other.size;
	}	
	
	final public int getSize () 
	{
		return size;
	}

	final public boolean isEmpty () 
	{
		return size == 0;
	}

	final public void setSize (int argSize) 
	{
		if (obj == null  ||  argSize > obj.length) {
			ensureCapacity (argSize);
		}   
		// Shrinking here does not null the dropped slots; growing again exposes whatever they
		// still hold.
		size = argSize;
	}

	final public void clear ()
	{
		for (int i = 0 ; i < size ; i++) {
			obj[i] = null;
		}         
		size = 0;
	}  

	final public int addObject (Object o)
	{   	  
		if (obj == null  ||  size >= obj.length) {
			ensureCapacity (size + 1);
		}
		obj[size] = o;
		// Returns the index of the added object, which is the size before adding.
		return size++;
	}

	/**
	 * Fügt ein anderes ObjectBuffer-Objekt hinzu.
	 * 
	 * @param buf der anzuhängende ObjectBuffer
	 * @return neue Größe des ObjectBuffer-Objektes
	 */
	final public int addObjects (ObjectBuffer buf)
	{
		if ( buf.size > 0) {
			ensureCapacity (size + buf.size);
			System.arraycopy (buf.obj,  0,  // Source
					obj,  size,  
					buf.size);     // Size
			size += buf.size;
		}
		return size;
	}

	final public int addObjects (Object[] objects)
	{
		if ( objects.length > 0) {
			ensureCapacity (size + objects.length);
			System.arraycopy (objects,  0,  // Source
					obj,      size,  
					objects.length);     // Size
			size += objects.length;
		}
		return size;
	}

	final public int insertObject (int index, Object o)
	{  
		if (obj == null  ||  size >= obj.length) {
			ensureCapacity (size + 1);
		}

		// Platz machen
		if (index < size) {
			System.arraycopy (obj, index, obj, index + 1, size - index);
		}

		obj[index] = o;
		// Returns the size before insertion, not the index passed in.
		return size++;
	}

	final public int indexOf (Object o)
	{
		for (int i=0 ;i<size; i++) {
			// Compares by identity, not equals.
			if (obj[i] == o) return i;
		}
		return -1;
	}

	/**
	 * Setzt die Kapazität des ObjectBuffers.
	 * Ist die Größe des Buffers größer als die neue Kapazität, wird sie auf die Kapazität gekürzt.
	 */
	final public void setCapacity (int capacity) 
	{
		if ( obj == null  ||  capacity != obj.length)
		{
			Object[] new_obj = new Object[capacity];
			// Shrinking below the current size drops the tail content.
			if (size > capacity) size = capacity;

			if (obj != null && size > 0) {
				System.arraycopy (obj, 0,
						new_obj, 0,
						size);
			}	  		 
			obj = new_obj;
		}  	  	
	}

	/**
	 * Veranlaßt, daß der ObjectBuffer nur so groß wie nötig ist.
	 */
	public void trim ()
	{
		setCapacity (size);
	}

	final public void ensureCapacity (int capacity) 
	{  	
		if (obj == null  ||  obj.length < capacity) {

			// compute an estimated extended size:
			// the length grows by half per step, using the bitshift operator
			int new_length = 2;
			if (obj != null && obj.length >= 2) {
				new_length = obj.length;
			}
			while (new_length < capacity) {
				new_length = new_length + (new_length >> 1);
			}
			setCapacity (new_length);	
		}
	}

	final public void removeObject (int index)
	{
		if (obj != null && index < size) {
			size--;

			if (index < size) {
				System.arraycopy (obj, index + 1, 
						obj, index, size - index);				
			}
			// Null the vacated last slot so the array no longer references the removed object.
			obj[size] = null;
		}
	}
	
	/**
	 * Entfernt alle Vorkommen des Objekts (nicht nur das erste).
	 * @param o
	 */
	final public void removeObject (Object o)
	{
		// Matches by identity; each removal shifts the tail left by one.
		for (int index = 0; index < size; index++) {
			if (obj[index] == o) {
				size--;
				
				if (index < size) {
					System.arraycopy (obj, index + 1, 
							obj, index, size - index);				
				}
				obj[size] = null;
				// the next element now sits at this index
				index--;
			}
		}
		
	}


	/**
	 * Gibt das vom ObjectBuffer referenzierte interne Array frei.
	 */
	public void release()
	{
		size = 0;
		obj  = null;
	}

	/**
	 * Liefert ein Java-Enumeration-Objekt zur Iteration über alle gespeicherten Objekte.
	 */
	public Enumeration getJavaEnumeration ()
	{
		// The enumeration reads this buffer directly, not a copy.
		return new JavaEnumeration (this);
	}

	/**
	 * Erzeugt ein synchronisiertes Enumeration-Objekt, mit dem über alle gespeicherten Objekte
	 * iteriert werden kann.
	 */
	public ObjectEnumeration getSynchronizedEnumeration () 
	{
		return new SynchronizedEnumeration (this);
	}

	/**
	 * Sortiert den Buffer mit Heap-Sort unter Verwendung des übergebenen Comparators.
	 */
	public void sort (ObjectComparator comparator)
	{
		// Sorts ascending by the comparator in place; heap sort does not keep equal elements in
		// their original order.
		if (size > 0) {
			sortHeap (comparator, size);
		}   
	}

	/**
	 * Sortiert die ersten n Elemente des Buffers mit Heap-Sort.
	 */
	private void sortHeap(ObjectComparator comp, int n)
	{
		// Heap positions are 1-based: position k lives in obj[k - 1], its children at 2k and 2k +
		// 1. Builds a max-heap from the last parent down to the root.
		for (int k = (n / 2); k > 0; k--) 
			sortHeapAdjust(comp, k, n);
		do 
		{
			// Move the largest to the end, shrink the heap by one and restore it from the root.
			Object T = obj[0];
			obj[0] = obj[n - 1]; 
			obj[n - 1] = T;    
			sortHeapAdjust(comp, 1, --n);
		}   
		while (n > 1);
	}

	private void sortHeapAdjust(ObjectComparator comp, int k, final int N)
	{
		Object T = obj[k - 1];      
		int j; 

		// Sift down: pick the larger child and stop once T is greater than it; on equality T keeps
		// moving down.
		while (k <= N / 2) 
		{       
			j = k + k;
			if (j < N)   
			{         
				if (comp.compare(obj[j - 1], obj[j]) < 0)
					j++;    
			}     
			if (comp.compare(T, obj[j - 1]) > 0)  
				break;    
			else 
			{        
				obj[k - 1] = obj[j - 1];       
				k = j;     

			}  

		}   
		obj[k - 1] = T;
	}   

	/**
	 * Kopiert den Vektor in den übergebenen Array.
	 * 
	 * @param obj das Array, in das die Objekte gespeichert werden. 
	 * @return Anzahl der gespeicherten Objekte
	 */
	public int toArray (Object[] obj)
	{
		// Copies at most the target's length; target slots beyond size are left unchanged.
		int num = Math.min (size, obj.length);
		for (int i=0; i<num; i++) {
			obj[i] = this.obj[i];
		}
		return num;
	}
	
	@Override
	public String toString ()
	{
		StringBuffer result = new StringBuffer ();
		result.append ("[");
		for (int i=0; i<size; i++) {
			if (i>0) result.append (",");
			result.append (obj[i]);
		}
		result.append ("]");
		return result.toString();
	}
}
