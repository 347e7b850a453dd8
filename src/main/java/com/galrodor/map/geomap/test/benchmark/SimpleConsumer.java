/*
 * Reads the producer's current value through its synchronized getter until quit is set, counting
 * reads and discarding the values, then prints the count.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;

class SimpleConsumer extends BasicThread {
	SimpleProducer producer = null;

	public SimpleConsumer(SimpleProducer producer) {
		super("SimpleConsumer");
		this.producer = producer;
	}
	
	public void run() {
		int i = 0;
		while (!quit) {
			i++;
			producer.getValue().intValue();
		}
		Debug.output("consumed " + i + " values");
	}
}
