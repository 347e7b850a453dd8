package com.galrodor.map.geomap.test.benchmark;

/**
 * Thread with a quit flag. Subclasses poll quit in their run loops.
 */
public class BasicThread extends Thread {

	protected boolean quit = false;
	
	public BasicThread() {
		super();
	}
	
	public BasicThread(String name) {
		super(name);
	}
}
