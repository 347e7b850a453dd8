/*
 * Maps geographic degrees to drawing coordinates with one affine matrix that updateTransform
 * builds from center_point, rotation, scale, a longitude stretch factor and position, and whose
 * inverse it keeps in inverse_transform_matrix. The point, buffer and bounding-box methods read
 * the cached matrix coefficients directly, so their results reflect only the state as of the last
 * updateTransform call. The stretch factor is the cosine of a single latitude: either the
 * configured adjustByLatitude, or the current position latitude, optionally clamped and pulled
 * toward the equator. transformShape generalizes and then transforms a shape, and clips it only
 * when its transformed box is not inside the extended target box.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.alg.Generalizer;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * this class implements an affine transformation which allows all kinds of affine transformations like rotation, scaling, translation.<p>
 * There is a small approximation in this implementation: <br>
 * The longitude stretching is derived from a single latitude for the complete display area instead of being
 * calculated for every latitude separately.<br>
 * With minimizeVerticalStretch set to true the latitude used for this correction is limited and moved towards the equator.
 * The geographically correct version follows all the rules of the affine transformation and is therefore default.
 */

public class LinearPointTransformation extends DrawPointTransformation
{
	/**
	 * Upper bound in degrees for the latitude used for the stretch factor when
	 * minimize_vertical_stretch is on.
	 */
	static final double MAX_DISTORTION_ANGLE=60;

	/**
	 * lat_adjust_factor is the cosine multiplier applied to the x scale only; scale is drawing
	 * units per degree, recomputed in updateTransform.
	 */
	double   // Properties of this transformation.
	         lat_adjust_factor,
	         scale;

	boolean  auto_lat_adjust;
	boolean minimize_vertical_stretch;


	AffineMatrix  transform_matrix,   // This Matrix is the complete transformation (inverted positive is y axis upside).
	              inverse_transform_matrix; // inverted to transform to spherical coordinates.

	/**
	 * World rectangle in degrees, built once and shared by all instances; getTargetGeometry
	 * transforms it into the world outline in drawing coordinates.
	 */
	static DoubleGeometry   source_geo=null; // Special source geo used to initialize target_geo.

	static
	{
	    source_geo=new DoubleGeometry();
	    source_geo.newArea(-180.0,-90.0);
	    source_geo.addLinearCurve(180.0,-90);
	    source_geo.addLinearCurve(180.0,90);
	    source_geo.addLinearCurve(-180,90);
	}

    public LinearPointTransformation()
    {
        super();

        scale=1;
        auto_lat_adjust=true;
        minimize_vertical_stretch=false;
        lat_adjust_factor=1;
        transform_matrix=new AffineMatrix();
        inverse_transform_matrix=new AffineMatrix();

    }

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props,locator);
        // The property is given in degrees and converted to its cosine on the next line, so the
        // field holds a factor, e.g. 60 becomes 0.5; with auto_lat_adjust true, updateTransform
        // overwrites it.
        lat_adjust_factor=props.getDouble("adjustByLatitude",1);
        lat_adjust_factor=Math.cos(lat_adjust_factor*Math.PI/180);
        auto_lat_adjust=props.getBoolean("autoAdjustByLatitude",true);
        minimize_vertical_stretch=props.getBoolean("minimizeVerticalStretch",false);
    }

    public void enableMinimizeVerticalStretch(boolean minimize_vertical_stretch)
    {
    	this.minimize_vertical_stretch=minimize_vertical_stretch;
    }
    
    /**
     * The larger target side times v is divided by METER_PER_DEG to get an extent in degrees;
     * since updateTransform divides that same side by size, scale works out to METER_PER_DEG/v
     * units per degree.
     */
    public void setMetricScale(double v)
    {
    	setSize(Math.max(target_bounding_box.dx,target_bounding_box.dy)*v/GeometryUtils.METER_PER_DEG);
    }
    
    public AffineMatrix getMatrix()
    {
    	return transform_matrix;
    }
    
    @Override
    protected void copyFrom (DrawPointTransformation drawPointTransformation)
    {
        LinearPointTransformation l_drawPointTransformation;

        // The cast throws ClassCastException if the source is a different subclass of
        // DrawPointTransformation.
        l_drawPointTransformation=(LinearPointTransformation)drawPointTransformation;

        super.copyFrom(l_drawPointTransformation);

        this.lat_adjust_factor=l_drawPointTransformation.lat_adjust_factor;
        this.auto_lat_adjust=l_drawPointTransformation.auto_lat_adjust;
        this.scale=l_drawPointTransformation.scale;
        this.minimize_vertical_stretch=l_drawPointTransformation.minimize_vertical_stretch;
        // The matrices are set through setTo on this instance's own matrix objects instead of
        // taking over the source's references.
        this.transform_matrix.setTo(l_drawPointTransformation.transform_matrix);
        this.inverse_transform_matrix.setTo(l_drawPointTransformation.inverse_transform_matrix);
    }


    @Override
    protected double calcPixelPerUnit()
    {
        return  scale;
    }

    @Override
    protected void updateTransform()
    {
        // Larger target side divided by the view size in degrees, e.g. 800 / 2 gives 400 units per
        // degree.
        scale =Math.max(target_bounding_box.dx,target_bounding_box.dy)/size;
        if(auto_lat_adjust)
        {
            double l_d;

            l_d=position.y;

            if(minimize_vertical_stretch)
            {
                if(l_d>MAX_DISTORTION_ANGLE) l_d= MAX_DISTORTION_ANGLE;
                if(l_d<-MAX_DISTORTION_ANGLE) l_d=-MAX_DISTORTION_ANGLE;

                // The XOR is true when exactly one condition holds, i.e. -size <= l_d < size, so
                // the equator is within size of the latitude and the factor becomes 1; otherwise
                // l_d moves size toward the equator, e.g. size 10, latitude 70 is clamped to 60,
                // then becomes 50, giving cos 50° ≈ 0.64.
                if((size+l_d>=0)^(l_d-size>=0))
                {
                    l_d=0;
                }
                else
                {
                    if(l_d>0) l_d-=size;
                    else l_d+=size;
                }
            }

            lat_adjust_factor=Math.cos(l_d*Math.PI/180);
        }


        // The y scale is negated so that at zero rotation a larger latitude gives a smaller
        // drawing y, and only x carries the stretch factor.
        transform_matrix.setToIdentity();
        transform_matrix.translate(center_point.x,center_point.y);
        transform_matrix.rotate(rotation);
        transform_matrix.scale(scale*lat_adjust_factor,-scale);
        transform_matrix.translate(-position.x,-position.y);
        // The inverse is recomputed after every rebuild, so inverseTransform and the inverse box
        // and buffer methods stay consistent with transform.
        inverse_transform_matrix=transform_matrix.invert();

        super.updateTransform();
    }

    @Override
    public void setRotation(double ra)
    {
        super.setRotation(ra);
    }

    @Override
    public void setRotation(double angle_x,double angle_y)
    {
        double l_d;

        // The x component is multiplied by the stretch factor so the angle is measured in
        // stretched drawing space, and a quarter turn is subtracted before it is stored as the
        // rotation.
        l_d=GeometryUtils.getRadAngle(angle_x*lat_adjust_factor,angle_y)-Math.PI/2;

        setRotation(l_d);
    }

    //---------------------------------------------------------------

    @Override
    public boolean transform(DoublePoint sp, DoublePoint tp)
    {
        // Applies the 2x3 affine matrix, x' = xx*x + xy*y + tx and y' = yx*x + yy*y + ty, and
        // returns true in every case.
        tp.x=transform_matrix.xx*sp.x+transform_matrix.xy*sp.y+transform_matrix.tx;
        tp.y=transform_matrix.yx*sp.x+transform_matrix.yy*sp.y+transform_matrix.ty;

        return  true;
    }

    @Override
    public boolean transform(DoublePoint p)
    {
        double xx;

        // The original x is kept because p.x is overwritten before the y formula needs it.
        xx=p.x;

        p.x=transform_matrix.xx*xx+transform_matrix.xy*p.y+transform_matrix.tx;
        p.y=transform_matrix.yx*xx+transform_matrix.yy*p.y+transform_matrix.ty;

        return  true;
    }

    //---------------------------------------------------------------

    @Override
    public boolean inverseTransform(DoublePoint p)
    {
        double xx;

        xx=p.x;

        p.x=inverse_transform_matrix.xx*xx+inverse_transform_matrix.xy*p.y+inverse_transform_matrix.tx;
        p.y=inverse_transform_matrix.yx*xx+inverse_transform_matrix.yy*p.y+inverse_transform_matrix.ty;

        return  true;
    }

    @Override
    public boolean transformPoints(DoublePointBuffer pb)
    {
        double old_x,old_y,x[],y[];
        int    a,array_size;

        array_size=pb.size;

        x=pb.x;
        y=pb.y;

        // Transforms the first pb.size entries in place, keeping the old x and y in locals for the
        // same reason as in transform(DoublePoint).
        for(a=0;a<array_size;a++)
        {
            old_x=x[a];
            old_y=y[a];

            x[a]=transform_matrix.xx*old_x+transform_matrix.xy*old_y+transform_matrix.tx;
            y[a]=transform_matrix.yx*old_x+transform_matrix.yy*old_y+transform_matrix.ty;
        }

        return true;
    }
    
    @Override
    public void transformShape(Shape sp, DoubleGeometry tp)
    {
    	super.transformShape(sp,tp);
    }


    @Override
    public void transformShape(Shape sp, DoubleGeometry tp, boolean keep_all_prim)
    {
        // The shape's bounding box, transformed into drawing coordinates, decides whether clipping
        // is needed.
        sp.getBoundingBox(_shape_bb);

        transformBoundingBox(_shape_bb);

        // When fully inside the extended target box, the shape is generalized straight into tp and
        // transformed in place, with no clipping.
        if(_ext_target_bounding_box.contains(_shape_bb))
        {
            if(sp instanceof DoubleGeometry)
                Generalizer.generalize((DoubleGeometry)sp,tp,generalize_dist);
            else
            {
                sp.getGeometry(tp);
                Generalizer.generalize(tp,tp,generalize_dist);
            }

            transformPoints(tp);
        }
        else
        {
        	// Otherwise it is generalized into cached_geometry, limited to the first extended
        	// source bounding box, then transformed, then clipped into tp with keep_all_prim
        	// passed through.
        	if(sp instanceof DoubleGeometry)
                Generalizer.generalize((DoubleGeometry)sp,cached_geometry,generalize_dist,_ext_source_bounding_boxes.bounding_boxes[0]);
            else
            {
            	sp.getGeometry(cached_geometry);
                Generalizer.generalize( cached_geometry,cached_geometry,generalize_dist,_ext_source_bounding_boxes.bounding_boxes[0]);
            }

            transformPoints(cached_geometry);
            clipping_engine.clip(cached_geometry,tp,keep_all_prim);
        }
    }

    //---------------------------------------------------------------

    @Override
    public boolean transformBoundingBox(BoundingBox bb)
    {
        // A negative dx marks an empty box, which is returned unchanged with true.
        if(bb.dx<0) return true;
        {
            double min_x,min_y,max_x,max_y,nx,ny,x,y;

            double  xx,xy,yx,yy,tx,ty;

            xx=transform_matrix.xx;
            xy=transform_matrix.xy;
            yx=transform_matrix.yx;
            yy=transform_matrix.yy;
            tx=transform_matrix.tx;
            ty=transform_matrix.ty;

            x=bb.x;
            y=bb.y;

            // All four corners are transformed in the order (x,y), (x+dx,y), (x+dx,y+dy),
            // (x,y+dy), and the axis-aligned box around them is kept; under a 45° rotation a unit
            // square yields a box √2 times wider.
            min_x=nx=xx*x+xy*y+tx;
            min_y=ny=yx*x+yy*y+ty;
            max_x=min_x;
            max_y=min_y;

            x=bb.x+bb.dx;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            y=bb.y+bb.dy;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            x=bb.x;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            // The input box is overwritten with the result.
            bb.x=min_x;
            bb.y=min_y;
            bb.dx=max_x-min_x;
            bb.dy=max_y-min_y;
            return true;
        }

    }

    @Override
    public boolean inverseTransformBoundingBox(BoundingBox bb,BoundingRegion bounding_region)       // Exact only for rotations of k*90 Degrees.
    {
        // An empty input box yields an empty region.
        if(bb.dx<0) bounding_region.clear();
        else
        {
            double min_x,min_y,max_x,max_y,nx,ny,x,y;

            double  xx,xy,yx,yy,tx,ty;

            xx=inverse_transform_matrix.xx;
            xy=inverse_transform_matrix.xy;
            yx=inverse_transform_matrix.yx;
            yy=inverse_transform_matrix.yy;
            tx=inverse_transform_matrix.tx;
            ty=inverse_transform_matrix.ty;

            x=bb.x;
            y=bb.y;

            min_x=nx=xx*x+xy*y+tx;
            min_y=ny=yx*x+yy*y+ty;
            max_x=min_x;
            max_y=min_y;

            x=bb.x+bb.dx;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            y=bb.y+bb.dy;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            x=bb.x;

            nx=xx*x+xy*y+tx;
            ny=yx*x+yy*y+ty;

            if(nx<min_x) min_x=nx;
            if(ny<min_y) min_y=ny;
            if(nx>max_x) max_x=nx;
            if(ny>max_y) max_y=ny;

            // The region ends up with exactly one box, which includes extra area when the rotation
            // is not a multiple of 90°.
            bounding_region.clear();
            bounding_region.addBoundingBox(min_x,min_y,max_x-min_x,max_y-min_y);
        }
        return true;
    }

    @Override
    public void inverseTransformPoints(DoublePointBuffer pb)
    {
        double old_x,old_y,x[],y[];
        int    a,array_size;


        array_size=pb.size;

        x=pb.x;
        y=pb.y;

        // Applies inverse_transform_matrix in place to the first pb.size entries.
        for(a=0;a<array_size;a++)
        {
            old_x=x[a];
            old_y=y[a];

            x[a]=inverse_transform_matrix.xx*old_x+inverse_transform_matrix.xy*old_y+inverse_transform_matrix.tx;
            y[a]=inverse_transform_matrix.yx*old_x+inverse_transform_matrix.yy*old_y+inverse_transform_matrix.ty;
        }
    }

    //----------------------------------------------------------------------------------------------------


    @Override
    public void moveRelative(double dx_f, double dy_f)
    {
        DoublePoint p;
        p=new DoublePoint();

        // The target point is a fraction of the target box: dx_f is added to the relative center
        // along x and dy_f is subtracted along y, e.g. center 0.5 and dx_f 0.25 gives 75% across;
        // it is mapped back to degrees and becomes the new position.
        p.x=target_bounding_box.x+(const_rel_center_x+dx_f)*target_bounding_box.dx;
        p.y=target_bounding_box.y+(const_rel_center_y-dy_f)*target_bounding_box.dy;

        this.inverseTransform(p);
        setPosition(p);
    }

    @Override
    public String toString()
    {
        String s;

        s=super.toString();
        s+=" correction="+lat_adjust_factor;
        return s;
    }

    @Override
    public void getMesh (DoubleGeometry tp)
    {
        // Builds two triangles that share the diagonal from (180,90) to (-180,-90) and together
        // cover the whole world rectangle in degrees.
        tp.clear();


        tp.newArea(-180.0,-90.0);
        tp.addLinearCurve(180.0,-90);
        tp.addLinearCurve(180.0,90);
        tp.newArea(180.0,90);
        tp.addLinearCurve(-180,90);
        tp.addLinearCurve(-180.0,-90);
    }

    @Override
    public void getTargetGeometry(DoubleGeometry tp)
    {
        transformGeometry(source_geo,tp);
    }
    
    @Override
    public void getCenterPointMatrix(AffineMatrix target) 
    {
    	// The full transform matrix is handed out as the center-point matrix.
    	target.setTo(transform_matrix);
	}
}
