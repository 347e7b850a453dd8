/*
 * Turns one SDF node into a Feature. The id and type come from reserved keys, and the geometry
 * from the first of the point, polyline or polygon keys that is present. Every other key is copied
 * as a string property. Coordinate text is split into number tokens on blanks, commas, newlines,
 * tabs and parentheses, and a parse failure is reported through the node together with the
 * offending text.
 */
package com.galrodor.map.geomap.feature.sdf;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.shape.DoublePointBufferShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class SDFFeatureFactory
{
  private static final String POINT_DELIMITERS   = " ,\n\t()";
  
  /**
   * Keys listed here are read by create or parseShape, or simply excluded, and are never copied
   * into the property set.
   */
  static final boolean isReserved (String value)
  {
    return  value.equals("point")     ||
            value.equals("polygon")   ||
            value.equals("polyline")  ||
            value.equals("composite") ||
            value.equals("id")        ||    
            value.equals("type");
  }
  
  public static final Feature create (SDFNode props, StreamLocator locator)
    throws Exception
  {
    Feature result = new Feature ();
    
    // A missing id gives -1.
    result.id = props.getLong("id", -1);
            
    result.type = props.getString("type");
    
    result.properties = new ArrayPropertySet();

    result.shape = parseShape(props);
    
    Enumeration keys = props.getKeys();
    
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      
      if (!isReserved(key))
      {
        result.properties.setProperty(key, props.getString(key));
      }
    }

    return result;
  }
  
  /**
   * Reads the first two tokens as x and y and ignores any further ones; e.g. "(1.5, 2)" gives x
   * 1.5 and y 2. Fewer than two tokens throws NoSuchElementException, and a non-number throws
   * NumberFormatException.
   */
  static final void parsePoint (String value, DoublePoint result)
    throws Exception
  {
    StringTokenizer tokenizer = new StringTokenizer(value, POINT_DELIMITERS);
    
    Double dx = new Double (tokenizer.nextToken());
    Double dy = new Double (tokenizer.nextToken());
    
    result.x = dx;
    result.y = dy;
  }

  /**
   * Reads tokens in x,y pairs until none remain; e.g. "(0,0) (4,0) (4,3)" adds three points, while
   * an odd token count fails on the missing y. The target is cleared first, so earlier contents
   * never mix in.
   */
  static final void parsePointSequence (String value, DoublePointBuffer target)
    throws Exception
  {
    target.clear();
    
    StringTokenizer tokenizer = new StringTokenizer(value, POINT_DELIMITERS);
    
    while (tokenizer.hasMoreTokens())
    {
      Double x = new Double (tokenizer.nextToken());
      Double y = new Double (tokenizer.nextToken());
      
      target.addPoint(x, y);
    }

    target.trim();
  }
  
  static final Shape parseShape (SDFNode node)
    throws Exception
  {
    Shape result = null;
    // The keys are tried in the order point, polyline, polygon, so a node with several of them
    // only gets the first one found.
    String geo_str = node.getString("point", null);

    if (geo_str != null)
    {
      DoublePointShape pt_result = new DoublePointShape ();
      
      try
      {
        parsePoint(geo_str, pt_result);
      }
      catch (Exception e)
      {
        node.throwException("Could not parse point from '" + geo_str + "'");
      }
    
      result = pt_result;
    }
    else
    {
      geo_str = node.getString("polyline", null);

      if (geo_str != null)
      {
        // Polylines and polygons share the same point parsing; only the geometry type passed to
        // the shape differs.
        DoublePointBufferShape pl_result = new DoublePointBufferShape (DoubleGeometry.TYPE_LINE);
        
        try
        {
          parsePointSequence(geo_str, pl_result);
        }
        catch (Exception e)
        {
          node.throwException("Could not parse polyline from '" + geo_str + "'");
        }
      
        result = pl_result;
      }
      else
      {
        geo_str = node.getString("polygon", null);
        
        if (geo_str != null)
        {
          DoublePointBufferShape pg_result = new DoublePointBufferShape (DoubleGeometry.TYPE_AREA);
          try
          {
            parsePointSequence(geo_str, pg_result);
          }
          catch (Exception e)
          {
            node.throwException("Could not parse polygon from '" + geo_str + "'");
          }
          
          result = pg_result;
        }
        else
          node.throwException("property point, polygon, or polyline must be specified");
      }
    }
    
    return result;
  }

}
