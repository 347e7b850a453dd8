package com.galrodor.sdf.input;

import java.io.InputStream;

/**
 * Null means not found, so callers can try another factory.
 */
public interface StreamFactory {
	
	/**
	 * Create an input stream from the resource and returns it. This function returns NULL
	 * if no stream could be created for the resource. Implementations may throw an exception
	 * if opening the stream fails.
	 */
	public InputStream getStream(String location) throws Exception;
}
