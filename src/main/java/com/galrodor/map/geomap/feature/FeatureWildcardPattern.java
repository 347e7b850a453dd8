/*
 * Filters features by a pattern text of name and value pairs. The value for the key type is
 * matched against the feature type, and every other pair is matched against the String property of
 * that name, each through a WildcardMatcher. An empty pattern, or one without those parts, accepts
 * everything.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureWildcardPattern {
  private static final String SEPTOK_PATTERN = " =,\r\t\n";

  protected String[] property_names = null;
  protected WildcardMatcher[] property_matcher = null;
  protected WildcardMatcher type_pattern = null;

  public FeatureWildcardPattern() {
  }

  public FeatureWildcardPattern(String pattern) {
    setPattern(pattern);
  }

  public void setPattern(String pattern) {
    type_pattern = null;
    property_names = null;
    property_matcher = null;

    // An empty pattern leaves all matchers null, so typeMatches and matches accept every input.
    if (pattern.length() == 0)
      return;

    SDFStringTokenizer s = SDFPool.borrowSDFStringTokenizer();
    s.reset(pattern, SEPTOK_PATTERN);

    String token;
    Vector v = new Vector();

    // Tokens are read in pairs, so "type=road*, name=Main" gives the type matcher road* and the
    // single property pair name and Main. A trailing odd token is ignored, and a repeated type key
    // keeps the last matcher.
    int count = s.countTokens() / 2;
    for (int i = 0; i < count; i++) {
      token = s.nextToken();

      if (token.equals("type")) {
        type_pattern = new WildcardMatcher(s.nextToken());
      } else {
        v.addElement(token);
        v.addElement(s.nextToken());
      }
    }
    SDFPool.returnSDFStringTokenizer(s);

    if (v.size() != 0) {
      property_names = new String[v.size() / 2];
      property_matcher = new WildcardMatcher[v.size() / 2];

      for (int i = 0; i < property_names.length; i++) {
        property_names[i] = (String) v.elementAt(i * 2);
        property_matcher[i] = new WildcardMatcher((String) v
            .elementAt(i * 2 + 1));
      }
    }
  }

  public boolean typeMatches(String type) {
    if (type_pattern != null) {
      return type_pattern.matches(type);
    }
    return true;
  }

  public boolean matches(Feature feature) {
    if (type_pattern != null && type_pattern.matches(feature.type) == false) {
      return false;
    }

    // Every listed property must exist, hold a String and match, and the first failure rejects the
    // feature.
    if (property_names != null) {
      Object obj;
      for (int i = 0; i < property_names.length; i++) {
        obj = feature.properties.getProperty(property_names[i]);

        if (obj == null) {
          return false;
        }
        if ((obj instanceof String) == false) {
          return false;
        }
        if (property_matcher[i].matches((String) obj) == false) {
          return false;
        }
      }
      return true;
    }

    return true;
  }

  public Enumeration getPropertyNames() {
    return new PropertyNameEnumeration(this);
  }

}
