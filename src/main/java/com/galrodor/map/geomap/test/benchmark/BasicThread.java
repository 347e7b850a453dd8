package com.galrodor.map.geomap.test.benchmark;

/**
 * Thread with a quit flag, set by interrupt. Subclasses poll quit in their run loops.
 */
public class BasicThread extends Thread {

	protected volatile boolean quit = false;
	
	public BasicThread() {
		super();
	}
	
	public BasicThread(String name) {
		super(name);
	}

	public void interrupt() {
		quit = true;
		super.interrupt();
	}
}
