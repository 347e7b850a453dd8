/*
 * Holds one guidance record: a number, a position, a rule id, the rule text and a description.
 * Records can be built from plain values, from a crossing description item, or from CSV strings.
 * Two records count as equal when their positions are equal, regardless of the rule. A record is
 * valid only when its rule text is non-empty.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;

/**
 * Represents one line from the guidance CSV file
 */
public class GuidanceCsvLine
 {
  int number = -1;
  double latitude = 0.0;
  double longitude = 0.0;
  int ruleId = -1;
  String rule = null;
  String description = null;
 
  public GuidanceCsvLine()
   {
    // An empty rule makes a default record invalid.
    rule = "";
   }
 
  public GuidanceCsvLine(int number,double lat,double lon,int ruleId,String rule,String description)
   {
    this.number = number;
    this.latitude = lat;
    this.longitude = lon;
    this.ruleId = ruleId;
    this.rule = rule;
    this.description = description;
   }
   
  public GuidanceCsvLine(CrossingDescriptionItem item,String rule,String description)
   {
    this.number = item.crossingCounter;
    // The value goes through Utils.format_6_us and back through parseDouble, so the stored
    // coordinate is exactly what that formatter prints and position comparisons match on it.
    this.latitude = Double.parseDouble(Utils.format_6_us.format(item.latitude));
    this.longitude = Double.parseDouble(Utils.format_6_us.format(item.longitude));
    this.ruleId = item.ruleId;
    this.rule = rule;
    this.description = description;
   }  
   
  public GuidanceCsvLine(String number,String lat,String lon,String ruleId,String rule,String description)
   {
    try {
      this.number = Integer.parseInt(number);
      this.latitude = Double.parseDouble(lat);
      this.longitude = Double.parseDouble(lon);
      this.ruleId = Integer.parseInt(ruleId);
      this.rule = rule;
      this.description = description;
     }
    catch(NumberFormatException e)
     {
      // On a parse error the remaining fields keep their defaults and rule stays null, so isValid
      // returns false.
      e.printStackTrace();
     } 
   }
   
  public boolean isValid()
   {
    return (rule != null) && (rule.length() > 0);
   }
   
  public boolean equalsPosition(GuidanceCsvLine other)
   { 
    return (latitude == other.latitude) && (longitude == other.longitude);
   } 
   
  public boolean equalsRule(GuidanceCsvLine other)
   { 
    return rule.equals(other.rule);
   } 
   
  public boolean equals(Object o)
   {
    // Only the position counts; the number, rule and description are ignored.
    GuidanceCsvLine other = (GuidanceCsvLine)o;
    return equalsPosition(other);
   } 
   
  public String toString()
   {
    // Longitude is printed before latitude.
    return number + " " + longitude + " " + latitude + " " + ruleId + " " + rule + " " + description;
   }
 }
