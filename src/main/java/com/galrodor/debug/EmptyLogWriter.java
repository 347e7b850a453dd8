package com.galrodor.debug;

/**
 * Log writer that does basically nothing
 */
public class EmptyLogWriter implements LogWriter
	{
	/**
	 * Discards every entry and its throwable; install it with Debug.setWriter to silence logging.
	 */
	public void log(int level, String message, Throwable exc) { }
	}
