package com.galrodor.map.geomap.util;

import java.util.Arrays;

public class ArrayTools
{
	/**
	 * Sorts the array in ascending order.
	 */
	public static void sort(int[] values)
	{
		Arrays.sort(values);
	}
}
