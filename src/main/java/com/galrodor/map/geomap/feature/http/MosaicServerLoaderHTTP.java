/*
 * Gives the mosaic server loader an HTTP transport. initService creates an HttpService and
 * initializes it with the loader's own configuration node and locator.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class MosaicServerLoaderHTTP extends MosaicServerLoader {

    public MosaicServerLoaderHTTP() {
	super();
    }

    public MosaicServerLoaderHTTP(String name) {
	super(name);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    protected Service initService(SDFNode node, StreamLocator locator)  throws Exception {
	// The service is initialized before it is returned, so the loader receives it ready to perform
	// requests.
	Service service = new HttpService();
	service.init(node, locator);
	return(service);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

}
