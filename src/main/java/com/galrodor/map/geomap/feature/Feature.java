/*
 * Represents one map feature: a source, id, type, shape and property set, plus per-segment
 * properties and a bit mask of state flags. A new Feature starts with the shared EmptyShape and
 * EmptyPropertySet instances and NO_ID. The flags record whether the feature may be edited, which
 * parts changed and whether a level is stored; the level itself lives in the property set under
 * the key level, and setLevel and getLevel keep the flag and the property in step.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.holder.IntHolder;

public class Feature
  {
  public final static long NO_ID=-1L;
  public final static int FLAG_CHANGEABLE=1<<0;
  public final static int FLAG_PROPERTIES_CHANGED=1<<1;
  public final static int FLAG_SHAPE_CHANGED=1<<2;
  public final static int FLAG_HAS_LEVEL=1<<3;
  
  public final static String PROPERTY_KEY_LEVEL="level";
  
  public String source=null;
  public long id=NO_ID;
  public String type=null;
  public Shape shape=null;
  public PropertySet properties=null;
  public PropertySet[] segmentProperties=null;
  public int flags=0;

  public Feature()
    {
    shape=EmptyShape.INSTANCE;
    properties=EmptyPropertySet.INSTANCE;
    id=NO_ID;
    }

  public String toString()
    {
    String result="";
    result+="id: "+id+"\n";
    result+="type: "+type+"\n";
    result+="flags: 0x"+Integer.toHexString(flags)+"\n";
    result+="properties: "+properties+"\n";
    result+="geometry: "+shape+"\n";
    return(result);
    }
    
  /**
   * ORs the bits in rather than replacing the mask: flags 0x1 followed by setFlags(0x8) gives 0x9.
   */
  public void setFlags(int flags)
    {
    this.flags|=flags;
    }

  public void removeFlags(int flags)
    {
    this.flags&=~flags;
    }

  public boolean isChangeable()
    {
    // Both conditions must hold: FLAG_CHANGEABLE with any other shape type still yields false.
    return((flags&FLAG_CHANGEABLE)!=0 && shape instanceof DoubleRefGeometryShape);
    }

  public boolean changed()
    {
    return((flags&(FLAG_PROPERTIES_CHANGED|FLAG_SHAPE_CHANGED))!=0);
    }
    
  public int getLevel()
    {
    int level;
    // Without FLAG_HAS_LEVEL any stored property is ignored; otherwise the property must be an
    // IntHolder, or the cast throws ClassCastException.
    if((flags&FLAG_HAS_LEVEL)==0) level=0;
    else
      {
      if(properties==null) level=0;
      else
        {
        Object level_obj=properties.getProperty(PROPERTY_KEY_LEVEL);
        if(level_obj==null) level=0;
        else level=((IntHolder)level_obj).value;
        }
      }
    return(level);
    }
    
  public void setLevel(int level)
    {
    // Level 0 is stored as no level: the flag and the property are removed, and getLevel reports 0
    // in either case.
    if(level==0)
      {
      removeFlags(FLAG_HAS_LEVEL);
      if(properties!=null) properties.removeProperty(PROPERTY_KEY_LEVEL);
      }
    else
      {
      setFlags(FLAG_HAS_LEVEL);
      // A null or shared EmptyPropertySet is swapped for a new ArrayPropertySet before storing, so
      // the level is never written into the instance that new Features share; setLevel(3) on a new
      // Feature leaves flags 0x8 and getLevel returning 3.
      if((properties==null) || (properties instanceof EmptyPropertySet)) properties=new ArrayPropertySet();
      IntHolder i_holder=new IntHolder();
      i_holder.value=level;
      properties.setProperty(PROPERTY_KEY_LEVEL,i_holder);
      }
    }
  }
