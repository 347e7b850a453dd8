/*
 * Turns each feature passed to addFeature into name-index entries appended to the shared
 * indexEntries buffer. The builder derives the feature's names from the template's name parts and,
 * when discriminator indices are given, its discriminator values. Each name yields one IndexEntry
 * holding raw and normalized names and the feature id.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.util.Hashtable;

class NameIndexFeatureCollection
  extends FeatureCollection
{
  int fc = 0;
  SMDNameIndexBuilder builder;
  IndexTemplate indexTemplate;
  Hashtable discrFeatureIndices;
  ObjectBuffer indexEntries;
  final NamePatternPart[] namePatterns;
  
  public NameIndexFeatureCollection(SMDNameIndexBuilder builder, IndexTemplate indexTemplate,
                                    Hashtable discrFeatureIndices, ObjectBuffer indexEntries)
  {
    super(null);
    this.builder = builder;
    this.indexTemplate = indexTemplate;
    this.discrFeatureIndices = discrFeatureIndices;
    this.indexEntries = indexEntries;
    namePatterns = indexTemplate.namePattern.parts;
  }
  
  public void addFeature(Feature feature)
  {
    fc++;
    // fc counts every feature, including those without names, and progress is printed every 1000.
    if(fc % 1000 == 0)
      System.out.println("handled " + fc + " features");
    
    String[] names = builder.getNames(namePatterns, feature);
    // A feature with no names adds no entries.
    if(names != null) {
      String discrSuffix = null;
      if(discrFeatureIndices != null) {
        String[] discrs = builder.getDiscriminateValues(feature, discrFeatureIndices, indexTemplate.discriminatePattern);
        if(discrs.length > 0) {
          // Discriminators "X" and "Y" give the separator followed by "X, Y". All of the feature's
          // names share this suffix, which the enumeration's splitExtension splits off again.
          discrSuffix = SMDNameIndex.NAME_SEPARATOR + discrs[0];
          for(int i = 1; i < discrs.length; i++)
            discrSuffix += ", " + discrs[i];
        }
      }
      for(int i = 0; i < names.length; i++) {
        IndexEntry entry = new IndexEntry();
        entry.base_name = names[i];
        if(discrSuffix != null)
          entry.full_name = entry.base_name + discrSuffix;
        else
          entry.full_name = entry.base_name;
        entry.norm_base_name = SMDNameIndex.normalize(entry.base_name);
        entry.norm_full_name = SMDNameIndex.normalize(entry.full_name);
        entry.id = (int)feature.id;
        indexEntries.addObject(entry);
      }
    }
  }
}
