/*
 * Returns the features of one FeatureCollection in order, then null once the Enumeration captured
 * at construction is exhausted.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class AllFeatureEnumeration implements FeatureEnumeration
  {
  Enumeration features=null;

  public AllFeatureEnumeration(FeatureCollection collection)
    {
    features=collection.features.elements();
    }

  public Feature nextFeature()
    {
    return(features.hasMoreElements()==false?null:(Feature)features.nextElement());
    }
  }
