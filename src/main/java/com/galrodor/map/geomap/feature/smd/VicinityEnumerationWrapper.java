/*
 * Adapts a data-buffer vicinity enumeration into a feature enumeration. Each nextFeature call
 * pulls the next raw buffer and its rectangle from the enumeration and asks the loader to decode
 * them into a feature for the stored request. The buffer and rectangle are reused across calls, so
 * each decode overwrites the previous contents.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationDataBuffer;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

class VicinityEnumerationWrapper implements VicinityFeatureEnumeration
{
  DataBuffer buffer = new DataBuffer();
  Rectangle rect = new Rectangle();

  SMDLoader loader = null;
  SMDLoadRequest request = null;
  VicinityEnumerationDataBuffer enumeration = null;

  public VicinityEnumerationWrapper(SMDLoader loader, SMDLoadRequest request, VicinityEnumerationDataBuffer enumeration)
  {
    this.loader = loader;
    this.request = request;
    this.enumeration = enumeration;
  }

  public Feature nextFeature(DoubleHolder measure)
  {
    // A buffer whose decoding throws is skipped after its stack trace is printed, and the loop
    // tries the next one. Null is returned only once the enumeration reports a negative result.
    while (enumeration.nextDataBuffer(buffer, rect, measure)>=0)
    {
      try
      {
        return loader.readBaseFeature(request, rect, buffer);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return null;
  }
}
