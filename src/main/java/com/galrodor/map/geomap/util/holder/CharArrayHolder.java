/*
 * Mutable box for a char array that readCompressedString reuses and may replace.
 */
package com.galrodor.map.geomap.util.holder;

public class CharArrayHolder {


	public char[] value;
}
