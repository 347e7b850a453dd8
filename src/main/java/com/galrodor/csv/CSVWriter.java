/*
 * Writes comma-separated rows in ISO-8859-1. Each row is built in cur_data through setData and
 * written by nextDataset. With a header, the header is the first row and each later row starts as
 * header.length null cells; without one, a row starts empty and grows to the highest index set.
 * Values are written without quoting, and null cells become empty fields.
 */
package com.galrodor.csv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class CSVWriter {

	String[] header = null;
	Vector cur_data = null;
	
	PrintWriter writer = null;
	
	public CSVWriter(File f, String[] header) throws IOException {
		FileOutputStream os = new FileOutputStream(f, false);
		writer = new PrintWriter(new OutputStreamWriter(os, "ISO-8859-1"));
		this.header = header;
		cur_data = new Vector();
		if (header != null) {
			setData(header);
			nextDataset();
		}
	}
	
	public CSVWriter(String name) throws IOException {
		this(new File(name), null);
	}

	public CSVWriter(String name, String[] header) throws IOException {
		this(new File(name), header);
	}
	
	public CSVWriter(File f) throws IOException {
		this(f, null);
	}
		
	public void close() throws IOException {
		writer.close();
		if (writer.checkError())
			throw new IOException("Error writing CSV data");
	}
	
	public String[] getHeader() {
		return header;
	}
	
	public void setData(String[] data) {
	    cur_data.clear();
	    for (int i = 0; i < data.length; i++) {
	        cur_data.addElement(data[i]);
	    }
	}
	
	public void setData(int idx, String data) {
		// setSize pads with nulls, so setData(2, "x") on an empty row writes ",,x".
		if (idx >= cur_data.size())
			cur_data.setSize(idx+1);
		cur_data.setElementAt(data, idx);
	}
	
	/**
	 * Needs a non-null header. A name not found in the header is ignored.
	 */
	public void setData(String name, String data) {
		for (int i = 0; i < header.length; i++) {
			if (header[i].equals(name)) {
				cur_data.setElementAt(data, i);
				break;
			}
		}
	}
	
	public void nextDataset() throws IOException {
		writeData();
		if (header != null) {
			// Every row keeps the header's width, even when fewer cells were set.
			cur_data.setSize(header.length);
			for (int i = 0; i < header.length; i++) {
				cur_data.setElementAt(null, i);
			}
		} else {
			cur_data.clear();
		}
	}

	protected void writeData() throws IOException {
		
		for (int i = 0; i < cur_data.size(); i++) {
			if (i > 0)
				writer.write(',');
			String data = (String) cur_data.elementAt(i);
			if (data != null)
				writer.write(data);
		}
		
		writer.write('\n');
		// PrintWriter does not throw on write failures, so its error flag is checked after each
		// row and turned into an IOException.
		if (writer.checkError())
			throw new IOException("Error writing CSV data");
	}
}
