package com.galrodor.map.geomap.util.buffer;

/**
 * Interface für <code>ObjectBuffer.sort()</code>.<br>
 * Der ObjectBuffer hat keine Typinformation über den gespeicherten Objekttyp,
 * ein Vergleich der Objekte untereinander muß daher extern durchgeführt werden.
 */
public interface ObjectComparator 
{
	/**
	 * Compares its two arguments for order.  Returns a negative integer,
	 * zero, or a positive integer as the first argument is less than, equal
	 * to, or greater than the second.<p>
	 *
	 * @param o1 the first object to be compared.
	 * @param o2 the second object to be compared.
	 * @return a negative integer, zero, or a positive integer as the
	 * 	       first argument is less than, equal to, or greater than the
	 * 	       second.
	 */
	public int compare(Object o1, Object o2);
}
