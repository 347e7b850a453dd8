package com.galrodor.map.geomap.geo;

/**
* This class represents an affine 2D transformation. 
 */

public class AffineMatrix
{
  /**
   * The identity matrix
   */
  public final static AffineMatrix IDENTITY = new AffineMatrix();
  
	/**
	 * Fields map a point as x' = xx*x + xy*y + tx and y' = yx*x + yy*y + ty. The defaults form the
	 * identity.
	 */
	public double	xx = 1.f;
	public double	xy = 0.f;
	public double	tx = 0.f;

	public double	yx = 0.f;
	public double	yy = 1.f;
	public double	ty = 0.f;

	/**
	* Create the identity transformation matrix.
	*/
	public AffineMatrix()
	{
		
	}
	
	/**
	* Create an explicit transformation matrix.
	*/
	public AffineMatrix(double m_xx, double m_xy, double m_tx, double m_yx, double m_yy, double m_ty)
  {
    xx = m_xx; xy = m_xy; tx = m_tx;
    yx = m_yx; yy = m_yy; ty = m_ty;
  }

	/**
	* Creates a copy of another 2D affine transformation.
	*/
	public AffineMatrix(AffineMatrix m)
	{
		setTo(m);
	}

	/**
	* Sets the matrix to the identity.
	*/
	public void setToIdentity()
	{
		xx = 1.f; xy = 0.f; tx = 0.f; 
		yx = 0.f; yy = 1.f; ty = 0.f; 
	}

	/**
	* Initialize with the values of another affine transformation.
	*/
	public void setTo(AffineMatrix m)
	{
		xx = m.xx; xy = m.xy;  yx = m.yx;  yy = m.yy;  tx = m.tx; ty = m.ty; 
	}

	/**
  * Apply the affine transformation on a point. The result overwrites the current 
  * coordinates of the point.
  */  
  public final void apply(DoublePoint p)
  {
  	// The old x is kept because p.x is overwritten before p.y is computed from it.
  	double	x = p.x;
		p.x = xx * x + xy * p.y + tx;
		p.y = yx * x + yy * p.y + ty;  
  }
  
  /**
  * Apply the affine transformation on each point in the list. 
  * The result overwrites the current coordinates of the points.
  */  
  public final void apply(DoublePointBuffer p)
  {
  	// Only indices 0..size-1 are mapped. Slots beyond size are left untouched.
  	for (int i=0; i<p.size; ++i)
    {
      double	x = p.x[i];
      p.x[i] = xx * x + xy * p.y[i] + tx;
      p.y[i] = yx * x + yy * p.y[i] + ty;  
    }
  }
  
  /**
  * Apply the affine transformation on each point in the list. 
  * The result overwrites the current coordinates of the points.
  */  
  public final void apply(DoublePointBuffer p, int offset, int num)
  {
  	// Maps indices offset..offset+num-1 only. A num of zero changes nothing.
  	for (int i=offset; i<offset+num; ++i)
    {
      double	x = p.x[i];
      p.x[i] = xx * x + xy * p.y[i] + tx;
      p.y[i] = yx * x + yy * p.y[i] + ty;  
    }
  }
  
  /**
  * Apply the affine transformation on the bounding box. 
  * The result overwrites the current coordinates of the points.
  */  
  public final void apply(BoundingBox bb)
  {
    // All four corners are mapped. Rebuilding through clear() and addPoint
    // keeps dx and dy non-negative even when the mapping mirrors an axis.
    double p1x = xx * bb.x + xy * bb.y + tx;
    double p1y = yx * bb.x + yy * bb.y + ty;

    double p2x = xx * (bb.x + bb.dx) + xy * (bb.y + bb.dy) + tx;
    double p2y = yx * (bb.x + bb.dx) + yy * (bb.y + bb.dy) + ty;

    double p3x = xx * (bb.x + bb.dx) + xy * bb.y + tx;
    double p3y = yx * (bb.x + bb.dx) + yy * bb.y + ty;

    double p4x = xx * bb.x + xy * (bb.y + bb.dy) + tx;
    double p4y = yx * bb.x + yy * (bb.y + bb.dy) + ty;
  
    bb.clear();
    bb.addPoint(p1x, p1y);
    bb.addPoint(p2x, p2y);
    bb.addPoint(p3x, p3y);
    bb.addPoint(p4x, p4y);
  }
	
	/**
	* Multiply the current transformation matrix by another one.
	*/
	public void multiply(AffineMatrix m)
	{
		// The old linear part is kept because tx and ty below need the values of xx, xy, yx and yy
		// from before the update.
		double txx = xx;
		double txy = xy;
		double tyx = yx;
		double tyy = yy;

		// The result is this·m, which applies m first and then the previous transform. Example: if
		// this translates by (5,0) and m scales by 2, point (1,0) goes to (7,0).
		xx=m.xx * txx + m.yx * txy;
		xy=m.xy * txx + m.yy * txy;

		yx=m.xx * tyx + m.yx * tyy;
		yy=m.xy * tyx + m.yy * tyy;

		tx=m.tx * txx + m.ty * txy + tx;
		ty=m.tx * tyx + m.ty * tyy + ty;
	}

	/**
	* Calculates the invert transformation matrix of the current one. The 
	* result is returned in a new affine transformation matrix. 
	*/
	public AffineMatrix invert()
	{
		AffineMatrix	inv = new AffineMatrix();
		// A zero determinant is not checked. The divisions then give infinite or NaN entries
		// instead of an exception.
		double det = xx * yy - xy * yx;
		inv.xx=(yy) / det;
		inv.xy=(-xy) / det;
		inv.yx=(-yx) / det;
		inv.yy=(xx) / det;
		inv.tx=-(inv.xx * tx + inv.xy * ty);
		inv.ty=-(inv.yx * tx + inv.yy * ty);
		return inv;
	}

	/**
	* Apply a translation on the current transformation matrix.
	*/
	public void translate(double tx, double ty)
	{
		// The shift is in source coordinates. With xx=2, translate(1,0) adds 2 to tx.
		this.tx += xx * tx + xy * ty;
		this.ty += yx * tx + yy * ty;
	}


	/**
	* Apply a scaling factor on the current transformation matrix.
	*/
	public void scale(double sx, double sy)
	{
		// Scales the x and y columns, so scaling acts in source coordinates before the existing
		// transform. tx and ty stay unchanged.
		xx = sx * xx;
		xy = sy * xy;

		yx = sx * yx;
		yy = sy * yy;	
	}

	/**
	* Apply a rotation factor on the current transformation matrix.
	*/
	public void rotate(double angle)
	{
		double s = Math.sin(angle);
		double c = Math.cos(angle);

		double txx = xx;
		double txy = xy;
		double tyx = yx;
		double tyy = yy;

		// Post-multiplies by [c -s; s c], so source (1,0) maps through direction (cos, sin). The
		// translation stays unchanged.
		xx = txx * c + txy * s;
		xy = txy * c - txx * s;

		yx = tyx * c + tyy * s;
		yy = tyy * c - tyx * s;
	}

  /**
	* Apply a rotation factor on the current transformation matrix and 
	* make a rotation around the point cx, cy.
	*/
	public void rotate(double angle, double cx, double cy)
	{
	  // Each call post-multiplies, so points are shifted by (-cx,-cy), rotated, shifted back, and
	  // then the old transform applies. Swapping the two translates would rotate about (-cx,-cy)
	  // instead.
	  translate(cx, cy);
	  rotate(angle);
	  translate(-cx, -cy);
	}

  /**
	* Set this affine transformation by 3 reference points. The first three 
	* arguments are the src reference points The second three arguments 
	* represent the destination reference points
	* @return <code>false</code> if the affine transformation can't be set
	*/
	public boolean setByReferencePoints(DoublePoint s1, DoublePoint d1, 
                                      DoublePoint s2, DoublePoint d2, 
                                      DoublePoint s3, DoublePoint d3)
	{
		double s2_d_x = s2.x - s1.x, s2_d_y = s2.y - s1.y;
		double s3_d_x = s3.x - s1.x, s3_d_y = s3.y - s1.y;

		double d2_d_x = d2.x - d1.x, d2_d_y = d2.y - d1.y;
		double d3_d_x = d3.x - d1.x, d3_d_y = d3.y - d1.y;

		// This is an exact zero test. Collinear or coincident source points return false and leave
		// the matrix unchanged. Nearly collinear points pass and give very large coefficients.
		double det = s2_d_x * s3_d_y - s2_d_y * s3_d_x;
		if (det == 0)
			return false; // three reference points lying all on one line

		xx = (-s2_d_y * d3_d_x + s3_d_y * d2_d_x) / det;
		xy = ( s2_d_x * d3_d_x - s3_d_x * d2_d_x) / det;
		tx = d1.x - s1.x * xx - s1.y * xy;

		yx = (-s2_d_y * d3_d_y + s3_d_y * d2_d_y) / det;
		yy = ( s2_d_x * d3_d_y - s3_d_x * d2_d_y) / det;
		ty = d1.y - s1.x * yx - s1.y * yy;

		return true;
	}

  /**
  * Returns an estimate of the scaling of the transformation matrix. 
  */
  public double getScale()
  {
    // This is the mean of the two row lengths. A pure rotation gives 1, scale(2,2) on the identity
    // gives 2, and scale(3,1) also gives 2.
    return ((Math.sqrt(xx * xx + xy * xy) + Math.sqrt(yx * yx + yy * yy)) / 2.);
  }

  /**
  * Create a readable string of the instance.
  */
  public String toString()
  {
    return "["+xx+", "+xy+", "+tx+"\n "
                 +yx+", "+yy+", "+ty+"]";
  }  
}
