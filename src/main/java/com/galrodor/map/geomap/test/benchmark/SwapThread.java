/*
 * Threads share two static values and one static lock. Each pass swaps the values while holding
 * the lock, with a 1 ms sleep between the two writes. The lock keeps other threads from seeing the
 * half-done swap; a thread that finds the values equal reports corruption and stops.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;

public class SwapThread extends BasicThread {

	static int leftValue = 0;
	static int rightValue = 1;
	static Object lock = new Object();
	
	public SwapThread() {
		super();
	}
	
	public SwapThread(String name) {
		super(name);
	}

	void pause() {
		try {
			sleep(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		while (!quit) {
			synchronized (lock) {
				// Equal values appear only if the half-swapped state, where both hold the old
				// right value, was seen.
				if (leftValue == rightValue) {
					Debug.output("Swapping corrupted!");
					break;
				}
				int tmp = leftValue;
				leftValue = rightValue;
				
				pause();
				
				rightValue = tmp;
			}
		}
	}
}
