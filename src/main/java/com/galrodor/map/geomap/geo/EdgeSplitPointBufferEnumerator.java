/*
 * Splits the coordinate run of a DoublePointBuffer into pieces, returning one piece per
 * nextPointBuffer call. A piece ends where consecutive edge normals turn by 90° or more. Each
 * piece is written into the caller's buffer as point, normal, point, normal, …, point. The corner
 * vertex is shared by both pieces, because cur_index is not advanced on a split.
 */
package com.galrodor.map.geomap.geo;

public class EdgeSplitPointBufferEnumerator implements PointBufferEnumeration
{
  double[]     x;
  double[]     y;
  int          cur_index;
  int          end_index;
  /**
   * Scratch normal reused for every edge.
   */
  DoublePoint  normale    = new DoublePoint();
    
    
  public EdgeSplitPointBufferEnumerator(DoublePointBuffer buffer)
  // --------------------------------------------------------------------  
  {
    x         = buffer.x;
    y         = buffer.y;
    cur_index = 0;
    // end_index is exclusive.
    end_index = buffer.size;
  }
  
  
  public EdgeSplitPointBufferEnumerator(DoublePointBuffer buffer, int start_index, int end_index)
  // --------------------------------------------------------------------  
  {
    x         = buffer.x;
    y         = buffer.y;
    cur_index = start_index;
    this.end_index = end_index;
  }
  
  
  public boolean nextPointBuffer(DoublePointBuffer buffer)
  // -----------------------------------------------------------------  
  {
    // At least two remaining points are needed to form an edge.
    if (cur_index < end_index-1)
    {
      buffer.setSize(0);
      
      double cur_x      = x[cur_index];
      double cur_y      = y[cur_index];
      buffer.addPoint(cur_x, cur_y);
      int    point_num  = 1;
      
      while (cur_index < end_index-1)
      {
        double cur_p_x = x[cur_index];
        double cur_p_y = y[cur_index];
        double next_p_x = x[cur_index+1];
        double next_p_y = y[cur_index+1];
        GeometryUtils.getNormale(cur_p_x, cur_p_y, next_p_x, next_p_y, normale);
        
        // Edges whose normal is NaN add nothing, so a piece may hold only its start point.
        if (Double.isNaN(normale.x) || Double.isNaN(normale.y))
        {
          // skip the point because its normal cannot be found
          ++cur_index;
        }
        else
        {
          if (point_num>=3) // a normal has been stored before, compare with it
          {
            // The previous normal sits two entries before the end, given the interleaved layout.
            double last_normale_x = buffer.x[point_num-2];
            double last_normale_y = buffer.y[point_num-2];
            // squared distance of the normals >= 2 -> angle is >= 90 deg
          
            if ((normale.x-last_normale_x)*(normale.x-last_normale_x)+(normale.y-last_normale_y)*(normale.y-last_normale_y) >= 2.0D)
            {
              // Returning without advancing makes this vertex the first point of the next piece.
              return true;
            }           
          }
          buffer.addPoint(normale.x, normale.y);
          buffer.addPoint(next_p_x, next_p_y);
                    
          point_num = point_num + 2;
          ++cur_index;
        }
      }
      
      return true;
    }
    return false;  
  }   
}
