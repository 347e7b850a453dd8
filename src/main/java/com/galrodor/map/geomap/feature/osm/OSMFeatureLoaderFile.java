package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.conversion.FeatureConverter;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Loads the features of an OSM XML file (plain or, with a name ending in ".gz" or ".bz2", gzipped
 * or bzip2-compressed), named by the property osmFile. The whole file is read on first load and
 * converted with the conversion rules of the same properties.
 */
public class OSMFeatureLoaderFile extends WorkerThreadFeatureLoader
{
    FeatureConverter converter = null;
    OSMLoader osm_loader = new OSMLoader();
    String osm_file = null;
    StreamLocator locator = null;
    FeatureCollection collection = null;

    public OSMFeatureLoaderFile()
    {
    }

    /**
     * Main constructor
     * @param name
     */
    public OSMFeatureLoaderFile(String name)
    {
        super(name);
    }

    @Override
    protected void setupCollection(FeatureCollection collection)
    {
        super.setupCollection(collection);
        // The file is read once in initializeFeatures, so a cleared collection could not be
        // refilled.
        collection.enableClear(false);
    }

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);
        osm_file = props.getString("osmFile");
        this.locator = locator;

        converter = new FeatureConverter();
        converter.init(props, locator);

        osm_loader.setFeatureConverter(converter);

        osm_loader.enableAllKeyHistogram(props.getBoolean("dumpTagAllKeyHisto", false));
        osm_loader.enableKeyHistogram(props.getString("dumpTagKeyHisto", null));
        osm_loader.enableValueHistogram(props.getString("dumpTagValueHisto", null));
    }

    @Override
    protected void initializeFeatures() throws Exception
    {
        collection = getFeatureCollection();

        InputStream in = locator.getStream(osm_file);
        if (in == null)
            throw new Exception("file '" + osm_file + "' not found");
        try
        {
            if (osm_file.endsWith(".gz"))
                in = new GZIPInputStream(in);
            else if (osm_file.endsWith(".bz2"))
                in = new BZip2CompressorInputStream(in);
            osm_loader.load(in, collection);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Force loader to abort
     */
    @Override
    public synchronized void abortAllRequests()
    {
        osm_loader.abort();
        super.abortAllRequests();
    }

    @Override
    protected void handleRequests(FeatureLoadBlock block) throws Exception
    {
        // everything was loaded by initializeFeatures
    }

    @Override
    public boolean getBoundingBox(BoundingBox bb)
    {
        // No box is known before the file has been read.
        if (!features_initialized)
            return false;
        collection.getBoundingBox(bb);
        return true;
    }
}
