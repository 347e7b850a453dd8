/*
 * Mutable box that lets a method return a boolean through a parameter.
 */
package com.galrodor.map.geomap.util.holder;

public class BooleanHolder {


	public boolean value;
}
