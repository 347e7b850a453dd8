/*
 * Runs work and reports wall-clock time through Debug.output. runAllThreads starts all threads and
 * waits for a byte on standard input, then interrupts and joins each in turn. runBenchmark calls a
 * benchmark's run on the current thread. main runs a MapPaintBenchmark of 1000000 iterations over
 * args.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;

public class Benchmark {

	public static void runAllThreads(Thread[] threads) {
		int i;
		Debug.output("start threads");
		long t_pre = System.currentTimeMillis();
		for (i = 0; i < threads.length; i++) {
			threads[i].start();
		}

		// Blocking here until input arrives sets how long the threads run.
		try {
			System.in.read();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			for (i = 0; i < threads.length; i++) {
				// On BasicThread subclasses interrupt also sets quit, so loops polling it end and
				// join can return.
				threads[i].interrupt();
				threads[i].join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long t_post = System.currentTimeMillis();
		Debug.output("stopped threads, time: " + (t_post - t_pre) + "ms");
	}
	
	public static void runBenchmark(BasicBenchmark benchmark) {
		Debug.output("***** start benchmark: " + benchmark.getName());
		long t_pre = System.currentTimeMillis();
		benchmark.run();
		long t_post = System.currentTimeMillis();
		Debug.output("***** stopped benchmark, time: " + (t_post - t_pre) + "ms");
	}

	public static void doBenchmarks(String[] args) throws Exception {
		runBenchmark(new MapPaintBenchmark(args, 1000000));
	}
	
	public static void main(String[] args) {
		try {
			doBenchmarks(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
