package com.galrodor.debug;

/**
 * Log writer interface
 * Interface expected by Debug.setWriter() method
 */
public interface LogWriter
	{
	/**
	 * Debug calls this only with error, warning or info levels; exc is null when there is no
	 * exception.
	 */
	public void log(int level, String message, Throwable exc);
	}
