/*
 * Pairs a parsed tiler configuration with its GeoMapTiler, for lookup by configuration equality.
 */
package com.galrodor.map.geomap.app.GeoMapServer;

import com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler;
import com.galrodor.sdf.SDFNode;

class GeoMapTilerEntry
{
    SDFNode configuration = null;
    GeoMapTiler geomap_tiler = null;

    public GeoMapTilerEntry()
    {
        super();
    }
}
