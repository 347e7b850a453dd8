/*
 * Stores a path of tagged points: each entry in the inherited x and y arrays has a matching byte
 * in types. That byte marks the entry either as the start of a point, line, area or area part, or
 * as a curve end coordinate or control point that continues the current primitive. The new*
 * methods open a primitive and the add*Curve methods extend it, with addEllipticCurve turning an
 * elliptical arc that starts at the last stored point into cubic Bezier sections. Every
 * reallocation in the base class goes through the overridden setCapacity, so types keeps the same
 * length as x and y. remove, swap, addGeometry and release likewise keep the three arrays aligned.
 */
package com.galrodor.map.geomap.geo;

public class FloatGeometry extends FloatPointBuffer
{
   /**
    * Largest sweep one Bezier section covers in addEllipticCurve; a sweep of π gives 3.1416/1.5711
    * = 1.9996, so it is split into 2 sections of π/2.
    */
   static final double ANGLE_LIMIT = 1.5711104860602556 ;
   /**
    * Squared half-distance, in unit-circle space, below which addEllipticCurve treats start and
    * end as the same point and adds nothing.
    */
   protected static final double EPS = 1e-20 ;
   
   //Types of geometric object, for addPoint field type
   public static final byte TYPE_NONE = -1 ;      //type of non-type points
   public static final byte TYPE_POINT = 1 ;
   public static final byte TYPE_LINE = 2 ;
   public static final byte TYPE_AREA = 3 ;
   public static final byte TYPE_AREA_PART = 4 ;
   public static final byte TYPE_COORD = 5 ;
   public static final byte TYPE_REF_COORD = 6 ;
   
   /**
    * Tag for each stored point, parallel to x and y; only the first size entries mean anything,
    * and setCapacity keeps its length equal to theirs.
    */
   public byte[] types = null ;
   
   /*
    * Constructors
    */
   public FloatGeometry()
   {
      super() ;
   }
   
   /**
    * Scans from index last (inclusive) for the next entry that starts a primitive, skipping curve
    * coordinates and control points; returns size when none remain, so passing the previous result
    * plus one walks the primitives in turn.
    */
   public final int nextPrimitive(int last)
   {
      for(int i = last ; i < size ; i++)
      {
         final int t = types[i] ;
         if(t != TYPE_COORD && t != TYPE_REF_COORD) return i ;
      }
      return size ;
   }
   
   /**
    * Matches the tag exactly, so searching for TYPE_AREA does not stop at an area part; returns
    * size when nothing matches.
    */
   public final int nextIndex(int last, int type)
   {
      for(int i = last ; i < size ; i++)
      {
         if(types[i] == type) return i ;
      }
      return size ;
   }
   
   /**
    * Returns the one type shared by every primitive start, counting area parts as areas: tags
    * [AREA, COORD, AREA_PART] give TYPE_AREA, [LINE, POINT] give TYPE_NONE, and an empty buffer or
    * one holding only curve coordinates also gives TYPE_NONE.
    */
   public final int getType()
   {
      int type = TYPE_NONE;
      for(int i = 0 ; i < size ; i++)
      {
         int cur_type = types[i] ;
         if(cur_type == TYPE_COORD || cur_type == TYPE_REF_COORD) continue ;
         if(cur_type == TYPE_AREA_PART) cur_type = TYPE_AREA;
         if(type == TYPE_NONE)
         {
            type = cur_type ;
         }
         else if(cur_type != type)
         {
            return TYPE_NONE ;
         }
      }
      return type ;
   }
   
   /**
    * The capacity check grows types too, because ensureCapacity reallocates through the overridden
    * setCapacity.
    */
   public void newPoint(float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size++] = TYPE_POINT ;
   }

   public void newLine(float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size++] = TYPE_LINE ;
   }
   
   public void newArea(float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size++] = TYPE_AREA ;
   }
   
   public void newAreaPart(float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size++] = TYPE_AREA_PART ;
   }
   
   public void addLinearCurve(float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size++] = TYPE_COORD ;
   }
   
   /**
    * The control point is tagged TYPE_REF_COORD and the end point TYPE_COORD, so the number of
    * reference entries before each TYPE_COORD gives the curve's order.
    */
   public void addQuadraticCurve(float refX, float refY, float x, float y)
   {
      addPoint(TYPE_REF_COORD,refX, refY) ;
      addPoint(TYPE_COORD,x, y) ;
   }
   
   public void addCubicCurve(float ref1X, float ref1Y, float ref2X, float ref2Y, float x, float y)
   {
      addPoint(TYPE_REF_COORD,ref1X, ref1Y) ;
      addPoint(TYPE_REF_COORD,ref2X, ref2Y) ;
      addPoint(TYPE_COORD,x, y) ;
   }
   
   /**
    * Approximates an elliptical arc from the last stored point to (x,y) with cubic Bezier
    * sections, so the buffer must already hold at least one point; clockwise and short_way choose
    * which of the possible arcs is drawn.
    */
   public void addEllipticCurve(float rad_x, float rad_y, float rot,
   		                   boolean clockwise, boolean short_way, float x, float y)
   {
   	
      //coordinates conversion, so it's unit circle which has to be drawn
      AffineMatrix m = new AffineMatrix() ;
      m.scale(1/rad_x,1/rad_y) ;
      m.rotate(-rot) ;
      double curx = this.x[size-1]*m.xx + this.y[size-1]*m.xy + m.tx ;
      double cury = this.x[size-1]*m.yx + this.y[size-1]*m.yy + m.ty ;
      double endx = x*m.xx + y*m.xy + m.tx ;
      double endy = x*m.yx + y*m.yy + m.ty ;
      //now convert from end-point to center parametrization
      double midx = (endx-curx)/2 ;
      double midy = (endy-cury)/2 ;
      
      //circle center (cx,cy)
      double lnx2 = midx*midx+midy*midy ;
      // If the end points are further apart than the ellipse allows, the radii are scaled up until
      // they just fit, so velb is zero and the center falls on their midpoint.
      if(lnx2 > 1)
      {
         final double s = (float)(1/Math.sqrt(lnx2)) ;
         curx *= s ; cury *= s ; endx *= s ; endy *= s ; midx *= s ; midy *= s ;
         m.scale((float)s,(float)s) ;
         lnx2 = 1 ;
      }
      if(lnx2 < EPS) return ;  //start and end point coincide, nothing to draw

      // Ratio of the center's distance from the chord midpoint to the half-chord length: for lnx2
      // = 0.36 (half-chord 0.6), velb = sqrt(0.64/0.36) = 4/3, putting the center 0.8 away, and
      // 0.6² + 0.8² = 1 confirms radius 1.
      double velb = Math.sqrt(( 1 - lnx2 )/lnx2) ;
      // Of the two circles through both points, short_way together with clockwise picks which
      // center is used.
      if(short_way != clockwise) velb = -velb ;
      // (-midy, midx) is the half chord turned a quarter, so the center lies on the chord's
      // perpendicular bisector.
      double cx = curx+midx - midy*velb ;
      double cy = cury+midy + midx*velb ;

      curx -= cx ;              //move to origin
      cury -= cy ;
      endx -= cx ;
      endy -= cy ;
      AffineMatrix old_m=m ;
      m = new AffineMatrix() ;  //reset to unit matrix
      m.translate(-cx,-cy) ;
      m.multiply(old_m) ;       //concatenate coord.system change and moving to origin
      double angle0 = GeometryUtils.getRadAngle(curx,cury) ;
      double angle1 = GeometryUtils.getRadAngle(endx,endy) ;
      double delta_angle = angle1-angle0 ;
      // Clockwise arcs get a non-negative sweep and others a non-positive one, going the long way
      // round when the raw difference has the other sign.
      if(clockwise && delta_angle < 0) delta_angle += Math.PI*2 ;
      if(!clockwise && delta_angle > 0) delta_angle -= Math.PI*2 ;
      // A sweep of 3.2 gives 3.2/1.5711 = 2.04, so 3 sections of about 1.067 each.
      final int a_num = (int)(Math.abs(delta_angle)/ANGLE_LIMIT) + 1 ;
      final double a_delta = delta_angle/a_num ;
      
      //cubic curve tangent length k for an arc of angle p:
      // k = (4/3)*[sqrt(2(1+cosp)) - (1+cosp)]/sinp
      double a = 1+Math.cos(a_delta) ;
      // For a quarter-circle section a = 1 and k = (4/3)(√2 - 1) ≈ 0.5523; a negative sweep makes
      // sin negative, so k changes sign and the control points face the other way round the
      // circle.
      double ktan_lenght = (4/3d)*(Math.sqrt(2*a)-a)/Math.sin(a_delta) ;
      //now add bezier curves
      m = m.invert() ;
      double x0 = curx ;
      double y0 = cury ;
      for(int k = 1 ; k <= a_num ; k++)
      {
         //find point on the unit circle at the end of this section
         double x1,y1 ;
         // The last section ends at the computed end point rather than a recomputed cosine and
         // sine, so rounding cannot leave a gap.
         if(k == a_num)
         {
            x1 = endx ;
            y1 = endy ;
         }
         else
         {
            x1 = Math.cos(k*a_delta + angle0) ;
            y1 = Math.sin(k*a_delta + angle0) ;
         }
         //control points along the tangents at both section ends
         double x2 = x0 - ktan_lenght*y0 ;
         double y2 = y0 + ktan_lenght*x0 ;
         double x3 = x1 + ktan_lenght*y1 ;
         double y3 = y1 - ktan_lenght*x1 ;
         if(k == a_num)
         {
            addCubicCurve((float)(m.xx*x2 + m.xy*y2 + m.tx), (float)(m.yx*x2 + m.yy*y2 + m.ty),
            			  (float)(m.xx*x3 + m.xy*y3 + m.tx), (float)(m.yx*x3 + m.yy*y3 + m.ty),
                          x, y) ;       //on last step use original specified point (x,y)
         }
         else
         {
            addCubicCurve((float)(m.xx*x2 + m.xy*y2 + m.tx), (float)(m.yx*x2 + m.yy*y2 + m.ty),
            			  (float)(m.xx*x3 + m.xy*y3 + m.tx), (float)(m.yx*x3 + m.yy*y3 + m.ty),
                          (float)(m.xx*x1 + m.xy*y1 + m.tx), (float)(m.yx*x1 + m.yy*y1 + m.ty)) ;
         }
         // Each section starts where the previous one ended.
         x0 = x1 ;
         y0 = y1 ;
      }
   }
   
   // add point of another type
   public final int addPoint(byte type, float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      this.x[size] = x;
      this.y[size] = y;
      types[size] = type ;
      // Returns the index the point was stored at.
      return size++;
   }
   
   // add point of another type
   public final int insertPoint(int index, byte type, float x, float y)
   {
      if(this.x == null || size >= this.x.length) ensureCapacity(size+1);
      if(index < size)
      {
         System.arraycopy(this.x, index, this.x, index+1, size-index) ;
         System.arraycopy(this.y, index, this.y, index+1, size-index) ;
         System.arraycopy(types, index, types, index+1, size-index) ;
      }
      this.x[index] = x;
      this.y[index] = y;
      types[index] = type ;
      return size++;
   }

   public final void remove(int from, int num)
   {
      if(num < 1 || from >= size) return ;
      // A range reaching or passing the end just truncates: remove(2, 10) on 5 entries leaves 2.
      if(from + num >= size)
      {
         size = from ;
      }
      else
      {
         // The tail moves down over the removed range in all three arrays, so tags stay with their
         // coordinates.
         System.arraycopy(types, from+num, types, from, size-(from+num)) ;
         System.arraycopy(x, from+num, x, from, size-(from+num)) ;
         System.arraycopy(y, from+num, y, from, size-(from+num)) ;
         size -= num ;
      }
   }
   
   /**
    * The base class calls this for every reallocation, including from ensureCapacity, setSize and
    * trim.
    */
   public void setCapacity(int capacity)
   {
      super.setCapacity(capacity) ;
      if(types == null || capacity != types.length)
      {
         final byte[] new_types = new byte[capacity] ;
         // super.setCapacity has already cut size down to capacity, so copying size tags fits the
         // new array.
         if(types != null && size > 0) System.arraycopy(types, 0, new_types, 0, size);
         types = new_types;
      }
   }
   
   /**
    * Area parts become lines too; convertToArea maps only lines back, so a round trip turns former
    * area parts into plain areas.
    */
   public void convertToLine()
   {
      for(int i = 0 ; i < size ; i++)
      {
         if(types[i] == TYPE_AREA || types[i] == TYPE_AREA_PART)
         {
             types[i] = TYPE_LINE ;
         }
      }
   }   
   
   public void convertToArea()
   {
      for(int i = 0 ; i < size ; i++)
      {
         if(types[i] == TYPE_LINE)
         {
             types[i] = TYPE_AREA ;
         }
      }
   }   
   
   public void copyFrom(FloatPointBuffer buffer)
   {
      super.copyFrom(buffer) ;
   }
   
   public void copyFrom(FloatPointBuffer buffer, int offset, int num)
   {
      super.copyFrom(buffer, offset, num) ;
   }

   public void copyFrom(DoublePointBuffer buffer, int offset, int num)
   {
      super.copyFrom(buffer, offset, num) ;
      // Tags are copied only from a DoubleGeometry; setSize in super already grew types through
      // setCapacity, so there is room for num tags at 0.
      if(buffer instanceof DoubleGeometry) System.arraycopy(((DoubleGeometry)buffer).types, offset, types, 0, num);
   }
   
   /**
    * Exchanges arrays and sizes, tags included, without copying, so each object takes over the
    * other's storage.
    */
   public final void swap(FloatGeometry buffer)
   {
      final float[] other_x = buffer.x;
      final float[] other_y = buffer.y;
      final byte[] other_types = buffer.types;
      final int other_size = buffer.size;
      buffer.x = x ;
      buffer.y = y ;
      buffer.types = types ;
      buffer.size = size ;
      x = other_x ;
      y = other_y ;
      types = other_types ;
      size = other_size ;
   }
   
    public void addGeometry(FloatGeometry g)
    {
      if(g.size == 0) return;
      // Captured before addPoints raises size, marking where the appended tags begin; addPoints
      // grows types through setCapacity first.
      final int org_size = this.size;
      super.addPoints(g) ;
      System.arraycopy(g.types, 0, types, org_size, g.size);
    }
    
    public void release()
    {
        super.release();
        // With x null, the next add reallocates all three arrays.
        types = null ;
    }
    
	public void trim()
	{
	   super.trim();
	   if(size < types.length)
	   {
	      final byte[] new_types = new byte[size] ;
	      System.arraycopy(types, 0, new_types, 0, size);
	      types = new_types ;
	   }
	}
	
	/**
	 * Each entry prints as tag(x,y), e.g. [1(0.0,2.5),5(1.0,1.0)].
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer() ;
        result.append("[") ;
        for(int i = 0 ; i < size ; i++)
        {
        	if(i > 0) result.append(",") ;
        	result.append(types[i]) ;
            result.append("(") ;
            result.append(x[i]) ;
            result.append(",") ;
            result.append(y[i]) ;
            result.append(")") ;
        }
        result.append("]");
        return result.toString();
	}
}
