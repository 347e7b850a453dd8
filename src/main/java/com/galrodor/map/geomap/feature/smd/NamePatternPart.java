/*
 * Pairs a typecode with an array of property strings; both start null.
 */
package com.galrodor.map.geomap.feature.smd;

class NamePatternPart
{
  String typecode = null;
  String[] properties = null;
}
