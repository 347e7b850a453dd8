package com.galrodor.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A missing header column yields null, which appears as "null" inside info.
 */
public class CSVReader {
	String[] header = null;
	String[] curData = new String[16];
	int curDataSize = 0;

	BufferedReader reader = null;
	private int lineNumber = 0;

	private char delimiter = ',';

	/**
	 * create a CSV reader from an InputStream instance. For the stream data the
	 * charset UTF-8 will be used.
	 * 
	 * @param in
	 *            the InputStream instance
	 * @param hasHeader
	 *            <code>true</code> when the first data row represents a header
	 * @throws IOException
	 */
	public CSVReader(InputStream in, boolean hasHeader) throws IOException {
		reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1024);
		if (hasHeader)
			readHeader();
	}

	/**
	 * create a CSV reader from a file
	 * 
	 * @param name
	 *            the file name
	 * @param hasHeader
	 *            <code>true</code> when the first data row represents a header
	 * @throws IOException
	 */
	public CSVReader(String name, boolean hasHeader) throws IOException {
		this(new File(name), hasHeader);
	}

	/**
	 * create a CSV reader from a file
	 * 
	 * @param f
	 *            the file instance
	 * @param hasHeader
	 *            <code>true</code> when the first data row represents a header
	 * @throws IOException
	 */
	public CSVReader(File f, boolean hasHeader) throws IOException {
		this(new FileInputStream(f), hasHeader);
	}

	/**
	 * read data which has the currently header. The read data of a row could
	 * assessed with the index functions or the functions using index by names.
	 * 
	 * @return the length of the read data when reached end of input stream -1
	 *         will be returned
	 * @see #getData(int)
	 * @see #getData(String)
	 * @throws IOException
	 */
	public int nextRecord() throws IOException {
		// lineNumber counts every line read, including the header, and starts at 1.
		curDataSize = 0;
		++lineNumber;
		String lineString = reader.readLine();
		if (lineString == null)
			return -1;
		char[] line = lineString.toCharArray();
		int len = line.length;
		int pos = 0;
		int end = 0;
		// The "<=" bound yields a trailing empty field. "a,b," gives three fields and an empty
		// line gives one.
		while (pos <= len) {
			String field = null;
			if (pos == len) {
				field = "";
				++pos;
			} else if (line[pos] == '"') {
				// The first following quote ends the field, so doubled quotes are not unescaped.
				// An unterminated quote takes the rest of the line.
				end = pos + 1;
				while (end < len) {
					if (line[end] == '"')
						break;
					++end;
				}
				field = new String(line, pos + 1, end - pos - 1);
				// skip the closing quote and the following delimiter
				pos = end + 2;
			} else {
				end = pos;
				if (end < len) {
					while (end < len) {
						if (line[end] == delimiter)
							break;
						++end;
					}
				}
				field = new String(line, pos, end - pos);
				pos = end + 1;
			}
			// The buffer doubles from 16 as needed and is reused across rows.
			if (curDataSize == curData.length) {
				String[] tmpData = new String[2 * curData.length];
				System.arraycopy(curData, 0, tmpData, 0, curDataSize);
				curData = tmpData;
			}
			curData[curDataSize++] = field;
		}

		// Once a header is set, every row must have exactly that many columns.
		if (header != null && curDataSize != header.length)
			throw new IOException("Format error in line " + lineNumber
					+ ": different number of columns (header=" + header.length
					+ ", data=" + curDataSize + ")");
		return curDataSize;
	}

	/**
	 * sets a new header. The old header will be replaced.
	 * 
	 * @param header
	 *            the new header
	 */
	public void setHeader(String[] header) {
		this.header = header;
	}

	/**
	 * sets the delimiter for separating columns (standard comma)
	 * 
	 * @param delimiter
	 */
	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * reads the next row of the reader and use this as the header.
	 * 
	 * @see #setHeader(String[])
	 * @see #getHeader()
	 * @throws IOException
	 */
	public void readHeader() throws IOException {
		// The input needs at least one line, because on empty input n is -1 and the allocation
		// throws.
		int n = nextRecord();
		header = new String[n];
		for (int i = 0; i < n; i++) {
			// Copies the values, because curData is overwritten by the next record.
			header[i] = curData[i];
		}
	}

	/**
	 * closes this stream
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		reader.close();
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * returns the current header
	 * 
	 * @return the header
	 */
	public String[] getHeader() {
		return header;
	}

	/**
	 * gets the column index for a header column name
	 * 
	 * @param name
	 *            the name of the header column
	 * @return the column index (-1 if there is no column with this name)
	 */
	public int getHeaderIndex(String name) {
		// Needs a header. With duplicate names, the first match wins.
		for (int i = 0; i < header.length; i++) {
			if (header[i].equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * the number of data fields of the current data row
	 * 
	 * @return number of data fields
	 */
	public int getDataSize() {
		return curDataSize;
	}

	/**
	 * get data field of the current data row
	 * 
	 * @param index
	 *            the column index
	 * @return the data value of the row and column
	 */
	public String getData(int index) {
		// The bound check hides stale values that earlier, longer rows left in the buffer.
		return (index < curDataSize) ? curData[index] : null;
	}

	/**
	 * get data field of the current data row
	 * 
	 * @param name
	 *            the column header name of the data value
	 * @return the data value
	 */
	public String getData(String name) {
		for (int i = 0; i < header.length; i++) {
			if (header[i].equals(name))
				return (i < curDataSize) ? curData[i] : null;
		}
		return null;
	}

}
