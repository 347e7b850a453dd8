/*
 * Configures an SRTMElevation from an SDF node that lists two DEM directories under the data base
 * directory. It then exports the area given by the four numbers passed to exportGTOPO30 and writes
 * it to the stubai path under dem/gtopo30.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.terrain.GTOPO30Elevation;
import com.galrodor.map.geomap.terrain.SRTMElevation;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

import junit.framework.TestCase;

public class CaseSRTMElevation extends TestCase
{
  static String DATA_BASE_DIR = "../GeoMapData";

  public void testSRTMElevation() throws Exception
  {
    StreamLocator locator = new FileResourceLocator(DATA_BASE_DIR);

    // The directories are resolved relative to the locator's base directory and are listed in this
    // order in the node's "dirs" entry.
    Vector dirs = new Vector();
    dirs.addElement("dem/viewfinderpanoramas");
    dirs.addElement("dem/srtm3");
    SDFNode node = new SDFNode();
    node.put("dirs", dirs);

    SRTMElevation elevation = new SRTMElevation();
    // init receives both the node and the locator, so the directory entries are read through that
    // locator.
    elevation.init(node, locator);

    GTOPO30Elevation gtopo30 = elevation.exportGTOPO30(11,46.9,11.53,47.3);
    gtopo30.write(DATA_BASE_DIR + "/dem/gtopo30/stubai");
  }
}
