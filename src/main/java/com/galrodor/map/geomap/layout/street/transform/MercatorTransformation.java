/*
 * Projects degrees with spherical Mercator, x = longitude in radians and y = ln(tan(π/4 + lat/2)),
 * subtracts the projected position, scales and flips around center_point, and inverts this with
 * atan(exp(y)). updateTransform caches scale and the projected position, and every transform
 * method reads them, so results reflect the last update. init narrows the allowed position range
 * to ±180 longitude and ±MERCATOR_MAX_LAT latitude.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * This transformation is able to do standard mercator transformation.
 */


public class MercatorTransformation extends DrawPointTransformation
{
    static DoubleGeometry source_geo=null; // Special source geo used to initialize target_geo.

    /**
     * At this latitude the projected y reaches about ±π, so the projected world is square; y grows
     * without bound toward ±90.
     */
    static double MERCATOR_MAX_LAT=85.05113;

    double  scale,mercator_pos_x,mercator_pos_y;

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props,locator);

        // Restrict the positions to the range the mercator projection can represent.

        const_min_pos_x=Math.max(const_min_pos_x,-180);
        const_min_pos_y=Math.max(const_min_pos_y,-MERCATOR_MAX_LAT);

        const_max_pos_x=Math.min(const_max_pos_x,180);
        const_max_pos_y=Math.min(const_max_pos_y,MERCATOR_MAX_LAT);
    }



    static
    {
        source_geo=new DoubleGeometry();
        source_geo.newArea(-180.0,-MERCATOR_MAX_LAT);
        source_geo.addLinearCurve(180.0,-MERCATOR_MAX_LAT);
        source_geo.addLinearCurve(180.0,MERCATOR_MAX_LAT);
        source_geo.addLinearCurve(-180,MERCATOR_MAX_LAT);
    }


    @Override
    public boolean transform(DoublePoint p)
    {
        p.x=p.x*(Math.PI/180)-mercator_pos_x;
        // At latitude 0 this gives 0; for ±90 the tan term becomes infinite, which is why
        // positions and source_geo stop at MERCATOR_MAX_LAT.
        p.y=Math.log(Math.tan(Math.PI/4+p.y*(Math.PI/180)/2))-mercator_pos_y;

        p.x=center_point.x+p.x*scale;
        // y is subtracted so that north points toward smaller drawing y.
        p.y=center_point.y-p.y*scale;

        return  true;
    }

    @Override
    public boolean transformPoints(DoublePointBuffer pb)
    {
        int a;

        for(a=0;a<pb.size;a++)
        {
            pb.x[a]=pb.x[a]*(Math.PI/180)-mercator_pos_x;
            pb.y[a]=Math.log(Math.tan(Math.PI/4+pb.y[a]*(Math.PI/180)/2))-mercator_pos_y;

            pb.x[a]=center_point.x+pb.x[a]*scale;
            pb.y[a]=center_point.y-pb.y[a]*scale;
        }

        return true;
    }

    @Override
    public boolean inverseTransform(DoublePoint p)
    {
        p.x=(p.x-center_point.x)/scale;
        p.y=(center_point.y-p.y)/scale;

        p.x=(p.x+mercator_pos_x)*(180/Math.PI);
        // Inverse Gudermannian, 2·atan(exp(y)) − π/2, converted to degrees; y = 0 returns latitude
        // 0.
        p.y=(Math.atan(Math.exp(p.y+mercator_pos_y))-Math.PI/4)*2*(180/Math.PI);

        return  true;
    }

    @Override
    public void inverseTransformPoints(DoublePointBuffer pb)
    {
        int a;

        for(a=0;a<pb.size;a++)
        {
            pb.x[a]=(pb.x[a]-center_point.x)/scale;
            pb.y[a]=(center_point.y-pb.y[a])/scale;

            pb.x[a]=(pb.x[a]+mercator_pos_x)*(180/Math.PI);
            pb.y[a]=(Math.atan(Math.exp(pb.y[a]+mercator_pos_y))-Math.PI/4)*2*(180/Math.PI);
        }
    }




    @Override
    protected void copyFrom (DrawPointTransformation drawPointTransformation)
    {
        super.copyFrom(drawPointTransformation);

        this.scale=((MercatorTransformation)drawPointTransformation).scale;
        this.mercator_pos_x=((MercatorTransformation)drawPointTransformation).mercator_pos_x;
        this.mercator_pos_y=((MercatorTransformation)drawPointTransformation).mercator_pos_y;
    }

    @Override
    protected void updateTransform()
    {
        // Multiplied by 180/π because projected x is in radians, e.g. 800 / 2 degrees = 400 units
        // per degree ≈ 22918 per radian; calcPixelPerUnit converts back to per degree.
        scale =Math.max(target_bounding_box.dx,target_bounding_box.dy)/size*(180/Math.PI);
        mercator_pos_x=position.x*(Math.PI/180);
        mercator_pos_y=Math.log(Math.tan(Math.PI/4+position.y*(Math.PI/180)/2));


        super.updateTransform();
    }

    @Override
    protected double calcPixelPerUnit()
    {
        return  scale*(Math.PI/180);
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void moveRelative(double dx_f, double dy_f)
    {
        DoublePoint p;
        p=new DoublePoint();

        // dx_f and dy_f are fractions of half the target box measured from center_point, so dx_f =
        // 1 moves to the right edge; both are added, unlike the y subtraction in
        // LinearPointTransformation.
        p.x=center_point.x+target_bounding_box.dx*dx_f/2;
        p.y=center_point.y+target_bounding_box.dy*dy_f/2;

        if(this.inverseTransform(p)) setPosition(p);
    }

    @Override
    public double convertDegToMetricSize(double size)
    {
        // Divides by getXUnitPerMeter to turn a degree size into meters; convertMetricToDegSize
        // multiplies by it.
        return size/getXUnitPerMeter();
    }

    @Override
    public double convertMetricToDegSize(double size)
    {
        return size*getXUnitPerMeter();
    }


    @Override
    public void getTargetGeometry(DoubleGeometry tp)
    {
        // Transforms the world rectangle cut off at ±MERCATOR_MAX_LAT into the drawing outline.
        transformGeometry(source_geo,tp);
    }
}
