/*
 * Lets an index replay its tree into an RTreeWriter.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import java.io.IOException;

public interface RTreeExporter
{
  public void exportToFile(RTreeWriter export_writer) throws IOException;
}
