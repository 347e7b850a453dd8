package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;

/**
 * SMD builder that applies the removals and updates of the given feature
 * collection to the features added to it.
 */

class CommitSMDBuilder extends SMDBuilder03
{
  FeatureCollection collection = null;

  public CommitSMDBuilder(FeatureCollection collection)
  {
    this.collection = collection;
  }
  
  public void addFeature(Feature feature)
  {
    // Removed ids are dropped; an updated id is replaced by the collection's stored feature with
    // that id, ignoring the passed one.
    if(!collection.isRemoved(feature.id))
      if(collection.isUpdated(feature.id))
        super.addFeature(collection.getFeature(feature.id));
      else
        super.addFeature(feature);
  }
}
