/*
 * A leaf FileNode with its file names and a selection flag that starts cleared.
 */
package com.galrodor.android.filemgr;

public class FileEntry extends FileNode {
	boolean selected;

	public FileEntry(int stringId, String... files) {
		super(stringId, files);
		selected = false;
	}
}
