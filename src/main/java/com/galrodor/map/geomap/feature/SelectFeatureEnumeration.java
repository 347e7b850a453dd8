/*
 * Lazily enumerates the features of a collection that satisfy any of a list of selectors, taking
 * the selectors in order. For each selector it uses either the whole feature table or the per-type
 * table keyed by its type pattern, and copies that selector's filters into fields. A feature
 * accepted by two selectors is returned twice.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.PropertyPattern;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.table.LOHashtable;

import java.util.Enumeration;

class SelectFeatureEnumeration implements FeatureEnumeration {
  FeatureCollection collection = null;
  FeatureSelector[] selectors = null;
  PropertyPattern[] prop_patterns = null;
  int prop_patterns_size = 0;
  int selector_index = 0;

  BoundingRegion clip_bb = null;
  double min_bb_width = 0;
  double min_bb_height = 0;
  int flag_pattern = 0;

  Enumeration cur_features = null;
  BoundingBox feature_bb = new BoundingBox();

  public SelectFeatureEnumeration(FeatureCollection collection,
      FeatureSelector[] selectors) {
    this.collection = collection;
    this.selectors = selectors;
  }

  public Feature nextFeature() {
    Feature f;
    Object obj;

    // A null from nextElement ends the current table, and null is returned once every selector is
    // used.
    OUTER: while (true) {
      if (cur_features != null) {
        f = (Feature) cur_features.nextElement();
        if (f != null) {
          f.shape.getBoundingBox(feature_bb);

          // Every bit of flag_pattern must be set: with pattern 0101, flags 0111 pass and flags
          // 0110 fail.
          if ((f.flags & flag_pattern) != flag_pattern)
            continue;

          // A feature is dropped only when both sides are under the minimum, so with a 10 by 10
          // minimum a 5 by 20 box still passes.
          if ((feature_bb.dx < min_bb_width && feature_bb.dy < min_bb_height))
            continue;

          if (clip_bb != null && clip_bb.intersects(feature_bb) == false)
            continue;

          // Property patterns need an exact String match, and i stops short of j on the first
          // miss, which skips the feature.
          if (prop_patterns_size > 0) {
            PropertyPattern p;
            int i = 0;
            int j = prop_patterns_size;
            while (i < j) {
              p = prop_patterns[i];

              obj = f.properties.getProperty(p.name);
              if (obj == null || (obj instanceof String) == false)
                break;
              if (p.value.equals((String) obj) == false)
                break;

              i++;
            }
            if (i < j)
              continue OUTER;
          }

          return f;
        }
      }

      cur_features = null;

      if (selector_index < selectors.length) {
        LOHashtable ht;
        FeatureSelector sel = selectors[selector_index];
        selector_index++;

        if (sel.type_pattern == null) {
          ht = collection.features;
        } else {
          ht = (LOHashtable) collection.typecode_indices.get(sel.type_pattern);
        }

        // A type with no index table is skipped.
        if (ht != null) {
          cur_features = ht.elements();
          clip_bb = sel.bounding_boxes;
          min_bb_width = sel.min_bb_width;
          min_bb_height = sel.min_bb_height;
          flag_pattern = sel.flag_pattern;
          prop_patterns = sel.property_patterns;
          prop_patterns_size = sel.property_patterns_size;
        }

      } else {
        return null;
      }
    }
  }
}
