/*
 * Server metadata for one file. Size and timestamp start at -1, and checksum and url stay null
 * unless the list line supplies them.
 */
package com.galrodor.android.filemgr;

public class FileInfo {
	// ---------------------------------------------------------------------
	// File Members
	// ---------------------------------------------------------------------

	int index;
	long size;
	long timestamp;
	String checksum;
	String url;

	public FileInfo() {
		size = -1L;
		timestamp = -1L;
		checksum = null;
		url = null;
	}
}
