/*
 * Holds three margins that LabelMatcher.matchLabel adds around placed labels, chosen by whether
 * they share this tag and the same text.
 */
package com.galrodor.map.geomap.layout.labeling;

public class LabelTag
 {
  protected double same_tag_same_label_distance = 0;
  protected double same_tag_distance = 0;
  protected double other_distance = 0;

  public void init(double same_tag_same_label_distance, double same_tag_distance, double other_distance)
   {
    this.same_tag_same_label_distance = same_tag_same_label_distance;
    this.same_tag_distance = same_tag_distance;
    this.other_distance = other_distance;
   }
 }
