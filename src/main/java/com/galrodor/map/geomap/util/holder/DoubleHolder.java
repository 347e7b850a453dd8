/*
 * Mutable box that lets a method return a double through a parameter.
 */
package com.galrodor.map.geomap.util.holder;

public class DoubleHolder {


	public double value;
}
