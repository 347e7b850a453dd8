/*
 * Enumerates a FeatureWildcardPattern's property names in order, reading its array on each call,
 * so a pattern without property pairs yields nothing.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

class PropertyNameEnumeration implements Enumeration {
  FeatureWildcardPattern pattern = null;
  int index = 0;

  public PropertyNameEnumeration(FeatureWildcardPattern pattern) {
    this.pattern = pattern;
  }

  public boolean hasMoreElements() {
    return pattern.property_names != null && index < pattern.property_names.length;
  }

  public Object nextElement() {
    return pattern.property_names[index++];
  }
}
