package com.galrodor.map.geomap.geo3D.clipping;

import com.galrodor.map.geomap.geo3D.DoublePoint3D;
import com.galrodor.map.geomap.geo3D.Point3DVector;
import com.galrodor.map.geomap.geo3D.Point3DVectorEnumeration;

import java.util.Vector;

/**
 * ClippingEngine can be used for clipping objects on mulitple planes
 */
public class ClippingEngine
{
	/**
	 * isInside and getMinCutScale read only the arrays below, so every change to this vector must
	 * be followed by updateHessianNormalforms() or it has no effect.
	 */
	Vector clip_planes=new Vector();
	/**
	 * We pre-compute the Hessian normalforms to speed up clipping
	 */
	double[] planeNormalXs=new double[0];
	double[] planeNormalYs=new double[0];
	double[] planeNormalZs=new double[0];
	double[] planeOffsets=new double[0];

	public ClippingEngine()
	{
	}
	/**
	 * Creates a new clipping engine by copying an existing one
	 */
	public ClippingEngine(ClippingEngine e)
	{
		for(int i=0;i<e.clip_planes.size();i++)
		{
			ClipPlane c = (ClipPlane) e.clip_planes.elementAt(i);
			clip_planes.addElement(new ClipPlane(c));
			updateHessianNormalforms();
		}
	}
	/**
	 * Updates the pre-computed arrays, this must be performed after each changes of the clipping vector
	 */
	private final void updateHessianNormalforms()
	{
		// The arrays are reallocated rather than resized, so they always have exactly one entry
		// per plane.
		planeNormalXs=new double[clip_planes.size()];
		planeNormalYs=new double[clip_planes.size()];
		planeNormalZs=new double[clip_planes.size()];
		planeOffsets =new double[clip_planes.size()];
		int theSize = clip_planes.size();
		for(int i=0;i<theSize;i++)
		{
			ClipPlane p=(ClipPlane)clip_planes.elementAt(i);
			planeNormalXs[i] = p.normalX;
			planeNormalYs[i] = p.normalY;
			planeNormalZs[i] = p.normalZ;
			planeOffsets[i] = p.offset;
		}
	}
	/**
	 * Adding a clip plane
	 */
	public final void addClipPlane(DoublePoint3D origin,DoublePoint3D v1,DoublePoint3D v2)
	{
		addClipPlane(new ClipPlane(origin,v1,v2));
	}
	/**
	 * Adds a clipping plane
	 */
	public final void addClipPlane(ClipPlane plane)
	{
		clip_planes.addElement(plane);
		updateHessianNormalforms();
	}
	/**
	 * Resets all clipping planes. 
	 */
	public final void clearClipPlanes()
	{
		clip_planes.removeAllElements();
		updateHessianNormalforms();
	}
	/**
	 * Determines if a point is inside all clip planes.
	 */
	protected boolean isInside(DoublePoint3D p)
	{
		int theSize =planeNormalXs.length;
		for(int i=0;i<theSize;i++)
		{
			// A point exactly on a plane (distance 0) counts as inside. With no planes every point
			// is inside.
			if(planeNormalXs[i]*p.x+planeNormalYs[i]*p.y+planeNormalZs[i]*p.z+planeOffsets[i]<0)return false;
		}
		return true;
	}
	/**
	 * @return The smallest fraction of the segment from a to b at which it crosses a clip plane,
	 * or positive infinity if it crosses none
	 */
	protected double getMinCutScale(DoublePoint3D a,DoublePoint3D b)
	{
		double min_scale=Double.POSITIVE_INFINITY;
		int theSize =planeNormalXs.length;
		for(int i=0;i<theSize;i++)
		{
			double dist1 = planeNormalXs[i]*a.x+planeNormalYs[i]*a.y+planeNormalZs[i]*a.z+planeOffsets[i];
			double dist2 = planeNormalXs[i]*b.x+planeNormalYs[i]*b.y+planeNormalZs[i]*b.z+planeOffsets[i];
			// The product is negative only when the endpoints lie strictly on opposite sides; a
			// lying on the plane with b outside is a crossing at a, and b lying on it is none.
			if(dist1*dist2<0 || dist1==0 && dist2<0)
			{
				// This is the fraction of the way from a towards b. Example: dist1=2, dist2=-6
				// gives 2/8 = 0.25.
				double scale = dist1/(dist1-dist2);
				if(scale<min_scale)min_scale=scale;
			}
		}
		return min_scale;
	}
	/**
	 * returns an enumerator  been clipped to the clipping polygon.
	 */
	public final Point3DVectorEnumeration clipLineString(Point3DVector p)
	{
		return new LineClipEnum(p);
	}
	/**
	 * @return the clipped polygon with p.
	 */
	public final Point3DVectorEnumeration clipPolygon(Point3DVector p)
	{
		return new LineClipEnum(p);
	}

	@Override
	public final String toString()
	{
		String s="CLIPPING";
		int theSize = clip_planes.size();
		for(int i=0;i<theSize;i++)
		{
			s+=" "+clip_planes.elementAt(i);
		}
		return s;
	}
	/**
	 * Each nextArray call returns the next run of consecutive inside points. The run is framed by
	 * interpolated points where the line enters and leaves the clipped region.
	 */
	private class LineClipEnum implements Point3DVectorEnumeration
	{
		int index=0;
		DoublePoint3D[] points;
		int size;

		public LineClipEnum(Point3DVector p)
		{
			points=p.getPoints();
			size=p.getSize();
		}

		@Override
		public boolean nextArray(Point3DVector p)
		{
			// p is cleared only once an inside point is found, so on false the caller's vector is
			// left untouched.
			if(index>=size)return false;
			//search an inside point
			while(index<size && !isInside(points[index]))index++;
			if(index>=size)return false;
			p.clear();
			// Here the previous point is outside, so an entry point is added. For index 0 there is
			// no previous point and the run starts at the vertex itself.
			if(index>0)
			{
				//cut line
				DoublePoint3D a=points[index];
				DoublePoint3D b=points[index-1];
				double d = getMinCutScale(a,b);
				// This is a + d*(b-a), measured from the inside point a, so it is the first plane
				// crossed from inside.
				p.addPoint((1-d)*a.x+b.x*d,(1-d)*a.y+b.y*d,(1-d)*a.z+b.z*d);
			}
			while(index<size&&isInside(points[index]))
			{
				p.addPoint(points[index]);
				index++;
			}
			if(index<size)
			{
				//cut line
				DoublePoint3D a=points[index-1];
				// a is again the inside point, so d is measured from the inside end as in the
				// entry cut.
				DoublePoint3D b=points[index];
				double d = getMinCutScale(a,b);
				p.addPoint((1-d)*a.x+b.x*d,(1-d)*a.y+b.y*d,(1-d)*a.z+b.z*d);
			}
			return true;
		}
	}
}
