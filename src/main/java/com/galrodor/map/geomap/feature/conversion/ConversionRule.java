/*
 * Rewrites a feature's type and properties when the feature matches a wildcard pattern. init reads
 * the pattern and three comma-separated "name=value" lists from an SDF node into flat name/value
 * arrays. apply then runs the transforms, the assignments and the renames in that order. It adds
 * every property it writes to the caller's keep list, and the caller decides what happens to the
 * properties left off it.
 */
package com.galrodor.map.geomap.feature.conversion;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class ConversionRule implements Initializable
 {
  /**
   * init replaces this and sets it to null when no pattern is configured; a null pattern makes
   * apply match every feature.
   */
  FeatureWildcardPattern pattern = new FeatureWildcardPattern();

  /**
   * Each array holds pairs flat: even indexes are names, and odd ones are the value, the new name
   * or the transform action. Null means the list is absent or failed to parse.
   */
  String[] assign = null;
  String[] rename = null;
  String[] transform = null;
  boolean keepAllProps = false;

  @Override
public void init(SDFNode props, StreamLocator locator) throws Exception
   {
    String pattern_str = props.getString("pattern", null);
    if (pattern_str != null)
       pattern = new FeatureWildcardPattern(pattern_str);
     else
       pattern = null;

    String assignments_str = props.getString("assign", null);
    if (assignments_str != null)
       assign = splitPartsEquation(assignments_str);
     else
       assign = null;

    String renames_str = props.getString("rename", null);
    if (renames_str != null)
       rename = splitPartsEquation(renames_str);
     else
       rename = null;

    String transform_str = props.getString("transform", null);
    if (transform_str != null)
       transform = splitPartsEquation(transform_str);
     else
       transform = null;

    keepAllProps = props.getBoolean("keepAllProps", false);
   }

  /**
   * Splits "a = 1, b=2" into {"a","1","b","2"}, trimming both sides of the first '=' in each part.
   * Values cannot contain commas. A part with no '=', including an empty string, makes the whole
   * result null.
   */
  protected String[] splitPartsEquation(String str)
   {
    Vector parts = new Vector();

    int part_start = 0;
    while (true)
     {
      int sep_index = str.indexOf(',', part_start);
      String part;
      if (sep_index < 0)
         part = str.substring(part_start);
       else
         part = str.substring(part_start, sep_index);

      // find the equal
      int eq_index = part.indexOf('=');
      if (eq_index < 0)
         return null;

      String name = part.substring(0, eq_index).trim();
      String value = part.substring(eq_index+1, part.length()).trim();

      parts.addElement(name);
      parts.addElement(value);

      if (sep_index < 0)
        break;

      part_start = sep_index + 1;
     }


    String result[] = new String[parts.size()];
    for (int i=0; i<result.length; i++)
       result[i] = (String)parts.elementAt(i);

    return result;
   }

  protected final void addKeepProperty(Vector keep_props, String property)
   {
    if (keep_props.indexOf(property) < 0)
       keep_props.addElement(property);
   }

  /**
   * Returns false and changes nothing when the pattern rejects the feature; otherwise it returns
   * true even if no list is configured.
   */
  public boolean apply(Feature feature, Vector keep_props)
   {
    if ((pattern == null)||pattern.matches(feature))
     {
      if (transform != null)
         for (int i=0; i<transform.length; i+=2)
          {
           String name = transform[i];
           String action = transform[i+1];
           String value = (String)feature.properties.getProperty(name);
           if (value != null)
            {
             String new_value = null;
             // Only "fixCase" and "noDecimal" do anything; any other action leaves the value
             // untouched.
             if (action.equals("fixCase"))
                new_value = fixCase(value);
             if (action.equals("noDecimal"))
                new_value = noDecimal(value);

             if (new_value != null)
                feature.properties.setProperty(name, new_value);
            }
          }

      // assign/rename attributes...

      if (assign != null)
         for (int i=0; i<assign.length; i+=2)
          {
           String name = assign[i];
           String value = assign[i+1];

           // "type" sets the feature type instead of a property and is not added to the keep list.
           if (name.equals("type"))
             {
              feature.type = value;
             }
            else
             {
              feature.properties.setProperty(name, value);
              addKeepProperty(keep_props, name);
             }
          }

      if (rename != null)
         for (int i=0; i<rename.length; i+=2)
          {
           String name = rename[i];
           String new_name = rename[i+1];
           Object value = feature.properties.getProperty(name);

           // The old property stays in place and survives only if something else keeps it; a
           // missing source property is skipped.
           if (value != null)
            {
             feature.properties.setProperty(new_name, value);
             addKeepProperty(keep_props, new_name);
            }
          }

      // keep ALL properties

      if (keepAllProps)
       {
        // This runs after the assignments and renames, so their new names are included too.
        Enumeration propNames = feature.properties.getPropertyNames();
        while (propNames.hasMoreElements())
           addKeepProperty(keep_props, (String)propNames.nextElement());
       }

      return true;
     }

    return false;
   }

  static String NAME_DELIMITERS = " -()/\\',";
  static boolean[] IS_NAME_DELIMITER = null;
  static
   {
    // Only characters below 512 are looked up; fixCase treats the rest as non-delimiters.
    IS_NAME_DELIMITER = new boolean[512];
    for (int i=0; i<IS_NAME_DELIMITER.length; i++)
       IS_NAME_DELIMITER[i] = (NAME_DELIMITERS.indexOf((char)i) >= 0);
   }

  /**
   * Capitalises the first character and each one after a delimiter, and lowercases the rest. "NEW
   * YORK-CITY" becomes "New York-City" and "o'neil" becomes "O'Neil".
   */
  protected String fixCase(String str)
   {
    if (str.length() == 0)
       return str;

    char[] chars = str.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    for (int i=1; i<chars.length; i++)
       if ((chars[i-1] < IS_NAME_DELIMITER.length) && IS_NAME_DELIMITER[chars[i-1]])
          chars[i] = Character.toUpperCase(chars[i]);
        else
          chars[i] = Character.toLowerCase(chars[i]);

    return new String(chars);
   }

  /**
   * Cuts at the first '.', so "12.75" becomes "12" without rounding and "-0.5" becomes "-0"; a
   * string without a dot is returned as is.
   */
  protected String noDecimal(String str)
   {
    int pos = str.indexOf('.');
    if (pos < 0)
       return str;

    return str.substring(0, pos);
   }
 }
