package com.galrodor.map.geomap.util;

/**
 * Measure time differences in milliseconds. Like {@link NanoStopWatch}, the start time is one
 * static value, so the stopwatch is not reentrant.
 */
public class StopWatch
	{
	static long		timestamp	= 0;

	/** Start measuring the time. */
	public static void start()
		{
		timestamp = System.currentTimeMillis();
		}

	/** Stop measuring the time. This prints the result to standard out, e.g. "loaded: 1234 ms". */
	public static void stop(String prefix)
		{
		System.out.println(prefix + ": " + (System.currentTimeMillis() - timestamp) + " ms");
		}
	}
