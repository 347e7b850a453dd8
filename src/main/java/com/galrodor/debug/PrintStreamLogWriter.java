package com.galrodor.debug;

import java.io.PrintStream;

/**
 * Log writer that prints log entries to a print-stream
 */
public class PrintStreamLogWriter extends TimedLogWriter
	{
	PrintStream out = System.out;
	public PrintStreamLogWriter(PrintStream out) {
		this.out = out;
	}
	
	public void setPrintStream(PrintStream out) {
		this.out = out;
	}
	
	public void logString(String message, Throwable e) {
		// The message already ends with a newline from TimedLogWriter, so print is used; the stack
		// trace follows on its own lines.
		out.print(message);
		if (e != null) e.printStackTrace(out);
	}

}
