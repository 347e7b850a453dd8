/*
 * Builds strings for features from a pattern whose ${name} placeholders stand for feature values,
 * and lists the property names the pattern uses. setStringPattern splits the pattern into
 * alternating literal and name parts. getString reads id, source and type from the feature's
 * fields and other names from its properties. A pattern must be set before either is used.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureStringFactory {
  static final String EMPTY = "";
  static final String PROP_ID = "id";
  static final String PROP_SOURCE = "source";
  static final String PROP_TYPE = "type";
  private String single_part = null;
  private String[] pattern_parts = null;
  private StringBuffer buffer = new StringBuffer();

  public FeatureStringFactory() {
  }

  public FeatureStringFactory(String pattern) {
    setStringPattern(pattern);
  }

  /**
   * Returns the shared constant for a reserved name so later code can test it with ==.
   */
  protected String filterReservedStrings(String p) {
    return (p.equals(PROP_ID) ?
            PROP_ID :
            (p.equals(PROP_TYPE) ?
             PROP_TYPE :
             (p.equals(PROP_SOURCE) ? PROP_SOURCE : p)));
  }

  public Enumeration getProperties() {
    return new PropertyEnumeration(this);
  }

  public void setStringPattern(String pattern) {
    Vector parts = new Vector();

    // For "Road ${name} (${id})" the parts are "Road ", "name", " (", "id", ")", so names sit at
    // odd indices and the count is always odd.
    int idx = 0;
    while (true) {
      int vp = pattern.indexOf("${", idx);
      if (vp < 0)
        break;
      parts.addElement(pattern.substring(idx, vp));

      vp += 2;
      idx = pattern.indexOf('}', vp);
      parts.addElement(idx < 0 ?
                       pattern.substring(vp) :
                       pattern.substring(vp, idx));
      // an unclosed placeholder takes the rest of the pattern
      idx = idx < 0 ? pattern.length() : idx + 1;
    }
    parts.addElement(pattern.substring(idx));

    // Exactly one placeholder, such as "${id}", splits into "", "id", "" and is kept as a single
    // name.
    if (parts.size() == 3 && ((String) parts.elementAt(0)).length() == 0
        && ((String) parts.elementAt(2)).length() == 0) {
      // single value pattern
      single_part = filterReservedStrings((String) parts.elementAt(1));
    } else {
      single_part = null;
      pattern_parts = new String[parts.size()];
      for (int i = 0; i < pattern_parts.length; i++) {
        String part = ((String) parts.elementAt(i));
        if ((i % 2) == 0) {
          // EMPTY lets getString skip empty literals by identity.
          if (part.length() == 0) {
            pattern_parts[i] = EMPTY;
          } else {
            pattern_parts[i] = part;
          }
        } else {
          pattern_parts[i] = filterReservedStrings(part);
        }
      }
    }
  }

  /**
   * A property adds text only when its value is a String, and in single-name mode an absent
   * property gives null.
   */
  public String getString(Feature feature) {
    if (single_part == null) {
      buffer.setLength(0);
      for (int i = 0; i < pattern_parts.length; i++) {
        String part = pattern_parts[i];
        if (i % 2 == 0) {
          if (part != EMPTY)
            buffer.append(part);
        } else {
          if (part == PROP_ID) {
            buffer.append(feature.id);
          } else if (part == PROP_SOURCE) {
            buffer.append(feature.source);
          } else if (part == PROP_TYPE) {
            buffer.append(feature.type);
          } else {
            Object obj = feature.properties.getProperty(part);
            if (obj instanceof String) {
              buffer.append((String) obj);
            }
          }
        }
      }
      return buffer.toString();
    }

    return (single_part == PROP_ID ?
            Long.toString(feature.id) :
            (single_part == PROP_SOURCE ?
             feature.source :
             (single_part == PROP_TYPE ?
              feature.type :
              (String) feature.properties.getProperty(single_part))));
  }


  /**
   * Yields the names at odd indices except id, source and type, so the example pattern yields only
   * "name". A single name is yielded once, even a reserved one.
   */
  class PropertyEnumeration implements Enumeration {
    int index = 1;
    FeatureStringFactory factory = null;

    public PropertyEnumeration(FeatureStringFactory f) {
      factory = f;
      findNext();
    }
    protected void findNext() {
      if (factory.single_part == null) {
        while (index < factory.pattern_parts.length) {
          String part = factory.pattern_parts[index];
          if (part == PROP_ID || part == PROP_SOURCE || part == PROP_TYPE) {
            index += 2;
          } else {
            break;
          }
        }
      }
    }

    public boolean hasMoreElements() {
      if (factory.single_part != null) {
        return (index == 1);
      }
      return (index < factory.pattern_parts.length);
    }
    public Object nextElement() {
      int row = index;
      // In single-name mode this takes index from 1 to 3, which ends the enumeration.
      index += 2;

      findNext();

      if (factory.single_part != null) {
        return (row == 1 ? factory.single_part : null);
      }

      return factory.pattern_parts[row];
    }
  }
}
