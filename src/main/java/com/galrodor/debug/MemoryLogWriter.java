package com.galrodor.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Debug log writer that writes logs in memory (into 
 * a fixed size storage
 */
public class MemoryLogWriter extends TimedLogWriter
	{
	/**
	 * store is a ring buffer. index is the next write position, and once full is set the oldest
	 * text starts at index.
	 */
	char[] store    = null;
	int    index    = 0;
	char[] new_line = null;
	boolean full    = false;
	StringWriter stringWriter = new StringWriter();
	PrintWriter  printWriter  = new PrintWriter(stringWriter);
	
	/**
	 * Constructor with storage size in characters
	 * @param size log storage size
	 */
	public MemoryLogWriter(int size) {
		store = new char[size];
		new_line = "\n".toCharArray();
	}

	/**
	 * Internal method: append characters into storage
	 * Note that as storage is finite, older data are drop 
	 * to add new data to it
	 * @param msg_bytes characters to store
	 */
	private void append(char[] msg_bytes) {
		int length = msg_bytes.length;
		// A message longer than the whole store keeps only its first store.length characters.
		if (length > store.length) length = store.length;
		int remain = store.length - index;
		if (length <= remain) {
			System.arraycopy(msg_bytes, 0, store, index, length);
			index += length;
		}
		else {
			System.arraycopy(msg_bytes, 0, store, index, remain);
			// Wrap example: with size 10, index 7 and length 5, remain is 3, so chars 0-2 go to
			// 7-9, chars 3-4 go to 0-1, and index becomes 2.
			index = length - remain;
			System.arraycopy(msg_bytes, remain, store, 0, index);
			full = true;
		}
	}
	
	public void logString(String message, Throwable e) {
		append(message.toCharArray());
		if (e != null) {
			// The stringWriter is reused, so it is cleared first; otherwise earlier stack traces
			// would be appended again.
			stringWriter.getBuffer().setLength(0);
			e.printStackTrace(printWriter);
			append(stringWriter.toString().toCharArray());
		}
	}

	/**
	 * Get stored logs to a writer
	 * @param writer where to dump stored logs
	 * @throws IOException
	 */
	public void getLogs(Writer writer) throws IOException {
		// After wrapping, the older part (index to end) is written before the newer part (0 to
		// index), keeping chronological order.
		if (full) writer.write(store, index, store.length - index);
		writer.write(store, 0, index);
	}
}
