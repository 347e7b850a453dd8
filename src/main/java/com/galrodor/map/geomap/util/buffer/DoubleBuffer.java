package com.galrodor.map.geomap.util.buffer;

/**
 * Die DoubleBuffer-Klasse kapselt einen dynamischen double-Array in einer Klasse.
 * 
 * Es können weitere Doubles angehängt werden;
 * die Bereichsprüfungen im Aufruf innerer Funktionen werden weggelassen (und bei Bedarf durch
 * die aufrufenden Methoden durchgeführt!).
 * 
 */
public class DoubleBuffer
{
	/**
	 * Only the first size slots are valid; the array may be longer, and stays null until the first
	 * growth.
	 */
	public double[] val = null;
	public int size = 0;   
	
	public DoubleBuffer () 
	{
	}
	
	public DoubleBuffer (int capacity) 
	{
		setCapacity (capacity);
	}
	
	public DoubleBuffer (DoubleBuffer buffer) 
	{		
		if (buffer.size > 0) {
			// The copy gets a capacity equal to the source size; an empty source leaves val null.
			setCapacity (buffer.size);
			size = buffer.size;
			System.arraycopy (buffer.val, 0,  // Source
					          val, 0,  // Dest    
					          size);   // Size 
		}
	}  
	
	/**
	 * Kopiert die Werte eines DoubleBuffers in diesen DoubleBuffer.
	 * @param other   Der zu kopierende DoubleBuffer
	 */
	final public void copyFrom (DoubleBuffer other)
	{
		if (other.size > 0) {
			ensureCapacity (other.size);
			System.arraycopy (other.val, 0, val, 0, other.size);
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
		if (val == null  ||  argSize > val.length) {
			ensureCapacity (argSize);
		}   
		// Growing the size does not clear slots, so new positions keep whatever the array held
		// before, or 0.0 if never written.
		size = argSize;
	}
	
	final public void clear ()
	{
		// Only the count is reset; the array and its values are kept for reuse.
		size = 0;
	}
	
	final public int addDouble (double d)
	{   	  
		if (val == null  ||  size >= val.length) {
			ensureCapacity (size + 1);
		}	
		val[size] = d;
		// Returns the index of the added value, which is the size before adding.
		return size++;
	}
	
	/**
	 * Fügt ein anderes DoubleBuffer-Objekt hinzu.
	 * 
	 * @param other der anzuhängende DoubleBuffer
	 * @return neue Größe des DoubleBuffer-Objektes
	 */
	final public int addDoubleBuffer (DoubleBuffer other)
	{
		if (other.size > 0) {
			ensureCapacity (size + other.size);
			System.arraycopy (other.val,    0,  // Source
					          val,    size,  
                              other.size);       // Size
			size += other.size;
		}
		return size;
	}
	
	final public int addDoubleArray (double[] array)
	{
		if (array.length > 0) {
			ensureCapacity (size + array.length);
			System.arraycopy (array, 0, val, size, array.length);
			size += array.length;
		}
		return size;
	}
	
	final public int insertDouble (int index, double d)
	{  
		if (val == null  ||  size >= val.length) {
			ensureCapacity (size + 1);
		}
		
		// Platz machen
		if (index < size) {
			System.arraycopy (val, index, val, index + 1, size - index);
		}

		val[index] = d;
		// Returns the size before insertion, not the index passed in.
		return size++;
	}
	
	/**
	 * Setzt die Kapazität des DoubleBuffers.
	 * Ist die Größe des Buffers größer als die neue Kapazität, wird sie auf die Kapazität gekürzt.
	 */
	final public void setCapacity (int capacity) 
	{
		// Reallocates on any change of length, shrinking included; an equal length changes
		// nothing.
		if ( val == null  ||  capacity != val.length)
		{
			double[] new_val = new double[capacity];
			if (size > capacity) size = capacity;
			
			if (val != null && size > 0) {
				System.arraycopy (val, 0,
								  new_val, 0,
								  size);
			}	  		 
			val = new_val;
		}  	  	
	}
	
	/**
	 * Veranlaßt, daß der DoubleBuffer nur so groß wie nötig ist.
	 */
	public void trim ()
	{
		setCapacity (size);
	}
	
	final public void ensureCapacity (int capacity) 
	{  	
		if (val == null  ||  val.length < capacity) {

			// compute an estimated extended size:
			// the length grows by half per step, using the bitshift operator
			int new_length = 2;
			if (val != null && val.length >= 2) {
				new_length = val.length;
			}
			// Asking for 10 on an empty buffer steps through 2, 3, 4, 6, 9, 13 and allocates 13.
			while (new_length < capacity) {
				new_length = new_length + (new_length >> 1);
			}
			setCapacity (new_length);	
		}
	}
	
	final public void removeDouble (int index)
	{
		if (val != null && index < size) {
			size--;
			
			if (index < size) {
				System.arraycopy (val, index + 1, 
						          val, index, size - index);				
			}
		}
	}
	
	
	/**
	 * Gibt das vom DoubleBuffer referenzierte interne Array frei.
	 */
	public void release()
	{
		size = 0;
		val  = null;
	}
}
