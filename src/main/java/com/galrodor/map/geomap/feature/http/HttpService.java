/*
 * Performs a request by opening an HTTP connection for the given URL and returning its response
 * stream, buffered in 32 KiB blocks. When content is supplied, it is written as the request body
 * first. init ignores its configuration.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpService implements Service {

    final int BUFFER_SIZE = 32 * 1024;

    public HttpService() {
	super();
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    public void init(SDFNode node, StreamLocator locator) throws Exception {
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    public InputStream perform(String url_str, DataBuffer content) throws Exception {
	URL url = new URL(url_str);
	HttpURLConnection con = (HttpURLConnection)(url.openConnection());
	con.setAllowUserInteraction(false);
	
	// Enabling output makes HttpURLConnection send a POST; the body must be written and closed
	// before getInputStream, which sends the request and waits for the response.
	if (content != null) {
	    con.setDoOutput(true);
	    OutputStream out_c = new BufferedOutputStream(con.getOutputStream(), BUFFER_SIZE);
	    content.writeToOutputStream(out_c);
	    out_c.close();
	}

	return(new BufferedInputStream(con.getInputStream(), BUFFER_SIZE));
    }
    
}
