package com.galrodor.sdf.input;

import java.io.InputStream;

public class ClasspathStreamFactory implements StreamFactory {
	
	public ClasspathStreamFactory() {}

	@Override
	public InputStream getStream(String resource) throws Exception {
		return resource.startsWith("/") ? getClass().getResourceAsStream(resource) :
			   resource.startsWith("http://") ? null :
			   getClass().getResourceAsStream("/" + resource);
	}
}
