package com.galrodor.sdf.input;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class URLStreamFactory implements StreamFactory {

	protected String base_url = null;
	
	public URLStreamFactory() {}

	public URLStreamFactory(String argBaseURL) {
		setBaseURL(argBaseURL);
	}

	public void setBaseURL(String url) {
		base_url = url;
	}

	/**
	 * create an input stream from the resource and returns it. This function returns NULL
	 * if the resource could not be resolved to an URL or the stream could not be opened.
	 */
	public InputStream getStream(String resource) throws Exception {
		InputStream stream = null;
		URL url = resolveURL(resource);
		if(url != null) {
			try {
				stream = url.openStream();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}		
		return stream;
	}

	/**
	 * convert the resource string into an URL instance which can be used to open a stream. If
	 * the resource is given as URL itself, all is fine (e.g. a ZIP file). Otherwise, if a relative
	 * URL is given it will be resolved relative to the base URL given in the factory object.
	 */
	protected URL resolveURL(String name) {
		URL url = null;
		boolean malformed_url = false;
		try {
			url = new URL(name);
		} catch (MalformedURLException ex) {
			malformed_url = true;
		}
		// Only names that are not full URLs are joined to the base with a slash, e.g. base
		// "file:/d" and "a.sdf" give "file:/d/a.sdf". If neither form parses, or there is no base,
		// null is returned.
		if(malformed_url && base_url != null) {
			try {
				url = new URL(base_url + "/" + name);
			} catch (MalformedURLException ex) {
			}
		}
		return url;
	}
	
	public String toString() {
		return getClass().getName() + "(" + base_url + ")";
	}
}
