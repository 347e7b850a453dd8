package com.galrodor.sdf.input;

import java.io.InputStream;

/**
 * Always answers null, so a combined lookup simply moves on.
 */
public class EmptyStreamFactory implements StreamFactory {
	
	public EmptyStreamFactory() {}

	/**
	 * never creates a stream; always returns NULL.
	 */
	public InputStream getStream(String resoure) {
		return null;
	}
}
