/*
 * Reads a text file of fixed 80-character lines, gunzipping it when the name ends in .gz, and
 * joins the lines into logical records. Each record starts with a two-digit type. If a line's last
 * character is 1, a continuation line starting with 00 follows. The middle characters of each line
 * are concatenated into the record's value. Callers call nextRecord repeatedly until it returns
 * false; reset reopens the file from the start.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.debug.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;

public class StringRecordReader {
	
	/**
	 * Prefix of a continuation line; a record may not start with it.
	 */
	protected static final String MEDIA_REC_CONTINUATION = "00";
	/**
	 * A line with this blank prefix is skipped by nextLine.
	 */
	protected static final String MEDIA_REC_NULL = "  ";
	
	File file = null;
	/**
	 * Null means the platform default charset is used for decoding.
	 */
	String charset = null;
	
	FileInputStream in_str = null;
	BufferedReader in = null;
	/**
	 * Counts every physical line read, skipped ones included, so getLocation names the actual
	 * line.
	 */
	int line_number = 0;
	byte[] line = new byte[80];
	
	public StringRecordReader(File file) throws IOException {
		this.file = file;
		reset();
	}
	
	public StringRecordReader(File file, String charset) throws IOException {
		this.file = file;
		this.charset = charset;
		reset();
	}
	
	/**
	 * Closes any current reader first, so reset can be called again on an open reader.
	 */
	public void reset() throws IOException {
		close();
		String file_name = file.toString();
		in_str = new FileInputStream(file);
		if(file_name.endsWith(".gz")) {
			GZIPInputStream in_gzip = new GZIPInputStream(in_str);
			InputStreamReader in_reader;
			if(charset == null) in_reader = new InputStreamReader(in_gzip);
			else in_reader = new InputStreamReader(in_gzip, charset);
			in = new BufferedReader(in_reader);
		} else {
			InputStreamReader reader = null;
			if(charset == null) reader = new InputStreamReader(in_str);
			else reader = new InputStreamReader(in_str, charset);
			in = new BufferedReader(reader);
		}
		line_number = 0;
	}
	
	public void close() throws IOException {
		// Closing the BufferedReader also closes the streams it wraps.
		if(in != null) in.close();
	}
	
	/**
	 * Returns null at end of file. Lines starting with two blanks, or too short for a type and
	 * flag, are skipped; lines not 80 long only produce a warning.
	 */
	protected String nextLine() throws Exception {
		String line;
		while(true) {
			line = in.readLine();
			if(line == null) return line;
			line_number++;
			// Lines of other lengths are still used; only a warning is issued.
			if(line.length() != 80) {
				Debug.warning("invalid line length '" + line.length() + "' (" + getLocation() + ")");
			}
			if(line == null) return null;
			// Requiring more than 2 characters leaves room for the type and flag substrings in
			// nextRecord.
			if(line.length() > 2 && !line.startsWith(MEDIA_REC_NULL)) break;
		}
		return line;
	}
	
	/**
	 * Bytes consumed from the file divided by its size. For .gz files these are compressed bytes,
	 * and buffered read-ahead makes the value run slightly ahead. Returns 0 before opening or on
	 * an I/O error.
	 */
	public double getReadProgress() {
		if(in_str == null) return 0.0;
		else try {
			FileChannel channel = in_str.getChannel();
			return ((double) channel.position()) / channel.size();
		} catch(IOException e) {
			return 0.0;
		}
	}
	
	public String getLocation() {
		return file.toString() + ":" + line_number;
	}
	
	/**
	 * This always throws, and callers rely on that to stop at the error.
	 */
	public void throwParseException(String message) throws Exception {
		throw new Exception(message + " (" + getLocation() + ")");
	}
	
	/**
	 * Returns false at end of file and leaves record untouched.
	 */
	public boolean nextRecord(StringRecord record) throws Exception {
		boolean found = false;
		
		String line = nextLine();
		if(line != null) {
			int line_length = line.length();
			String type_string = line.substring(0, 2);
			if(type_string.equals(MEDIA_REC_CONTINUATION)) {
				throwParseException("invalid continuation record");
			}
			try {
				record.type = Integer.parseInt(type_string);
			} catch(Exception e) {
				throwParseException("invalid logical record type " + type_string);
			}
			// Drops the two type characters and the trailing flag, so an 80-character line yields
			// 77 characters.
			record.value = line.substring(2, line_length - 1);
			StringBuffer buffer = null;
			// The flag of the latest line is tested, so a chain of continuation lines is joined
			// until one ends in something other than 1.
			while(line.charAt(line_length-1) == '1') {
				line = nextLine();
				
				// The buffer is created only when a continuation exists, so single-line records
				// keep the plain substring.
				if(buffer == null) buffer = new StringBuffer(record.value);
				
				if(line == null) {
					throwParseException("unexpected EOF: missing continuation record");
				}
				line_length = line.length();
				if(!line.startsWith(MEDIA_REC_CONTINUATION)) {
					throwParseException("expected continuation record");
				}
				buffer.append(line.substring(2, line_length-1));
			}
			
			if(buffer != null) record.value = buffer.toString();
			found = true;
		}
		
		return found;
	}
}
