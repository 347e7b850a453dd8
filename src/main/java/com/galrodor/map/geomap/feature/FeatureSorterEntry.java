/*
 * Pairs one feature with the numeric key it is sorted by.
 */
package com.galrodor.map.geomap.feature;

class FeatureSorterEntry {
  Feature feature;

  double value;
}
