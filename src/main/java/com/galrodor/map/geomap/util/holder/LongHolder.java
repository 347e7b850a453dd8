/*
 * Mutable box that lets a method return a long through a parameter.
 */
package com.galrodor.map.geomap.util.holder;

public class LongHolder {


	public long value;
}
