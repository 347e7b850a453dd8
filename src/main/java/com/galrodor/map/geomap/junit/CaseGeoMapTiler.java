/*
 * Encodes one tile address with GeoMapTiler.getTileIndex, decodes the index with
 * getTileCoordinates using the same first argument, and prints the result; nothing is asserted.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler;
import com.galrodor.map.geomap.layout.street.tiles.TileCoords;

import junit.framework.TestCase;

public class CaseGeoMapTiler extends TestCase
{

  public void testGeoMapTiler()
  {
    long index = GeoMapTiler.getTileIndex(2, 16, 10920, 10920);
    
    TileCoords coords = GeoMapTiler.getTileCoordinates(2, index);
    
    System.out.println(coords.toString());
  }

}
