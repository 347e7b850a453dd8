package com.galrodor.debug;

/**
 * Profile writer interface
 * Interface expected by Profiler.setWriter method
 */
public interface ProfileWriter
	{
	/**
	 * Write a profiling log entry
	 * @param key name or ID of the event
	 * @param time associated time
	 * @param message content of the log
	 */
	public void log(String key, long time, String message);
	}
