package com.galrodor.map.geomap.geo3D.clipping;

import com.galrodor.map.geomap.geo3D.DoublePoint3D;

/**
 * ClipPlane defines a clipping plane and it can compute the distance of points to this
 * plane in double precision.
 */
public class ClipPlane
{
	/**
	 * The normal of the plane
	 */
	double normalX=0,normalY=0,normalZ=0;
	/**
	 * Offset of the plane
	 */
	double offset=0;
	
	public ClipPlane()
	{
	}
	/**
	 * Creates a clipping plane from a point on the plane and two vectors which span this plane
	 */
	public ClipPlane(DoublePoint3D origin,DoublePoint3D v1,DoublePoint3D v2)
	{
		setParameter(origin,v1,v2);
	}
	/**
	 * Copy an existing plane
	 */
	public ClipPlane(ClipPlane c)
	{
		normalX=c.normalX; normalY=c.normalY; normalZ=c.normalZ;
		offset=c.offset;
	}
	/**
	 * Set the parameter using two vectors and an origin point of the plane
	 */
	public final void setParameter(DoublePoint3D origin,DoublePoint3D v1,DoublePoint3D v2)
	{
		// The normal is the cross product v1 x v2, so the side v1 x v2 points to has positive
		// distance. ClippingEngine keeps that side.
		normalX = v1.y*v2.z-v1.z*v2.y;
		normalY = v1.z*v2.x-v1.x*v2.z;
		normalZ = v1.x*v2.y-v1.y*v2.x;
		// The offset makes origin lie on the plane. Example: v1=(1,0,0), v2=(0,1,0),
		// origin=(0,0,5) gives normal (0,0,1) and offset -5.
		offset = -(normalX*origin.x+normalY*origin.y+normalZ*origin.z);
		//normalize the normal vector
		double norm = Math.sqrt(normalX*normalX+normalY*normalY+normalZ*normalZ);
		// If v1 and v2 are parallel the norm is zero and all four values become NaN.
		normalX/=norm; normalY/=norm; normalZ/=norm;
		offset/=norm;
	}
	/**
	 * @return A signed distance from the point to the plane
	 */
	public final double getDistance(DoublePoint3D p)
	{
		// The normal has unit length, so this is the true distance. In the example above, (0,0,7)
		// gives 2.
		return normalX*p.x+normalY*p.y+normalZ*p.z+offset;
	}
	@Override
	public final String toString()
	{
		return "("+normalX+","+normalY+","+normalZ+","+offset+")";
	}
}
