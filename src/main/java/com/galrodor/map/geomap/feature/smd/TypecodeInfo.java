/*
 * Holds bookkeeping for one typecode: its numeric id, its string, whether it was requested, and
 * its load request.
 */
package com.galrodor.map.geomap.feature.smd;

class TypecodeInfo
{
  int id = -1;
  String typecode = null;
  boolean requested = false;
  SMDLoadRequest request = null;
}
