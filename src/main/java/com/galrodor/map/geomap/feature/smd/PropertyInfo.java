package com.galrodor.map.geomap.feature.smd;

/**
 * Holds information about a property.
 */

class PropertyInfo
{
  int id = -1;
  String name = null;
  boolean requested = false;
}
