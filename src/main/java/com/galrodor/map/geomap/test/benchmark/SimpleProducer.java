/*
 * Assigns a new Integer to value on each pass while holding its own monitor, the same lock
 * getValue takes, so readers see the latest assignment. Prints how many were produced on exit.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;

class SimpleProducer extends BasicThread {
	Integer value = new Integer(0);

	public SimpleProducer() {
		super("SimpleProducer");
	}
	
	public void run() {
		int i = 0;
		while (!quit) {
			i++;
			synchronized(this) {
				value = new Integer(i);
			}
		}
		Debug.output("produced " + i + " values");
	}

	public synchronized Integer getValue() {
		return value;
	}
}
