/*
 * Plain holder of name-building parts and wildcard matcher arrays; the include and exclude
 * matchers start null.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.sdf.util.WildcardMatcher;

class NamePattern
{
  NamePatternPart[] parts;
  WildcardMatcher[] typeMatchers;
  WildcardMatcher[] includeMatchers = null;
  WildcardMatcher[] excludeMatchers = null;
}
