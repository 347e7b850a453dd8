/*
 * Runs every configured conversion rule over a feature, then strips each property that no rule
 * kept. When an original prefix is set, the feature's String properties are saved first under
 * prefixed names. They are written back after the strip, so the values from before conversion
 * survive alongside the converted ones.
 */
package com.galrodor.map.geomap.feature.conversion;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class FeatureConverter implements Initializable
 {
  /**
   * Scratch lists that convert reuses and clears at the start of each call; original_props holds
   * name/value pairs flat.
   */
  Vector keep_props = new Vector();
  Vector remove_props = new Vector();
  Vector original_props = new Vector();

  ConversionRule[] rules = null;
  String original_prefix = null;

  @Override
public void init(SDFNode props, StreamLocator locator) throws Exception
   {
    rules = null;

    Vector rules_props = props.getVector("rules", null);
    if (rules_props != null)
     {
      rules = new ConversionRule[rules_props.size()];
      for (int i=0; i<rules.length; i++)
       {
        rules[i] = new ConversionRule();
        rules[i].init((SDFNode)rules_props.elementAt(i), locator);
       }
     }

    original_prefix = props.getString("originalPrefix", null);
  }

  public boolean convert(Feature feature)
   {
    if (rules != null)
     {
      boolean found_rule = false;

      // remove all non keep properties and keep them as
      // "original" properties.

      keep_props.clear();
      remove_props.clear();
      original_props.clear();

      // With prefix "orig_", "name"="Main St" is saved as "orig_name"="Main St". Names that
      // already carry the prefix are skipped, and they are removed below unless a rule keeps them.
      if (original_prefix != null)
       {
        Enumeration names = feature.properties.getPropertyNames();
        while (names.hasMoreElements())
         {
          String name = (String)names.nextElement();
          if (name.startsWith(original_prefix))
             continue;

          Object value = feature.properties.getProperty(name);
          if (value instanceof String)
           {
            original_props.addElement(original_prefix+name);
            original_props.addElement(value);
           }
         }
       }

      // Every matching rule applies, not just the first, and all of them share one keep list.
      for (int i=0; i<rules.length; i++)
         if (rules[i].apply(feature, keep_props))
            found_rule = true;

      // Names are collected first and removed afterwards, so the property set is not changed while
      // it is being enumerated.
      Enumeration names = feature.properties.getPropertyNames();
      while (names.hasMoreElements())
       {
        String name = (String)names.nextElement();
        if (keep_props.indexOf(name) >= 0)
           continue;

        remove_props.addElement(name);
       }
      for (int i=0; i<remove_props.size(); i++)
       {
        String name = (String)remove_props.elementAt(i);
        feature.properties.removeProperty(name);
       }

      // now put back the original properties

      for (int i=0; i<original_props.size(); i+=2)
       {
        String name = (String)original_props.elementAt(i);
        Object value = original_props.elementAt(i+1);
        feature.properties.setProperty(name, value);
       }

      // True when at least one rule matched; a converter with no rules returns true and leaves the
      // feature alone.
      return found_rule;
     }
    else
       return true;
   }
 }
