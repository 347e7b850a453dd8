/*
 * Record pairing one feature id with a base name and a full name, each also kept in normalized
 * form.
 */
package com.galrodor.map.geomap.feature.smd;

class IndexEntry
{
  String base_name;
  String norm_base_name;
  String full_name;
  String norm_full_name;
  int id;
  String[] discriminators;
}
