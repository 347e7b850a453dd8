/*
 * A Task that logs its start, increments a local counter count times, and logs its finish, giving
 * the scheduler test work whose duration grows with count.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.thread.Task;

class LongTask extends Task {
	long	count	= 0;
	String	name;

	public LongTask(String name, long count) {
		this.count = count;
		this.name = name;
	}

	public void execute() throws Exception {
		System.out.println("start " + name);
		long a = 0;
		for (long i = 0; i < count; i++) {
			a += 1;
		}
		System.out.println("finished " + name);
	}
}
