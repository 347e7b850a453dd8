/*
 * Runs one SimpleProducer and one SimpleConsumer together under Benchmark.runAllThreads, so they
 * race until input arrives.
 */
package com.galrodor.map.geomap.test.benchmark;

public class ProducerConsumerTest {
	public static void runTest() {
		SimpleProducer producer = new SimpleProducer();
		SimpleConsumer consumer = new SimpleConsumer(producer);
		
		Thread[] threads = new Thread[] { producer, consumer };
		Benchmark.runAllThreads(threads);
	}
}
