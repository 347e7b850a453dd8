/*
 * Feature loader that fetches map data over HTTP for the requested areas and parses each response
 * with one shared OSMLoader into the loader's feature collection. init must run first: it reads
 * the server base URL, builds and initializes the FeatureConverter and hands it to the OSMLoader.
 * handleRequests merges the bounding boxes of all requests in a block into one region and sends
 * one request for each box of that region.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads features from an OSM server
 */
public class OSMFeatureLoaderServer extends WorkerThreadFeatureLoader
{
    static final long NO_ID = Long.MIN_VALUE;
    
    FeatureConverter converter = null;
    OSMLoader osm_loader = new OSMLoader();
    String base_url = null;
    
    /**
     * Main constructor
     * @param name
     */
    public OSMFeatureLoaderServer(String name)
    {
        super(name);
    }

    public OSMFeatureLoaderServer()
    {
    }

    
    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);
        base_url = props.getString("url");
        
        converter = new FeatureConverter();
        converter.init(props, locator);

        osm_loader.enableTempFile(false);
        osm_loader.setFeatureConverter(converter);

        // Histogram options come from the props and are off unless set.
        osm_loader.enableAllKeyHistogram(props.getBoolean("dumpTagAllKeyHisto", false));
        osm_loader.enableKeyHistogram(props.getString("dumpTagKeyHisto", null));
        osm_loader.enableValueHistogram(props.getString("dumpTagValueHisto", null));
    }
    
    /**
     * Force loader to abort
     */
    @Override
    public synchronized void abortAllRequests()
    {
        // The shared OSMLoader is aborted before the base class aborts its own requests.
        osm_loader.abort();
        super.abortAllRequests();
    }

    @Override
    protected void handleRequests(FeatureLoadBlock block) throws Exception
    {
        FeatureCollection collection = getFeatureCollection();
        BoundingRegion region = new BoundingRegion();
        
        FeatureLoadRequest[] requests = block.requests;
        // Merging into one region lets requests of a block that cover the same area share the
        // region's boxes.
        for (int i=0; i<requests.length; i++)
            region.addBoundingRegion(requests[i].bounding_boxes);

        for (int i=0; i<region.getBoundingBoxNum(); i++)
        {           
            String request = buildRequest(region.getBoundingBoxAt(i));
            Debug.output("send request "+request);
            InputStream in = new URL(request).openStream();
            // Each response is parsed into the same collection, so features from all boxes
            // accumulate there.
            osm_loader.load(in, collection);
        }
    }

    public String buildRequest(BoundingBox bb)
    {
        // The bbox parameter lists min x, min y, max x, max y: x=10, y=50, dx=2, dy=1 gives the
        // corners 10,50 and 12,51 in that order.
        return base_url+"/map?bbox="+bb.x+","+bb.y+","+(bb.x+bb.dx)+","+(bb.y+bb.dy);
    }

    @Override
    public boolean getBoundingBox(BoundingBox bb)
    {
        // Covers the whole world in degrees, longitude -180..180 and latitude -90..90, and always
        // reports success.
        bb.x = -180;
        bb.y = -90;
        bb.dx = 360;
        bb.dy = 180;
        return true;
    }
    
}
