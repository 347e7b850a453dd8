/*
 * Stores a geometry as a list of points, each with a byte type code in the parallel types array. A
 * primitive (point, line, area or area part) begins at an entry whose type is one of the four
 * starting codes. Each later TYPE_COORD entry is the end of a curve section, and TYPE_REF_COORD
 * entries before it are control points. The new* and add*Curve methods append in that order. Every
 * capacity change goes through the overridden setCapacity, so types always grows and shrinks with
 * points.
 */
package com.galrodor.map.geomap.geo;

public class DoubleRefGeometry extends DoubleRefPointBuffer
{
  /**
   * TYPE_NONE is only ever returned by getType; the construction methods store only codes 1 to 6.
   */
  public  static final byte TYPE_NONE           = -1;
  public  static final byte TYPE_POINT          = 1;
  public  static final byte TYPE_LINE           = 2;
  public  static final byte TYPE_AREA           = 3;
  public  static final byte TYPE_AREA_PART      = 4;
  public  static final byte TYPE_COORD          = 5; // end point of a curve section
  public  static final byte TYPE_REF_COORD      = 6; // control point of a curve section
  
  /**
   * Indexed directly by a stored type code, so every stored code must lie in 0..6. It is true for
   * the four codes that open a primitive and false for the two curve-coordinate codes.
   */
  public  static final boolean[] IS_PRIMITIVE_BEGIN = new boolean[TYPE_REF_COORD+1];
  static
  {
    IS_PRIMITIVE_BEGIN[TYPE_POINT]     = true;
    IS_PRIMITIVE_BEGIN[TYPE_LINE]      = true;
    IS_PRIMITIVE_BEGIN[TYPE_AREA]      = true;
    IS_PRIMITIVE_BEGIN[TYPE_AREA_PART] = true;
  } 
  
  /**
   * Holds one code per entry of points at the same index; setCapacity keeps its length equal to
   * points.length.
   */
  public byte[] types = null;
  /**
   * Just above π/2 (1.5707963), so an exact quarter arc still fits in one cubic section.
   */
  final static double ANGLE_LIMIT = 1.5711104860602556;  // maximum angle spanned by one spline section of an elliptic curve
  /**
   * A squared half-chord below this counts as coinciding start and end points.
   */
  protected static final double EPS = 1.0E-20D;

  /**
   * Scans forward from argIndex, including argIndex itself. Returns the first index whose type
   * opens a primitive, or size if there is none. Calling it with i+1 after a primitive start
   * therefore gives the end of that primitive.
   */
  public final int nextPrimitive(int argIndex)
  // ---------------------------------------------------------------------------------- 
  {
    int result;

    for (result=argIndex; result<size; result++)
    {
      if (IS_PRIMITIVE_BEGIN[types[result]])
        break;
    }

    return(result);
  }


  /**
   * Returns the first index at or after argIndex whose code equals argType, or size if none
   * matches.
   */
  public final int nextIndex(int argIndex, int argType)
  // ---------------------------------------------------------------------------------- 
  {
    int result;

    for (result=argIndex; result<size; result++)
    {
      if (types[result] == argType)
        break;
    }

    return(result);
  }

  
  public final int getType()
  // ---------------------------------------------------------------------------------- 
  // returns the common type of this geometry (area parts count as areas)
  // or TYPE_NONE if there exist different types or no common type can be found
  {
    int type   = TYPE_NONE;
    int i_type = TYPE_NONE;

    for(int i=0; i<size; i++)
    {
               i_type = types[i];

               // ignore reference type
               if (i_type == TYPE_COORD)
                 continue;
               if (i_type == TYPE_REF_COORD)
                 continue;
               if (i_type == TYPE_AREA_PART)
                 i_type = TYPE_AREA;      

          // The first kept code is adopted and every later one must match it. LINE, COORD, LINE
          // gives LINE; AREA, AREA_PART gives AREA; POINT, LINE returns TYPE_NONE at once. An
          // empty list, or one holding only curve coordinates, also gives TYPE_NONE.
          if (type == TYPE_NONE)
            type = i_type;
          else  
            if (i_type != type)    // was set before
            {
              type = TYPE_NONE; 
              return(type);
            } 
    }

    
    return(type);
  }
    
  // ---------------------------------------------------------------------------------- 
  //   B e g i n   o f   m e t h o d s   t o   c o n t s t r u c t   a   G e o m e t r y 
  // ---------------------------------------------------------------------------------- 
  
  public void newPoint(double ax, double ay)
  {
    // new* methods open a primitive. The add*Curve methods then continue it from the last stored
    // point.
    addPoint(TYPE_POINT, ax, ay);
  }
  
  
  public void newPoint(DoublePoint p)
  {
    addPoint(TYPE_POINT, p);
  }

    
  public void newLine(double ax, double ay)
  {
    addPoint(TYPE_LINE, ax, ay);
  }
  
  
  public void newLine(DoublePoint p)
  {
    addPoint(TYPE_LINE, p);
  }
  
  
  public void newArea(double ax, double ay)
  {
    addPoint(TYPE_AREA, ax, ay);
  }
  
  
  public void newArea(DoublePoint p)
  {
    addPoint(TYPE_AREA, p);
  }
  
  
  public void newAreaPart(double ax, double ay)
  {
    addPoint(TYPE_AREA_PART, ax, ay);
  }
  
  
  public void newAreaPart(DoublePoint p)
  {
    addPoint(TYPE_AREA_PART, p);
  }
  
  
  public void addLinearCurve(double ax, double ay)
  {
    addPoint(TYPE_COORD, ax, ay);
  }

  
  public void addLinearCurve(DoublePoint p)
  {
    addPoint(TYPE_COORD, p);
  }

  
  public void   addQuadraticCurve(double r1x, double r1y, double ax, double ay)
  {
    // Control points are stored before the end point, so every curve section finishes with a
    // TYPE_COORD entry.
    addPoint(TYPE_REF_COORD, r1x, r1y); 
    addPoint(TYPE_COORD, ax, ay);
  }

  
  public void   addQuadraticCurve(DoublePoint r1, DoublePoint p)
  {
    addPoint(TYPE_REF_COORD, r1); 
    addPoint(TYPE_COORD, p);
  }

  
  public void   addCubicCurve(double r1x, double r1y, double r2x, double r2y, double ax, double ay)
  {
    addPoint(TYPE_REF_COORD, r1x, r1y); 
    addPoint(TYPE_REF_COORD, r2x, r2y); 
    addPoint(TYPE_COORD, ax, ay);
  }

  
  public void   addCubicCurve(DoublePoint r1, DoublePoint r2, DoublePoint p)
  {
    addPoint(TYPE_REF_COORD, r1); 
    addPoint(TYPE_REF_COORD, r2); 
    addPoint(TYPE_COORD, p);
  }
  
  
  /**
   * Approximates an elliptic arc from the last stored point to (tx, ty) with cubic sections. The
   * ellipse is mapped to a unit circle, and the arc is split into pieces no wider than
   * ANGLE_LIMIT. Each piece becomes a cubic whose points are mapped back.
   */
  public void   addEllipticCurve(double rad_x, double rad_y, double rot, boolean clockwise, boolean short_way, double tx, double ty)
  {
    AffineMatrix m = new AffineMatrix();
    m.scale(1.0D / rad_x, 1.0D / rad_y);
    m.rotate(-rot);
    // Needs at least one stored point, because the arc starts at points[size-1]; on an empty
    // geometry this index is -1.
    double n_sx = points[size-1].x * m.xx + points[size-1].y * m.xy + m.tx;
    double n_sy = points[size-1].x * m.yx + points[size-1].y * m.yy + m.ty;
    double n_tx = m.xx * tx + m.xy * ty + m.tx;
    double n_ty = m.yx * tx + m.yy * ty + m.ty;

    double dx   = (n_tx-n_sx)/2.0D;
    double dy   = (n_ty-n_sy)/2.0D;
    double q2   = (dx*dx+dy*dy);
    // A half-chord longer than 1 cannot lie on the unit circle, so clamping to 1 puts the centre
    // at the chord midpoint.
    if (q2 > 1.0D)
      q2 = 1.0D;
    
    if (q2 < EPS)
      return; // no way to make a curve out of these points
      
    // This gives the centre's distance from the midpoint relative to the half-chord length h.
    // Example: with h²=0.5 it is 1, so the offset (-dy, dx) has length √0.5 and the start is
    // √(0.5+0.5)=1 from the centre.
    q2 = Math.sqrt((1.0D-q2)/q2);
    if (!short_way)
      q2 = -q2;  // to change the direction of the center
    
    // center of the circle in the normalized space
    double c_x  = n_sx + dx - q2 * dy;
    double c_y  = n_sy + dy + q2 * dx;
    // Start and end become relative to the centre, so cos/sin of the loop's angles are unit-circle
    // points around the same origin.
    n_sx -= c_x;
    n_sy -= c_y;
    n_tx -= c_x;
    n_ty -= c_y;
    // Combines normalization and centring; its inverse, taken below, maps unit-circle points back
    // onto the ellipse.
    AffineMatrix m1 = new AffineMatrix();
    m1.translate(-c_x, -c_y);
    m1.multiply(m);
      
    double start = GeometryUtils.getRadAngle(n_sx, n_sy);
    double end   = GeometryUtils.getRadAngle(n_tx, n_ty);
    double xtent = end - start; 
    // Forces the extent to be positive when clockwise and negative otherwise, using a full turn to
    // cross the angle wrap.
    if (clockwise && xtent < 0.0D)
      xtent += 2.0D*Math.PI;
    if (!clockwise && xtent > 0.0D)
      xtent -= 2.0D*Math.PI;
    
    // Example: an extent of π gives 3.14159/1.57111 ≈ 1.9996, cast to 1, plus 1, so 2 sections of
    // π/2 each.
    int seg_count = (int) (Math.abs(xtent)/ANGLE_LIMIT);
    ++seg_count;
    double seg_angle = xtent / seg_count;
    q2 = 1.0D + Math.cos(seg_angle);
    // This is the control-arm length for one section; for π/2 it gives 4/3·(√2−1) ≈ 0.5523.
    // Dividing by the sine makes c negative for negative angles, which flips the arm direction.
    double c = 4.0D / 3.0D * (Math.sqrt(2.0D * q2) - q2);  
    c = c / Math.sin(seg_angle);
    m1 = m1.invert();
    
    // transform curve to the ellipse and save it
    double lx   = n_sx;
    double ly   = n_sy;
    double nx, ny, x1, y1, x2, y2;
    for(int i=1; i<=seg_count; i++)
    {
      // Inner section ends come from the angle. The last section uses the exact target so that
      // rounding does not accumulate.
      if (i < seg_count)
      {
        nx = Math.cos(i * seg_angle + start);
        ny = Math.sin(i * seg_angle + start);
      }
      else
      {
        nx = n_tx;
        ny = n_ty;
      }
      // control points of the spline section
      x1 = lx - c * ly;
      y1 = ly + c * lx;
      x2 = nx + c * ny;
      y2 = ny - c * nx;
      if (i < seg_count)
      {
        addCubicCurve(m1.xx * x1 + m1.xy * y1 + m1.tx, m1.yx * x1 + m1.yy * y1 + m1.ty,
                      m1.xx * x2 + m1.xy * y2 + m1.tx, m1.yx * x2 + m1.yy * y2 + m1.ty,
                      m1.xx * nx + m1.xy * ny + m1.tx, m1.yx * nx + m1.yy * ny + m1.ty);
      }
      else
      {
        // better take tx and ty as given
        addCubicCurve(m1.xx * x1 + m1.xy * y1 + m1.tx, m1.yx * x1 + m1.yy * y1 + m1.ty,
                      m1.xx * x2 + m1.xy * y2 + m1.tx, m1.yx * x2 + m1.yy * y2 + m1.ty,
                      tx, ty);
      }
      // The end of this section is the start of the next one.
      lx = nx;           // remember actual  
      ly = ny;           // point
    }
  }

  
  // ---------------------------------------------------------------------------------- 
  //  e n d   o f   m e t h o d s   t o   c o n s t r u c t   a   G e o m e t r y 
  // ---------------------------------------------------------------------------------- 


  public final int addPoint(byte argType, double ax, double ay)
  {
    return(addPoint(argType, createPoint(ax, ay)));
  }


  public int addPoint(byte argType, DoublePoint p)
  {
    // ensureCapacity calls the overridden setCapacity, so types is enlarged together with points.
    if (points == null || size >= points.length)
      ensureCapacity(size+1);
   
    points[size] = p;
    types [size] = argType;
    
    // Returns the index of the new entry.
    return(size++);
  }
  
  
  public int insertPoint(int argIndex, byte argType, double ax, double ay)
  {
    return(insertPoint(argIndex, argType, createPoint(ax, ay)));
  }


  public int insertPoint(int argIndex, byte argType, DoublePoint p)
  {
    if (points == null || size >= points.length)
      ensureCapacity(size+1);
   
    // Shifts points and types by one from argIndex upward; argIndex must be at most size.
    if (argIndex < size)
    {
      System.arraycopy(points, argIndex, points, argIndex+1, size-argIndex);
      System.arraycopy(types , argIndex, types , argIndex+1, size-argIndex);
    }  
    
    points[argIndex] = p;
    types [argIndex] = argType;
    
    // Returns the former size, which is the new last index, not argIndex.
    return(size++);
  }
  
  
  public void remove(int argIndex, int argCount)
  // ----------------------------------------------------------------------------------- 
  {
    // Example: with size 5, remove(1,2) moves entries 3 and 4 down to 1 and 2, and size becomes 3.
    // A range reaching the end just truncates; a count below 1 or an index at or past size does
    // nothing.
    if (argCount >= 1 && argIndex < size)
    {
      int end_index = argIndex + argCount;
      if (argIndex + argCount >= size)
        size = argIndex;
      else
      {
        System.arraycopy(types , end_index, types , argIndex, size-end_index);
        System.arraycopy(points, end_index, points, argIndex, size-end_index);
      
        size -= argCount;  
      }  
    }
  }
  
  
  public void setCapacity(int argCapacity)
  {
    // The superclass step may reduce size to argCapacity first, so copying size entries always
    // fits the new array.
    super.setCapacity(argCapacity);
   
    if (types == null || argCapacity != types.length)
    {
      byte[] new_types  = new byte       [argCapacity];
     
      if (types != null) 
        if (size > 0) 
         System.arraycopy(types , 0, new_types , 0, size);
     
      types  = new_types;
    }
  } 
  
  
  public void convertToLine()
  // ----------------------------------------------------------------------------------- 
  {
    for (int i=0; i<size; i++)
    {
      // Area starts become line starts; curve coordinates keep their codes.
      if (types[i] == TYPE_AREA || types[i] == TYPE_AREA_PART)
        types[i] = TYPE_LINE;
    }
  }  
  
  
  public void convertToArea()
  // ----------------------------------------------------------------------------------- 
  {
    for (int i=0; i<size; i++)
    {
      // Each line start becomes its own area start; area parts are not created.
      if (types[i] == TYPE_LINE)
        types[i] = TYPE_AREA;
    }
  }
  
  
  public void copyFrom(DoubleRefPointBuffer argGeo, boolean argDeepCopy)
  // ----------------------------------------------------------------------------------- 
  {
   super.copyFrom(argGeo, argDeepCopy);
    
   if (argGeo instanceof DoubleRefGeometry)
   {
     DoubleRefGeometry  src = (DoubleRefGeometry) argGeo;
     // super.copyFrom grew capacity through the overridden setCapacity, so types has room for
     // src.size codes.
     if (src.size > 0)
       System.arraycopy(src.types, 0, types, 0, src.size);
   }  
  }
  
   
  public void addGeometry(DoubleRefGeometry argGeo, boolean argDeepCopy)
  // ----------------------------------------------------------------------------------- 
  {
    if (argGeo.size != 0)
    {
      // Recorded before addPoints advances size, so the source codes land beside their appended
      // points.
      int org_size = size;
      super.addPoints(argGeo, argDeepCopy);
      System.arraycopy(argGeo.types, 0, types, org_size, argGeo.size);
    }
  }
  
  
   public void release()
   // ----------------------------------------------------------------------------------- 
   // method which is needed to release memory (i.e. setting to null all references)
   {
     super.release();
     // Later additions allocate types again through ensureCapacity and setCapacity.
     types  = null;
   }  
    

   public void trim()
   // ---------------------------------------------------------------------------------- 
   {
     super.trim();
     if (size < types.length)
     {
       byte[] tmp  = new byte[size];
       System.arraycopy(types, 0, tmp, 0, size);
       types  = tmp;
     }
   }  

   
   // to support debugging
   public String toString()
   // ----------------------------------------------------------------------------------- 
   {
     StringBuffer result = new StringBuffer();
     
     result.append("[");
     // Output looks like [2(0.0,0.0),5(1.0,2.0)], that is, the type code followed by the
     // coordinates.
     for(int i=0; i<size; i++)
     {
       if (i > 0)
         result.append(",");
      
       result.append(types[i]);
       result.append("("); 
       result.append(points[i].x); 
       result.append(","); 
       result.append(points[i].y); 
       result.append(")");
     }
     result.append("]");
     
     return(result.toString());  
   }
}
