package com.galrodor.debug;

/**
 * Implementing a log writer that generates its record timestamp
 */
public abstract class TimedLogWriter implements LogWriter
	{
	//static strings, pre-formatted to put in the right position
	private static String STR_MS  = "ms|          |";
	private static String STR_SEP = "| ";
	
	/**
	 * Reused for every entry and cleared at the start of log.
	 */
	private StringBuffer buffer = null;
	
	public TimedLogWriter() {
		buffer = new StringBuffer();
	}
	
	/**
	 * Generate a log entry
	 * @param level level of the log
	 * @param message content
	 * @param e associated exception or throwable (null if no exception)
	 */
	public void log(int level, String message, Throwable e) {
		buffer.setLength(0);

		//generate header: time stamp
		String t = String.valueOf(Debug.getElapsedTime());
		int co;
		// The elapsed time is padded to 10. STR_MS then adds an 11-character blank column matching
		// the profiler's time column, so both logs align. For example, 42 with "error" gives eight
		// spaces, "42ms|", ten spaces, "|", ten spaces, "error| ".
		for (co = t.length(); co < 10; co++) buffer.append(' ');
		buffer.append(t);
		buffer.append(STR_MS);
		
		//level name
		String l = Debug.getLevelString(level);
		for (co = l.length(); co < 15; co++) buffer.append(' ');
		buffer.append(l);
		buffer.append(STR_SEP);
		
		//and content
		buffer.append(message);
		// Every entry ends in a newline, so logString implementations must not add another.
		buffer.append('\n');
		
		//write this record to the real log-writer
		logString(buffer.toString(), e);
	}
	
	/**
	 * Abstract method that should write given string (and associated throwable) to the log
	 * @param message content as a string
	 * @param e associated exception or throwable (null if no exception)
	 */
	public abstract void logString(String message, Throwable e);
}
