package com.galrodor.debug;

import java.io.OutputStream;

/**
 * Profiling utility class/methods
 */
public class Profiler
	{
	private static ProfileWriter writer = new PrintStreamProfileWriter(System.out);
	/**
	 * Off by default: output drops every entry until this is set true, whatever writer is set.
	 */
	public static boolean enabled = false;
	
	/**
	 * Set the profiling writer
	 */
	public static void setWriter(ProfileWriter w) {
		// null is accepted; output then skips writing.
		writer = w;
	}
	
	/**
	 * Set writer (log file) as an output stream
	 * @param out stream to set (it will be turned as an internal PrintStreamProfileWriter)
	 */
	public static void setOutputStream(OutputStream out) {
		writer = new PrintStreamProfileWriter(out);
	}
	
	/**
	 * Set writer as a file
	 * @param fileName file path where to write profiling logs
	 */
	public static void setFileName(String fileName) {
		// If the file cannot be opened, the error goes to Debug and profiling entries are then
		// silently dropped.
		writer = new PrintStreamProfileWriter(fileName);
	}
	
	/**
	 * Static method to generate a profiling log entry
	 * @param key name or ID of the event
	 * @param time associated time
	 * @param msg content of the log
	 */
	public static void output(String key, long time, String msg) {
		if (enabled && writer != null) writer.log(key, time, msg);
	}
}
