/*
 * Splits a large geometry into level-of-detail parts, where each level's pixels-per-unit value is
 * double the previous one. split first gives every point the coarsest level at which it is kept.
 * It then walks a quadtree over the shape's box, with createShape and createSubShape recursing one
 * level per quadrant and gathering points in per-level scratch lists. A quadrant with enough finer
 * points becomes a part at the next level, and otherwise its points fall back into the enclosing
 * node. Parts land in target by level, and the scratch state is reused across calls.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

public class ShapeSplitter
{
  public static final int MAX_LEVEL = 12;
  public static final double[] LEVEL_PPU = new double[MAX_LEVEL + 1];
  static
  { 
    LEVEL_PPU[0]=0.25;
    LEVEL_PPU[1]=0.5;
    LEVEL_PPU[2]=1.0;
    LEVEL_PPU[3]=2.0;
    LEVEL_PPU[4]=4.0;
    LEVEL_PPU[5]=8.0;
    LEVEL_PPU[6]=16.0;
    LEVEL_PPU[7]=32.0;
    LEVEL_PPU[8]=64.0;
    LEVEL_PPU[9]=128.0;
    LEVEL_PPU[10]=256.0;
    LEVEL_PPU[11]=512.0;
    LEVEL_PPU[12]=1024.0;
  };
  public static final int MIN_POINTS_PER_PART = 32;
  public static final int MIN_LEVEL_PIX_NUM   = 10;

  /**
   * For each point this holds the coarsest level where it is kept, or -1 for a point that is never
   * stored. The array only grows, so it may be longer than the shape.
   */
  byte[]                point_level           = null;
  /**
   * Both arrays are indexed by level. A subtree list holds every point of a quadrant's subtree,
   * and a node list holds the points for that node's own part. Recursion goes one level deeper per
   * call, so each level's list serves one active call at a time.
   */
  PointIndices[]        subtree_indices       = new PointIndices[LEVEL_PPU.length];
  PointIndices[]        node_indices          = new PointIndices[LEVEL_PPU.length];
  DoubleGeometryShape   tmp_shape             = new DoubleGeometryShape();
  DoubleGeometryShape   shape                 = null;
  ObjectBuffer[]        target                = null;
  BoundingBox           bb                    = new BoundingBox();
  byte                  min_level             = 0;
  byte                  max_level             = (byte)LEVEL_PPU.length;
  int                   parts_found           = 0;


  public boolean split( Shape split_shape, ObjectBuffer[] target )
  {
    parts_found = 0;
    for( int i=0; i<target.length; i++ )
      target[i].clear();
 
    //Get Geometry
    if( split_shape instanceof DoubleGeometryShape )
      shape = (DoubleGeometryShape)split_shape;
    else
    {
      split_shape.getGeometry( tmp_shape );
      tmp_shape.resetBoundingBox();
      shape = tmp_shape;
    }
    
    //only split shapes with at least two parts worth of points
    if( shape.size >= (MIN_POINTS_PER_PART<<1) )
    {
      //Initialize
      this.target = target;
    	double[] x     = shape.x;
    	double[] y     = shape.y;
    	byte[]   types = shape.types;
    	int      size  = shape.size;
      if( (point_level == null) || (size > point_level.length) )
        point_level = new byte[size];
   
    	//Get Minimum Level according to Bounding Box
      shape.getBoundingBox( bb );
      // The minimum level is the first whose scale gives the box's larger side at least
      // MIN_LEVEL_PIX_NUM pixels, capped at the finest level. For example, a side of 1 unit needs
      // 10 ppu and gets level 6 (16 ppu), while a side of 100 needs 0.1 and gets level 0.
      double bb_size = (bb.dx>bb.dy) ? bb.dx : bb.dy;
    	double min_ppu = MIN_LEVEL_PIX_NUM  / bb_size;
      min_level = 0;
      while( (min_level < LEVEL_PPU.length-1) && (LEVEL_PPU[min_level] < min_ppu) )
        min_level++;
    	
    	//Assign Minimum Levels and fix returns (type 5 is a close segment)
      for( int i=0; i<size; i++ )
      {
        // Non-coordinate points start at the finest level. A coordinate that is last, or followed
        // by a different type, is pinned to min_level so it appears at every level. Other
        // coordinates start at the finest level, or at -1 when they repeat the previous point's
        // position.
        if( types[i] != DoubleGeometry.TYPE_COORD )
          point_level[i] = (byte)(LEVEL_PPU.length-1);
        else
          if( (i+1 == size) || (types[i+1] != DoubleGeometry.TYPE_COORD) )
            point_level[i] = min_level;
          else
          {
            //Close should be at same position. if not make return point with Level LEVEL_PPU.length-1
            if( (x[i] != x[i-1]) || (y[i] != y[i-1]) )
              point_level[i] = (byte)(LEVEL_PPU.length-1);
            //CLOSE Point will get -1 (Skip)
            else
              point_level[i] = -1;
          }
      }

      //Get Points for Next Levels
      double last_x = 0;
      double last_y = 0;
      // Going from coarse to fine, a point still above level l is lowered to l when it is more
      // than 1/ppu away on x or y from the last point kept at l or coarser. For example, at level
      // 0 (0.25 ppu) a point must move more than 4 units.
      for( byte l=min_level; l<LEVEL_PPU.length-1; l++ )
      {
        //minimum distance for inserting points for the current level
        double min_dist = 1.0 / LEVEL_PPU[l];
        //track if last point was skipped
        boolean prev_skipped = false;
        //iterate over all points
        for( int i=0; i<size; i++ )
        {
          //point is visible at the next level
          if( point_level[i] > l )
          {
            //calculate the distance
            double cur_x = x[i];
            double cur_y = y[i];
            double dx = last_x > cur_x ? last_x - cur_x : cur_x - last_x;
            double dy = last_y > cur_y ? last_y - cur_y : cur_y - last_y;

            //distance is big enough
            if( (dx > min_dist) || (dy > min_dist) )
            {
              //last point was skipped. reinsert it at the current level
              if( prev_skipped )
              {
                int pre_index = i-1;
                double pre_x = x[pre_index];
                double pre_y = y[pre_index];
                dx = pre_x > cur_x ? pre_x - cur_x : cur_x - pre_x;
                dy = pre_y > cur_y ? pre_y - cur_y : cur_y - pre_y;
                if( (dx > min_dist) || (dy > min_dist) )
                {
                  point_level[pre_index] = l;
                }
              }
              //reset position
              point_level[i] = l;
              last_x = cur_x;
              last_y = cur_y;
              //reset skipped variable
              prev_skipped = false;
            }
            else //cur point is skipped
              prev_skipped = true;
          }
          //point already belongs to this or a coarser level, so we reset the position.
          else if( point_level[i] >= 0 ) 
          {
            last_x = x[i];
            last_y = y[i];
            prev_skipped = false;
          }
        }
      }
      
      //Start to calculate Shape Parts
      //Add all with min_level to the subtree.
      PointIndices indices = getSubtreeIndices( min_level );
      indices.clear();
      double min_x = Double.MAX_VALUE;
      double min_y = Double.MAX_VALUE;
      double max_x = -Double.MAX_VALUE;
      double max_y = -Double.MAX_VALUE;
      for( int i=0; i<size; i++ )
        if( point_level[i] >= min_level )
        {
          double cx = shape.x[i];
          double cy = shape.y[i];
          indices.addIndex( i );
          if( cx < min_x )
            min_x = cx;
          if( cy < min_y )
            min_y = cy;
          if( cx > max_x )
            max_x = cx;
          if( cy > max_y )
            max_y = cy;
        }
      createShape( min_level, min_x, min_y, max_x, max_y );
      
      // The root level always yields one part, so true means at least one finer quadrant also
      // became a part.
      return parts_found > 1;
    }
    else
      return false;
  }
  
  
  PointIndices getSubtreeIndices( int level )
  {
    PointIndices indices = subtree_indices[level];
    if( indices == null )
    {
      indices = new PointIndices();
      subtree_indices[level] = indices;
    }
    return indices;
  }
  
  
  PointIndices getNodeIndices( int level )
  {
    PointIndices indices = node_indices[level];
    if( indices == null )
    {
      indices = new PointIndices();
      node_indices[level] = indices;
    }
    return indices;
  }
  
  
  /**
   * Gathers this node's own points, those whose level equals level, then recurses into the four
   * quadrants of the given box. The quadrants may add absorbed finer points to this node's list.
   * The node then becomes a part if it has at least MIN_POINTS_PER_PART points or is the root;
   * otherwise its points merge into the parent level's node list.
   */
  protected void createShape( int level, double bb_min_x, double bb_min_y, double bb_max_x, double bb_max_y )
  {
    PointIndices subtree_indices = getSubtreeIndices( level );
    
    double min_x = Double.MAX_VALUE, min_y = Double.MAX_VALUE, max_x = -Double.MAX_VALUE, max_y = -Double.MAX_VALUE;
    PointIndices node_indices = getNodeIndices( level ); node_indices.clear();
    for( int i=0; i<subtree_indices.size; i++ )
    {
      int    index = subtree_indices.indices[i];
      double cx      = shape.x[index];
      double cy      = shape.y[index];
      
      if( cx < min_x )
        min_x = cx;
      if( cy < min_y )
        min_y = cy;
      if( cx > max_x )
        max_x = cx;
      if( cy > max_y )
        max_y = cy;
      
      if( point_level[index] == level )
        node_indices.addIndex( index );
    }
    
    // The finest level is not subdivided further.
    if( level < LEVEL_PPU.length-1 )
    {
      double bb_mid_x = (bb_min_x + bb_max_x) / 2;
      double bb_mid_y = (bb_min_y + bb_max_y) / 2;
      createSubShape( level, bb_min_x, bb_min_y, bb_mid_x, bb_mid_y );
      createSubShape( level, bb_mid_x, bb_min_y, bb_max_x, bb_mid_y );
      createSubShape( level, bb_min_x, bb_mid_y, bb_mid_x, bb_max_y );
      createSubShape( level, bb_mid_x, bb_mid_y, bb_max_x, bb_max_y );
    }
    
    if( (node_indices.size >= MIN_POINTS_PER_PART) || (level <= min_level) )
    {
      ShapePart part = new ShapePart();
      part.setSize( node_indices.size );
      for( int i=0; i<node_indices.size; i++ )
      {
        int index  = node_indices.indices[i];
        part.x[i]     = shape.x[index];
        part.y[i]     = shape.y[index];
        part.types[i] = shape.types[index];
        // ids keep each point's index in the unsplit shape, which writeShapePart stores as deltas.
        part.ids[i]   = index;
      }
      // The box spans the whole subtree, not only the part's own points, so it also covers the
      // finer parts beneath it.
      part.setBoundingBox( min_x, min_y, (max_x-min_x), (max_y-min_y) );
      part.level = level;
      part.ppu   = LEVEL_PPU[level];
      target[level].addObject( part );
      parts_found++;
    }
    else
    {
      PointIndices parent_node_indices = getNodeIndices( level-1 );
      parent_node_indices.merge( node_indices );
    }
  }

  
  /**
   * Selects the subtree points inside the quadrant, edges included, whose level is finer than
   * level. If fewer than MIN_POINTS_PER_PART are found, they are absorbed into this level's node
   * list. Otherwise they become the subtree of a recursive createShape one level down.
   */
  protected void createSubShape( int level, double bb_min_x, double bb_min_y, double bb_max_x, double bb_max_y )
  {
    PointIndices cur_indices = getSubtreeIndices( level );
    // The next level's subtree list is cleared and refilled for each quadrant. The recursive call
    // finishes before the next quadrant reuses the list.
    PointIndices next_indices = getSubtreeIndices( level+1 ); next_indices.clear();
    for( int i=0; i<cur_indices.size; i++ )
    {
      int    index = cur_indices.indices[i];
      double cx     = shape.x[index];
      double cy     = shape.y[index];
      byte   cl     = point_level[index];
      
      if( (bb_min_x <= cx) && (cx <= bb_max_x) && (bb_min_y <= cy) && (cy <= bb_max_y) && (cl > level) )
        next_indices.addIndex( index );
    }
    
    if( next_indices.size < MIN_POINTS_PER_PART )
    {
      PointIndices node_indices = getNodeIndices( level );
      node_indices.merge( next_indices );
    }
    else
      createShape( level+1, bb_min_x, bb_min_y, bb_max_x, bb_max_y );
  }
}
