/*
 * Plain holder for a path, a name count and a position.
 */
package com.galrodor.map.geomap.feature.smd;

class NameIndexEntry
{
  String path = null;
  int name_num = 0;
  int position = 0;
}
