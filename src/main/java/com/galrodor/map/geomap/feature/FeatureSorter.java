/*
 * Orders a buffer of features by a numeric key and writes them to a results buffer. The key is
 * either the feature's bounding-box area or the numeric value of one named property. A reused
 * entry array is filled, heapsorted in place with ties broken by feature id, then copied out.
 * Descending order comes from negating the keys.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

public class FeatureSorter {
  public static final int TYPE_FEATURE_AREA = 3;

  public static final int TYPE_FLOAT = 2;

  public static final int TYPE_INTEGER = 1;

  /**
   * Grows to the largest buffer seen and is reused, so only the first buffer.size slots count in a
   * call.
   */
  FeatureSorterEntry[] entries = new FeatureSorterEntry[0];
  String property_name = null;
  String parsed_property_name = null;
  int type = 0;
  boolean dir_up = true;
  BoundingBox bb = null;

  public FeatureSorter(String property_name, int type, boolean dir_up) {
    this.property_name = property_name;
    this.parsed_property_name = "." + property_name + "_parsed";
    this.type = type;
    // A null name or #FeatureArea overrides the type argument and selects area mode.
    if (property_name == null || property_name.equals("#FeatureArea")) {
      this.type = TYPE_FEATURE_AREA;
      bb = new BoundingBox();
    }
    this.dir_up = dir_up;
  }

  public final void sort(ObjectBuffer buffer, ObjectBuffer results) {
    if (entries.length < buffer.size) {
      FeatureSorterEntry[] new_entries = new FeatureSorterEntry[buffer.size];
      System.arraycopy(entries, 0, new_entries, 0, entries.length);
      for (int i = entries.length; i < new_entries.length; i++) {
        new_entries[i] = new FeatureSorterEntry();
      }
      entries = new_entries;
    }

    for (int i = 0; i < buffer.size; i++) {
      FeatureSorterEntry entry = entries[i];
      Feature feature = (Feature) buffer.obj[i];
      entry.feature = feature;

      if (type == TYPE_FEATURE_AREA) {
        feature.shape.getBoundingBox(bb);
        entry.value = dir_up ? bb.dx * bb.dy : -(bb.dx * bb.dy);
      } else {
        Object prop = feature.properties.getProperty(property_name);
        if (prop == null) {
          // Missing or unparseable values get Double.MAX_VALUE, which the negation below skips, so
          // they sort last in both directions.
          entry.value = Double.MAX_VALUE;
        } else if (prop instanceof Integer) {
          entry.value = ((Integer) prop).intValue();
        } else if (prop instanceof Long) {
          entry.value = ((Long) prop).longValue();
        } else if (prop instanceof Float) {
          entry.value = ((Float) prop).floatValue();
        } else if (prop instanceof Double) {
          entry.value = ((Double) prop).doubleValue();
        } else {
          try {
            // Other objects are parsed from their text, so a value "12.5" sorts as 12.5.
            entry.value = Double.parseDouble(prop.toString());
          } catch (Exception ex) {
            entry.value = Double.MAX_VALUE;
          }
        }
        if (dir_up == false && entry.value != Double.MAX_VALUE) {
          entry.value = -entry.value;
        }
      }
    }

    sort(entries, buffer.size);

    results.setSize(buffer.size);
    for (int i = 0; i < results.size; i++) {
      results.obj[i] = entries[i].feature;
    }

    // Clearing the references keeps the reused entries from holding features between calls.
    for (int i = 0; i < buffer.size; i++) {
      entries[i].feature = null;
    }
  }

  /**
   * Heapsort over 1-based positions that leaves keys ascending. For keys 3,1,2 the heap is already
   * 3,1,2, the first swap gives 2,1,3 and the second gives 1,2,3.
   */
  private final static void sort(FeatureSorterEntry a[], int size) {
    if (size >= 2) {
      for (int l = size / 2; l > 0; l--)
        sortHeapAdjust(a, size, l);
      do {
        FeatureSorterEntry o = a[0];
        a[0] = a[size - 1];
        a[size - 1] = o;
        size--;
        sortHeapAdjust(a, size, 1);
      } while (size > 1);
    }
  }
  private final static void sortHeapAdjust(FeatureSorterEntry a[], int size,
      int l) {
    int k;

    FeatureSorterEntry o = a[l - 1];
    while (l <= size / 2) {
      k = l + l;
      if (k < size) {
        // Equal keys compare by id, so ties end in ascending id order.
        if (a[k - 1].value < a[k].value
            || (a[k - 1].value == a[k].value && a[k - 1].feature.id < a[k].feature.id))
          k++;
      }
      if (o.value > a[k - 1].value
          || (o.value == a[k - 1].value && o.feature.id > a[k - 1].feature.id))
        break;
      a[l - 1] = a[k - 1];
      l = k;
    }
    a[l - 1] = o;
  }
}
