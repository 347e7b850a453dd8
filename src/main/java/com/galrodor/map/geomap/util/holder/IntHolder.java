/*
 * Mutable box that lets a method return an int through a parameter.
 */
package com.galrodor.map.geomap.util.holder;

public class IntHolder {


	public int value;
}
