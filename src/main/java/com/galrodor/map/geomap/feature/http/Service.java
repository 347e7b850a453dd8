/*
 * Sends a request to a URL string, optionally with a body buffer, and returns the response stream;
 * implementations are set up through init.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.sdf.Initializable;

import java.io.InputStream;

public interface Service extends Initializable {

    public InputStream perform(String url_str, DataBuffer data_buffer)  throws Exception;

}
