/*
 * Base for benchmarks run inline by Benchmark.runBenchmark: the shown subclasses loop count times
 * in run, and name labels the timing output.
 */
package com.galrodor.map.geomap.test.benchmark;

public abstract class BasicBenchmark implements Runnable {

	boolean quit = false;
	int count = -1;
	String name = "";
	
	public BasicBenchmark(int count) {
		this.count = count;
	}

	public BasicBenchmark(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public void stop() {
		this.quit = true;
	}
	
	public String getName() {
		return this.name;
	}
}
