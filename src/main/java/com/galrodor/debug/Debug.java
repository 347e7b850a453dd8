package com.galrodor.debug;

/**
 * Logging class, provided log levels for categorized debug logs
 */
public class Debug
	{
	/**
	 * Levels are ordered: an entry is written when the current level is at least the entry's
	 * level, so LEVEL_NONE (0) silences everything.
	 */
	public static final int LEVEL_NONE    = 0;
	public static final int LEVEL_ERROR   = 1;
	public static final int LEVEL_WARNING = 2;
	public static final int LEVEL_INFO    = 3;
	public static final int LEVEL_DEBUG   = 4;
	public static final int LEVEL_VERBOSE = 5;
	public static final String LEVEL_STRING_NONE    = "";
	public static final String LEVEL_STRING_ERROR   = "error";
	public static final String LEVEL_STRING_WARNING = "warning";
	public static final String LEVEL_STRING_INFO    = "info";
	public static final String LEVEL_STRING_DEBUG   = "debug";
	public static final String LEVEL_STRING_VERBOSE = "verbose";
	public static final String LEVEL_STRING_ALL     = "all";
	
	//get system start time to use as log base
	private static long startTime = System.currentTimeMillis();
	/**
	 * Milliseconds since the Debug class was initialised, used as the timestamp column of every
	 * log line.
	 */
	public static long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	//actual writer of log entires (by default set to System.out)
	static LogWriter writer = new PrintStreamLogWriter(System.out);
	/**
	 * Must not be null while any level is enabled, because every enabled log call dereferences it.
	 */
	public static void setWriter(LogWriter w) { writer = w; }

	
	//current log level (by default above all defined levels, so everything is logged)
	static int level = 10;


	/**
	 * Set level at which log entries will be written
	 * @param l level (as defined by LEVEL_XXX constants
	 */
	public static void setLogLevel(int l) {
		// Any int is accepted: 0 or below logs nothing, and 5 or above (like the default 10) logs
		// every level Debug emits.
		level = l;
	}
	
	
	/**
	 * Generate an info level log entry
	 * @param msg message to log
	 */
	public static void output(String msg) {
		// Plain output is logged at info level, so it disappears when the level is below
		// LEVEL_INFO.
		if (level >= LEVEL_INFO) writer.log(LEVEL_INFO, msg, null);
	}

	/**
	 * Generate an warning level log entry
	 * @param msg warning message to log
	 */
	public static void warning(String msg) {
		if (level >= LEVEL_WARNING) writer.log(LEVEL_WARNING, msg, null);
	}

	/**
	 * Generate an warning level log entry that will include some 
	 * exception stack trace
	 * @param msg warning message to log
	 * @param e exception or throwable object to print
	 */
	public static void warning(String msg, Exception e) {
		if (level >= LEVEL_WARNING) writer.log(LEVEL_WARNING, msg, e);
	}

	/**
	 * Generate an error level log entry
	 * @param msg error message to log
	 */
	public static void error(String msg) {
		if (level >= LEVEL_ERROR) writer.log(LEVEL_ERROR, msg, null);
	}

	/**
	 * Generate an error level log entry that will include some 
	 * exception stack trace
	 * @param msg error message to log
	 * @param e exception or throwable object to print
	 */
	public static void error(String msg, Exception e) {
		if (level >= LEVEL_ERROR) writer.log(LEVEL_ERROR, msg, e);
	}
	
	/**
	 * Get current level at which log are written
	 * @return current level as string
	 */
	public static String getLevelString() {
		return getLevelString(level);
	}
	
	/**
	 * Get level code's name
	 * @param l level code
	 * @return level name as string
	 */
	public static String getLevelString(int l) {
		// Unknown codes, including the default level 10, map to "all".
		return (l == LEVEL_NONE   ? LEVEL_STRING_NONE : 
		       (l == LEVEL_ERROR  ? LEVEL_STRING_ERROR :
		       (l == LEVEL_WARNING? LEVEL_STRING_WARNING :
		       (l == LEVEL_INFO   ? LEVEL_STRING_INFO :
		       (l == LEVEL_DEBUG  ? LEVEL_STRING_DEBUG :
		       (l == LEVEL_VERBOSE? LEVEL_STRING_VERBOSE : LEVEL_STRING_ALL))))));
	}
	
	
	
}
