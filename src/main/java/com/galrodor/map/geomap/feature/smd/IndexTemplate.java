/*
 * Pairs the pattern for building index names with the pattern for discriminator suffixes, each
 * with its own load block.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;

class IndexTemplate
{
  NamePattern namePattern = null;
  FeatureLoadBlock nameLoadBlock = null;

  NamePattern discriminatePattern = null;
  FeatureLoadBlock discriminateLoadBlock = null;
}
