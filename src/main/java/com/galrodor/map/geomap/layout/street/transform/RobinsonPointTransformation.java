package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * This transformation does the Robinson projection of the whole world, from Robinson's table of
 * parallel lengths and distances at every 5 degrees of latitude, interpolated linearly in between.
 */


public class RobinsonPointTransformation extends DrawPointTransformation
{
    static DoubleGeometry source_geo=null; // Special source geo used to initialize target_geo.

    /**
     * Length of the parallel at 0, 5, ... 90 degrees latitude, relative to the equator.
     */
    static final double[] PLEN={
        1.0000, 0.9986, 0.9954, 0.9900, 0.9822, 0.9730, 0.9600, 0.9427, 0.9216, 0.8962,
        0.8679, 0.8350, 0.7986, 0.7597, 0.7186, 0.6732, 0.6213, 0.5722, 0.5322 };

    /**
     * Distance of the parallel at 0, 5, ... 90 degrees latitude from the equator, relative to the
     * pole's.
     */
    static final double[] PDFE={
        0.0000, 0.0620, 0.1240, 0.1860, 0.2480, 0.3100, 0.3720, 0.4340, 0.4958, 0.5571,
        0.6176, 0.6769, 0.7346, 0.7903, 0.8435, 0.8936, 0.9394, 0.9761, 1.0000 };

    /**
     * Scale factors of x and y on the unit sphere.
     */
    static final double FX=0.8487;
    static final double FY=1.3523;

    double  scale,robinson_pos_x,robinson_pos_y;

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props,locator);

        // Restrict the positions to the world the projection shows.
        const_min_pos_x=Math.max(const_min_pos_x,-180);
        const_min_pos_y=Math.max(const_min_pos_y,-90);

        const_max_pos_x=Math.min(const_max_pos_x,180);
        const_max_pos_y=Math.min(const_max_pos_y,90);
    }



    static
    {
        // The poles are straight lines, the edges at ±180 degrees are curved, so they get a point
        // at every table latitude.
        source_geo=new DoubleGeometry();
        source_geo.newArea(-180.0,-90.0);
        source_geo.addLinearCurve(180.0,-90.0);
        for(int lat=-85;lat<=90;lat+=5) source_geo.addLinearCurve(180.0,lat);
        source_geo.addLinearCurve(-180.0,90.0);
        for(int lat=85;lat>-90;lat-=5) source_geo.addLinearCurve(-180.0,lat);
    }


    /**
     * Maps longitude and latitude in degrees to Robinson coordinates on the unit sphere, in place:
     * the equator runs from -0.8487π to 0.8487π, the poles lie at ±1.3523.
     */
    public static void transformRobinson(DoublePoint p)
    {
        double lat=Math.min(Math.abs(p.y),90.0);
        int i=Math.min((int)(lat/5),PLEN.length-2);
        double t=(lat-i*5)/5;
        double plen=PLEN[i]+t*(PLEN[i+1]-PLEN[i]);
        double pdfe=PDFE[i]+t*(PDFE[i+1]-PDFE[i]);

        p.x=FX*plen*p.x*(Math.PI/180);
        p.y=(p.y<0) ? -FY*pdfe : FY*pdfe;
    }

    /**
     * Inverse of transformRobinson; y beyond the poles gives latitude ±90.
     */
    static void inverseTransformRobinson(DoublePoint p)
    {
        double pdfe=Math.min(Math.abs(p.y)/FY,1.0);
        int i=0;
        while(i<PDFE.length-2 && pdfe>PDFE[i+1]) i++;
        double t=(pdfe-PDFE[i])/(PDFE[i+1]-PDFE[i]);
        double plen=PLEN[i]+t*(PLEN[i+1]-PLEN[i]);
        double lat=(i+t)*5;

        p.x=p.x/(FX*plen)*(180/Math.PI);
        p.y=(p.y<0) ? -lat : lat;
    }


    @Override
    public boolean transform(DoublePoint p)
    {
        transformRobinson(p);

        p.x=center_point.x+(p.x-robinson_pos_x)*scale;
        // y is subtracted because target y grows downwards.
        p.y=center_point.y-(p.y-robinson_pos_y)*scale;

        return  true;
    }

    @Override
    public boolean transformPoints(DoublePointBuffer pb)
    {
        DoublePoint p=new DoublePoint();
        int a;

        for(a=0;a<pb.size;a++)
        {
            p.x=pb.x[a];
            p.y=pb.y[a];
            transform(p);
            pb.x[a]=p.x;
            pb.y[a]=p.y;
        }

        return true;
    }

    @Override
    public boolean inverseTransform(DoublePoint p)
    {
        p.x=(p.x-center_point.x)/scale+robinson_pos_x;
        p.y=(center_point.y-p.y)/scale+robinson_pos_y;

        inverseTransformRobinson(p);

        return  true;
    }

    @Override
    public void inverseTransformPoints(DoublePointBuffer pb)
    {
        DoublePoint p=new DoublePoint();
        int a;

        for(a=0;a<pb.size;a++)
        {
            p.x=pb.x[a];
            p.y=pb.y[a];
            inverseTransform(p);
            pb.x[a]=p.x;
            pb.y[a]=p.y;
        }
    }




    @Override
    protected void copyFrom (DrawPointTransformation drawPointTransformation)
    {
        super.copyFrom(drawPointTransformation);

        this.scale=((RobinsonPointTransformation)drawPointTransformation).scale;
        this.robinson_pos_x=((RobinsonPointTransformation)drawPointTransformation).robinson_pos_x;
        this.robinson_pos_y=((RobinsonPointTransformation)drawPointTransformation).robinson_pos_y;
    }

    @Override
    protected void updateTransform()
    {
        // Target units per Robinson unit, so that size degrees of the equator fill the larger side
        // of the target.
        scale =Math.max(target_bounding_box.dx,target_bounding_box.dy)/size*(180/Math.PI)/FX;
        // The projected position is computed once here and subtracted in every transform.
        DoublePoint p=new DoublePoint(position);
        transformRobinson(p);
        robinson_pos_x=p.x;
        robinson_pos_y=p.y;


        super.updateTransform();
    }

    @Override
    protected double calcPixelPerUnit()
    {
        // Target units per degree of the equator.
        return  scale*FX*(Math.PI/180);
    }

    //----------------------------------------------------------------------------------------------------

    @Override
    public void moveRelative(double dx_f, double dy_f)
    {
        DoublePoint p;
        p=new DoublePoint();

        p.x=center_point.x+target_bounding_box.dx*dx_f/2;
        p.y=center_point.y+target_bounding_box.dy*dy_f/2;

        if(this.inverseTransform(p)) setPosition(p);
    }

    @Override
    public double convertDegToMetricSize(double size)
    {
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
        transformGeometry(source_geo,tp);
    }
}
