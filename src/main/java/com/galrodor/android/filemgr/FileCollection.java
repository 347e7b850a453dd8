/*
 * A FileNode that holds an ordered list of child FileNode objects under a string id. The shorter
 * constructor passes an empty files array to the base constructor, so only the children carry file
 * names.
 */
package com.galrodor.android.filemgr;

import java.util.Vector;

public class FileCollection extends FileNode {
	Vector<FileNode> fileNodes = new Vector<FileNode>();

	public FileCollection(int stringId, String files[], FileNode... fileNodes) {
		super(stringId, files);
		this.stringId = stringId;
		for (int i = 0; i < fileNodes.length; i++)
			this.fileNodes.add(fileNodes[i]);
	}

	public FileCollection(int stringId, FileNode... fileNodes) {
		this(stringId, new String[] {}, fileNodes);
	}
}
