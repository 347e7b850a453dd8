package com.galrodor.sdf.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileStreamFactory implements StreamFactory {

	protected String base_path = null;
	
	public FileStreamFactory() {}

	public FileStreamFactory(String argBasePath) {
		setBasePath(argBasePath);
	}

	public void setBasePath(String path) {
		base_path = path;
	}

	/**
	 * create an input stream from the resource and returns it. This function returns NULL
	 * if the file does not exist. An exception is thrown if the file could not be opened.
	 */
	public InputStream getStream(String resoure) throws Exception {
		File file = resolveFile(resoure);
		// Checking existence first turns a missing file into null instead of a
		// FileNotFoundException; an existing file that cannot be opened still throws.
		return file != null ? new FileInputStream(file) : null;
	}

	/**
	 * convert the resource string into a File instance, resolving relative to the base path
	 * if the file does not exists, NULL is returned.
	 */
	protected File resolveFile(String name) {
		File file = new File(name);
		// Only relative names are joined to the base path. Absolute names, or any name when no
		// base is set, are used as given.
		if(base_path != null && !file.isAbsolute()) {
			file = new File(base_path, name);
			if(!file.exists())
				file = null;
		} else {
			if(!file.exists())
				file = null;
		}
		return file;	
	}
	
	public String toString() {
		return base_path == null ? getClass().getName() + "(no base path)" :
			getClass().getName() + "(" + base_path + ")";
	}
}
