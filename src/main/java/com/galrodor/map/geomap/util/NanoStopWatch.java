package com.galrodor.map.geomap.util;

/**
 * Measure time differences in nanoseconds with a seconds, milliseconds and microseconds readout. The stopwatch is not reentrant!
 * 
 * 
 */
public class NanoStopWatch
	{
	/**
	 * This is one static value, so a second start overwrites the first, including from another
	 * thread.
	 */
	static long		timestamp	= 0;

	/** Start measuring the time. */
	public static void start()
		{
		timestamp = System.nanoTime();
		}

	/** Stop measuring the time. This will print the result to standard out. */
	public static void stop(String prefix)
		{
		long timediff = System.nanoTime() - timestamp;
		// Prints seconds:milliseconds.microseconds. For example, 1234567890 ns prints "1:234.567".
		System.out.printf(prefix + ": %d:%03d.%03d\n",
				new Long(timediff / 1000000000),
				new Long((timediff % 1000000000) / 1000000),
				new Long((timediff % 1000000) / 1000)
				);
		}
	}
