/*
 * An enumeration with no elements: nextFeature returns null on every call.
 */
package com.galrodor.map.geomap.feature;

public class EmptyFeatureEnumeration implements FeatureEnumeration
  {
  public EmptyFeatureEnumeration()
    {
    }

  public Feature nextFeature()
    {
    return(null);
    }
  }
