/*
 * Spins while its own quit field is false, incrementing a counter inside a lock shared by all
 * instances. It prints the count when the loop ends.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoublePoint;

public class AllocThread extends BasicThread {

	public static final int POINT_NUM = 1000;
	/**
	 * Static, so every AllocThread and create contend for one monitor.
	 */
	private static Object SYNC = new Object();
	
	DoublePoint[] points = new DoublePoint[POINT_NUM];
	boolean quit = false;
	
	public static AllocElement create() {
		synchronized(SYNC) {
			return null;
		}
	}
	
	public AllocThread() {
		super();
	}
	
	public AllocThread(String name) {
		super(name);
	}

	public void run() {
		int p_count = 0;

		while (!quit) {
			synchronized(SYNC) {
				p_count++;
			}
		}
		
		Debug.output("created " + p_count + " points");
	}
}
