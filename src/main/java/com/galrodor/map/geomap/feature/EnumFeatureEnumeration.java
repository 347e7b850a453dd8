/*
 * Adapts any legacy Enumeration of Feature objects and returns null at its end; an element that is
 * not a Feature throws ClassCastException.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class EnumFeatureEnumeration implements FeatureEnumeration
  {
  Enumeration enumeration=null;

  public EnumFeatureEnumeration(Enumeration enumeration)
    {
    this.enumeration=enumeration;
    }

  public Feature nextFeature()
    {
    return(enumeration.hasMoreElements()==false?null:(Feature)enumeration.nextElement());
    }
  }
