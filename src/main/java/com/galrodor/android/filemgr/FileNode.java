package com.galrodor.android.filemgr;

import java.util.Arrays;
import java.util.List;

public class FileNode {
	int stringId;
	List<String> files;
	long size;
	long timestamp;
	boolean updateable;

	/**
	 * A node labelled by a string resource and naming its own files; size, timestamp and
	 * updateable are filled in from the server's file list.
	 */
	public FileNode(int stringId, String[] files) {
		this.stringId = stringId;
		this.files = Arrays.asList(files);
	}
}
