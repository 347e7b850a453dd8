/*
 * Chains the features of every collection in a FeatureDatabase, asking each collection only for
 * the features that match the given selectors.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class DatabaseFeatureEnumeration implements FeatureEnumeration
  {
  FeatureDatabase database=null;
  FeatureSelector[] selectors=null;
  Enumeration collections=null;
  FeatureEnumeration features=null;

  public DatabaseFeatureEnumeration(FeatureDatabase database,FeatureSelector[] selectors)
    {
    this.database=database;
    this.selectors=selectors;
    this.collections=database.feature_collections.elements();
    }

  public Feature nextFeature()
    {
    // Skips collections whose selection yields nothing: with collections A (empty) and B (two
    // matches), the first call passes over A and returns B's first feature, and the third call
    // returns null.
    while(true)
      {
      if(features!=null)
        {
        Feature feature=features.nextFeature();
        if(feature!=null) return(feature);
        }
      features=null;
      if(collections.hasMoreElements()==false) return(null);
      FeatureCollection collection=(FeatureCollection)collections.nextElement();
      features=collection.getFeatures(selectors);
      }
    }
  }
