package com.galrodor.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Implementation of profile writer to a print-stream
 */
public class PrintStreamProfileWriter implements ProfileWriter
	{
	//strings properly format time stamps
	private static String STR_MS  = "ms|";
	private static String STR_SEP = "| ";
	
	/**
	 * A null stream makes log do nothing; this is the state left after a file fails to open.
	 */
	private PrintStream out = null;

	//format constructors
	public PrintStreamProfileWriter() {
		setPrintStream(System.out);
	}
	
	public PrintStreamProfileWriter(OutputStream out) {
		setPrintStream(out);
	}

	public PrintStreamProfileWriter(PrintStream out) {
		setPrintStream(out);
	}
	
	public PrintStreamProfileWriter(String fileName) {
		setPrintStream(fileName);
	}
	
	public void setPrintStream(String fileName) {
		// Cleared first so a failed open leaves the writer silent instead of still writing to the
		// previous stream.
		out = null;
		try {
			File file = new File(fileName);
			setPrintStream(new FileOutputStream(file));
			return;
		}
		catch(Exception e) {
			// The failure is only logged, not thrown, so construction with a bad file name still
			// succeeds.
			Debug.error("could not open profile file '"+fileName+"'", e);
		}
	}
	
	public void setPrintStream(OutputStream stream) {
		setPrintStream(new PrintStream(stream));
	}
	
	public void setPrintStream(PrintStream stream) {
		out = stream;
	}
	
	/**
	 * Write a profiling log entry
	 * @param key name or ID of the event
	 * @param time associated time
	 * @param message content of the log
	 */
	public void log(String key, long time, String message) {
		if (out != null) {
			// Columns are right-aligned with leading spaces: elapsed time to 10, time to 8 and key
			// to 15. For example, elapsed 1234 prints six spaces then "1234ms|". Longer values are
			// not cut and shift the later columns.
			String t = String.valueOf(Debug.getElapsedTime());
			int co;
			for (co = t.length(); co < 10; co++) out.print(' ');
			out.print(t);
			out.print(STR_MS);
			
			t = String.valueOf(time);
			for (co = t.length(); co < 8; co++) out.print(' ');
			out.print(t);
			out.print(STR_MS);
	
			// key must be non-null because its length is read.
			for (co = key.length(); co < 15; co++) out.print(' ');
			out.print(key);
			out.print(STR_SEP);

			out.println(message);
		}
	}
}
