package com.galrodor.map.geomap.feature.sdf;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
 * a FeatureLoader implementation for loading features from an SDF-Node structure
 */

public class SDFFeatureLoader extends WorkerThreadFeatureLoader
{
  /**
   * Kept from init because features are built later, in initializeFeatures.
   */
  SDFNode props = null;
  StreamLocator locator = null;
  BoundingBox data_bounding_box = new BoundingBox();
  
  public SDFFeatureLoader ()
  {
  }
  
  public SDFFeatureLoader (String name)
  {
    super(name);
  }
  
  public void init (SDFNode props, StreamLocator locator)
    throws Exception
  {
    super.init(props, locator);
    
    // The caller may dispose its node after init, while the features are read later on the worker thread.
    this.props = props.cloneSDFNode();
    this.locator = locator;
  }

  protected void initializeFeatures ()
    throws Exception
  {
    FeatureCollection collection = getFeatureCollection();
    
    Vector features = props.getVector("features");
    
    for (int i = 0; i < features.size(); i++)
    {
      SDFNode feature_node = (SDFNode) features.elementAt(i);
      
      Feature feature = SDFFeatureFactory.create(feature_node, locator);
      
      // Replaces any id the factory read with the 0-based position in the "features" list, so ids
      // follow document order.
      feature.id = i;
            
      collection.addFeature(feature);
    }
    
    // The bounding box is captured once, after every feature has been added; getBoundingBox then
    // copies this value.
    collection.getBoundingBox(data_bounding_box);
  }

  protected void setupCollection (FeatureCollection collection)
  {
    super.setupCollection(collection);
    
    // Everything is loaded once in initializeFeatures and handleRequests loads nothing, so this
    // collection is set never to be cleared.
    collection.enableClear(false);
  }

  protected void handleRequests (FeatureLoadBlock block) throws Exception
  {
  // all features got already loaded during the initialization
  // nothing to do any more...
  }
  
  public boolean getBoundingBox (BoundingBox bb)
  {
    // Before initialization the answer is false and bb stays untouched.
    if (features_initialized)
    {
      bb.setTo(data_bounding_box);
      return true;
    }
    else
      return false;
  }
}
