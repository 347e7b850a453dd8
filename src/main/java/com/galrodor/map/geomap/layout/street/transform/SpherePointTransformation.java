/*
 * Projects longitude/latitude in degrees onto the screen as an orthographic view of a globe, and
 * maps screen positions back to degrees. updateTransform caches the sine and cosine of the view
 * latitude and the sphere radius in pixels (scale). Every projection method reads these together
 * with position and center_point, so results are only as current as the last updateTransform call.
 * Single points and point buffers are rejected when they lie on the far hemisphere, while whole
 * geometries are cut at the horizon, and hidden stretches of area outlines are replaced by arcs of
 * the sphere outline. Bounding boxes are converted both ways by sampling six points, and inverse
 * boxes that run past longitude 180 are split in two.
 */
package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.MathUtils;

public class SpherePointTransformation extends DrawPointTransformation {
    protected static final int MIN_INTERMEDIATE_POINTS = 10;
    protected static final int MAX_INTERMEDIATE_POINTS = 20;

    /**
     * Sphere radius in pixels: a point on the horizon lands exactly scale pixels from
     * center_point.
     */
    double				scale = 1;
    /**
     * Sine and cosine of -position.y, filled by updateTransform; they rotate the globe so the view
     * latitude faces the viewer.
     */
    private double		sin_pos_y;
    private double		cos_pos_y;
    /**
     * Scratch objects reused by the geometry and bounding-box methods instead of allocating per
     * call, so interleaved calls on one instance, for example from two threads, would overwrite
     * each other's intermediate values.
     */
    DoublePoint			p = new DoublePoint();
    DoublePoint			transformPoint = new DoublePoint();
    BoundingBox			transformBB = new BoundingBox();
    /**
     * Rotated unit-sphere coordinates as written by transform3d (x right, y up, z toward the
     * viewer). cur_3d and last_3d swap references after each vertex, so the previous vertex is
     * kept without copying.
     */
    double[]			cur_3d = new double[3];
    double[]			last_3d = new double[3];
    double[]			incut_3d = new double[3];
    double[]			outcut_3d = new double[3];
    double[]			firstcut_3d = new double[3];

    /**
     * Full longitude -180..180 and latitude -90..90, returned whenever the screen box cannot be
     * unprojected as a whole.
     */
    protected static final BoundingBox WORLD = new BoundingBox(-180, -90, 360, 180);
    
    protected void copyFrom(DrawPointTransformation t) {
        // The cast makes copying from any other DrawPointTransformation subclass fail with a
        // ClassCastException.
        SpherePointTransformation transform = (SpherePointTransformation)t;
        super.copyFrom(t);
        sin_pos_y = transform.sin_pos_y;
        cos_pos_y = transform.cos_pos_y;
        scale = transform.scale;
    }
    
    protected void updateTransform() {
        sin_pos_y = MathUtils.degSin(-position.y);
        cos_pos_y = MathUtils.degCos(-position.y);
        // size is the view span in degrees, converted to radians, so the larger target side covers
        // that arc. Example: an 800x600 target with size 180 gives scale = 800/π ≈ 254.6 px.
        scale = Math.max(target_bounding_box.dx, target_bounding_box.dy)/((size/180.0)*Math.PI);
        super.updateTransform();
    }
    
    /**
     * Orthographic projection in place: the point is turned into a unit vector relative to the
     * view longitude, then rotated about the horizontal axis by the view latitude. Example: the
     * point at the view position gives res_y = sin(-φ)cosφ + cos(-φ)sinφ = 0 and depth 1, so it
     * lands on center_point.
     */
    public boolean transform(DoublePoint p) {
        double x = p.x - position.x;
        double sin_y = MathUtils.degSin(p.y);
        double cos_y = MathUtils.degCos(p.y);
        double sin_x = MathUtils.degSin(x);
        double cos_x = MathUtils.degCos(x);
        
        double p_x = sin_x*cos_y;
        double p_y = sin_y;
        double p_z = cos_y*cos_x;
        
        // Only x and y reach the screen; the rotated depth in the test below decides visibility.
        double res_x = p_x;
        double res_y = sin_pos_y*p_z + cos_pos_y*p_y;
        // point on the far side of the sphere
        if (cos_pos_y*p_z - sin_pos_y*p_y<0) {
            // On false, p keeps its input degrees.
            return false;
        } else {
            p.x = center_point.x + scale*res_x;
            // Subtracted because screen y grows downward while latitude grows northward.
            p.y = center_point.y - scale*res_y;
            return true;
        }
    }
    
    /**
     * Same math as transform, applied to each buffer entry in place.
     */
    public boolean transformPoints(DoublePointBuffer points)
    {
        int size = points.size;
        double[] x = points.x;
        double[] y = points.y;
        for(int i=0;i<size;i++) {
            double tx = x[i] - position.x;
            double sin_y = MathUtils.degSin(y[i]);
            double cos_y = MathUtils.degCos(y[i]);
            double sin_x = MathUtils.degSin(tx);
            double cos_x = MathUtils.degCos(tx);
            
            double p_x = sin_x*cos_y;
            double p_y = sin_y;
            double p_z = cos_y*cos_x;
            
            double res_x = p_x;
            double res_y = sin_pos_y*p_z + cos_pos_y*p_y;
            
            // point on the far side of the sphere
            if (cos_pos_y*p_z - sin_pos_y*p_y<0) {
                // Stops at the first hidden point, so entries before it are already in pixels and
                // the rest are still in degrees.
                return false;
            } else {
                x[i] = center_point.x + scale*res_x;
                y[i] = center_point.y - scale*res_y;
            }
        }
        return true;
    }
    
    /**
     * Reverses transform: the pixel offset gives the x and y of a unit vector, the
     * front-hemisphere depth is rebuilt, and the latitude rotation is undone before reading angles
     * back.
     */
    public boolean inverseTransform(DoublePoint p) {
        double p_x = (p.x - center_point.x)/scale;
        double p_y = (center_point.y - p.y)/scale;
        double p_z = p_x*p_x + p_y*p_y;
        // Points outside the sphere disc (distance over one radius) have no position on the globe;
        // p is left unchanged.
        if (p_z>1) {
            return false;
        } else {
            // Square root of 1 - x² - y² picks the depth on the visible hemisphere, the only one
            // transform ever draws.
            p_z = Math.sqrt(1.0 - p_z);
            double res_x = p_x;
            double res_y = -sin_pos_y*p_z + cos_pos_y*p_y;
            double res_z = cos_pos_y*p_z + sin_pos_y*p_y;
            
            // Clamped before degAsin because rounding can push the value just past ±1.
            if (res_y<=-1) {
                p.y = -90;
            } else if (res_y>=1) {
                p.y = 90;
            } else {
                p.y = MathUtils.degAsin(res_y);
            }
            double cos_y = MathUtils.degCos(p.y);
            // At a pole every longitude is the same point, so 0 is used.
            if (cos_y==0) {
                p.x = 0;
            } else {
                double cos_x = res_z/cos_y;
                if (cos_x>=1) {
                    p.x = 0;
                } else if (cos_x<=-1) {
                    p.x = 180;
                } else {
                    // The sign of res_x/cos_y is the sign of the longitude sine, which picks
                    // between acos and its mirror 360 - acos.
                    if (res_x/cos_y>=0) {
                        p.x = MathUtils.degAcos(cos_x);
                    } else {
                        p.x = 360 - MathUtils.degAcos(cos_x);
                    }
                }
            }
            p.x += position.x;
            // Brings the sum back into -180..180. Example: acos 300 with position.x 100 gives 400,
            // then 40; a sum of 250 only passes the second step and becomes -110.
            p.x -= (int)(p.x/360.0)*360;
            if (p.x > 180) {
                p.x -= 360;
            }
            return true;
        }
    }
    
    /**
     * Vectorised inverseTransform that keeps going past bad entries instead of returning early.
     */
    public void inverseTransformPoints(DoublePointBuffer points)
    {
        for(int i=0;i<points.size;i++) {
            double p_x = (points.x[i] - center_point.x)/scale;
            double p_y = (center_point.y - points.y[i])/scale;
            double p_z = p_x*p_x + p_y*p_y;
            if (p_z>1) {
                // Points off the disc get NaN in x and keep their old y; callers must test x for
                // NaN.
                points.x[i] = Double.NaN; // invalid => continue
            } else {
                p_z = Math.sqrt(1.0 - p_z);
                double res_x = p_x;
                double res_y = -sin_pos_y*p_z + cos_pos_y*p_y;
                double res_z = cos_pos_y*p_z + sin_pos_y*p_y;

                double x;
                double y;

                if (res_y<-1) {
                    y = -90;
                } else if (res_y>1) {
                    y = 90;
                } else {
                    y = MathUtils.degAsin(res_y);
                }
                double cos_y = MathUtils.degCos(y);
                if (cos_y==0) {
                    x = 0;
                } else {
                    double cos_x = res_z/cos_y;
                    if (cos_x>=1) {
                        x = 0;
                    } else if (cos_x<=-1) {
                        x = 180;
                    } else {
                        if (res_x/cos_y>=0) {
                            x = MathUtils.degAcos(cos_x);
                        } else {
                            x = 360 - MathUtils.degAcos(cos_x);
                        }
                    }
                }
                x += position.x;
                x -= (int)(x/360.0)*360;
                if (x > 180) {
                    x -= 360;
                }
                points.x[i] = x;
                points.y[i] = y;
            }
        }
    }
    
    /**
     * Replaces bb with the screen box around its four corners and the midpoints of its top and
     * bottom edges, and returns false as soon as one of them lies on the far side. bb may already
     * hold some projected points when false is returned.
     */
    @Override
    public boolean transformBoundingBox(BoundingBox bb) {
        //return true when bb is visible, return false when not visible;
        transformBB.setTo(bb);
        transformPoint.x = transformBB.x;
        transformPoint.y = transformBB.y;
        
        if(!transform(transformPoint)){
            return false;
        }
        else{
            // addFirstPoint restarts bb at this point and each addNextPoint widens it, which is
            // why the original is copied into transformBB first.
            bb.addFirstPoint(transformPoint);
        }
        
      //create two more points and put them in bb
        transformPoint.x = transformBB.x + transformBB.dx/2.0d;
        transformPoint.y = transformBB.y;              
        if(!transform(transformPoint)){
            return false;
        }
        else{
            bb.addNextPoint(transformPoint);
        }
        
        transformPoint.x = transformBB.x + transformBB.dx;
        transformPoint.y = transformBB.y ;
        if(!transform(transformPoint)){
            return false;
        }
        else{
            bb.addNextPoint(transformPoint);
        }
        
        //create another three point and put them in bb
        transformPoint.x = transformBB.x;
        transformPoint.y = transformBB.y+ transformBB.dy;
        if(!transform(transformPoint)){
            return false;
        }
        else{
            bb.addNextPoint(transformPoint);
        }
        
        transformPoint.x = transformBB.x+transformBB.dx/2.0d;
        transformPoint.y = transformBB.y+transformBB.dy;
        if(!transform(transformPoint)){
            return false;
        }
        else{
            bb.addNextPoint(transformPoint);
        }
        
        transformPoint.x = transformBB.x+transformBB.dx;
        transformPoint.y = transformBB.y+transformBB.dy;
        if(!transform(transformPoint)){
            return false;
        }
        else{
            bb.addNextPoint(transformPoint);
        }
        
        return true;
    }

    /**
     * Unprojects six screen points (corners and the midpoints of the top and bottom edges) into
     * transformBB and writes the resulting longitude/latitude boxes into buffer. The nesting means
     * every point must lie on the sphere; if one misses, buffer receives WORLD instead. Always
     * returns true.
     */
    public boolean inverseTransformBoundingBox(BoundingBox bb, BoundingRegion buffer) {
        double last_x = 0;
        buffer.clear();
        boolean world = true;
        
        transformPoint.x = bb.x;
        transformPoint.y = bb.y;
        if (inverseTransform(transformPoint)) {
            last_x = transformPoint.x;
            // Restarts transformBB from this point, so nothing left from earlier calls carries
            // over.
            transformBB.addFirstPoint(transformPoint);
            transformPoint.x = bb.x + bb.dx/2.0d;
            transformPoint.y = bb.y;
            if (inverseTransform(transformPoint)) {
                // Keeps longitudes increasing along each edge: a value below the previous one
                // means the edge crossed 180. Example: 170 followed by -175 becomes 185.
                if (transformPoint.x < last_x) {
                    transformPoint.x += 360.0d;
                }
                last_x = transformPoint.x;
                transformBB.addNextPoint(transformPoint);
                transformPoint.x = bb.x + bb.dx;
                transformPoint.y = bb.y;
                if (inverseTransform(transformPoint)) {
                    if (transformPoint.x < last_x) {
                        transformPoint.x += 360.0d;
                    }
                    transformBB.addNextPoint(transformPoint);
                    transformPoint.x = bb.x;
                    transformPoint.y = bb.y + bb.dy;
                    if (inverseTransform(transformPoint)) {
                        // The bottom edge starts its own run from its left corner, not from the
                        // top edge's last value.
                        last_x = transformPoint.x;
                        transformBB.addNextPoint(transformPoint);
                        transformPoint.x = bb.x + bb.dx/2.0d;
                        transformPoint.y = bb.y + bb.dy;
                        if (inverseTransform(transformPoint)) {
                            if (transformPoint.x < last_x) {
                                transformPoint.x += 360.0d;
                            }
                            last_x = transformPoint.x;
                            transformBB.addNextPoint(transformPoint);
                            transformPoint.x = bb.x + bb.dx;
                            transformPoint.y = bb.y + bb.dy;
                            if (inverseTransform(transformPoint)) {
                                // All six points lie on the sphere, so a real box replaces the
                                // WORLD fallback.
                                world = false;
                                if (transformPoint.x < last_x) {
                                    transformPoint.x += 360.0d;
                                }
                                transformBB.addNextPoint(transformPoint);                
                                
                                // A pole visible on screen inside bb means every longitude at that
                                // latitude is shown, so the box grows to -180..180 and to the
                                // pole's latitude.
                                transformPoint.x = 0;
                                transformPoint.y = 90;
                                if (transform(transformPoint)) {
                                    //check if the north pole is in the bounding box.
                                    if (bb.contains(transformPoint)) { 
                                        transformBB.addNextPoint(-180, 90);
                                        transformBB.addNextPoint(180, 90);
                                    }
                                }           
                                transformPoint.x = 0;
                                transformPoint.y = -90;
                                if (transform(transformPoint)) {
                                    //check if the south pole is in the bounding box.
                                    if (bb.contains(transformPoint)) { 
                                        transformBB.addNextPoint(-180, -90);
                                        transformBB.addNextPoint(180, -90);
                                    }
                                }
                                // the bounding box crosses the dateline.
                                if (transformBB.x + transformBB.dx > 180) {
                                    // Only a pole can pull x to -180 while the unwrapped right
                                    // edge is past 180, so the box is cut to one full-width span.
                                    if (transformBB.x == -180) {
                                        // the complete world
                                        transformBB.dx = 360;
                                        buffer.addBoundingBox(transformBB);
                                    } else {
                                        // the bounding box is split along the dateline
                                        buffer.addBoundingBox(transformBB.x, transformBB.y, 180 - transformBB.x, transformBB.dy);
                                        // Example: x = 170, dx = 20 yields (170, y, 10, dy) and
                                        // (-180, y, 10, dy).
                                        buffer.addBoundingBox(-180, transformBB.y, transformBB.x + transformBB.dx - 180, transformBB.dy);
                                    }
                                } else {
                                    // the bounding box inside the dateline
                                    buffer.addBoundingBox(transformBB);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Reached when any sample point fell outside the sphere disc.
        if (world) {
            // an invalid bounding box with world extension
            buffer.addBoundingBox(WORLD);
        }
        
        return true;
    }

    /**
     * Reciprocal of the view size in radians; size 180 gives 1/π ≈ 0.318.
     */
    public double getHeightScale() {
        return 1.0d/((size*Math.PI)/180.0d);
    }

    /**
     * Pixels per degree of arc at the view center: radius times π/180. Example: scale 254.6 gives
     * about 4.44.
     */
    protected double calcPixelPerUnit() {
        return scale/180.0d*Math.PI;
    }
    /**
     * Horizontal degrees shrink with the cosine of latitude; at latitude 60 the value above halves
     * to about 2.22.
     */
    public double getPixelPerUnitX(){
        return scale/180.0d*Math.PI*Math.cos(getPosition().y*Math.PI/180.0d);
    }
    
    public double getPixelPerUnitY(){
        return scale/180.0d*Math.PI;
    }
    /**
     * dx and dy are multiplied by the number of degrees the whole target spans, so 1 moves the
     * view by one screen width or height. Spans are capped at 180 degrees horizontally and 90
     * vertically, and only longitude is normalised here.
     */
    public void moveRelative(double dx, double dy) {
        double diff_x = target_bounding_box.dx/getPixelPerUnitX();
        double diff_y = target_bounding_box.dy/getPixelPerUnitY();
        
        if(diff_x>180.0d){
            diff_x = 180.0d;
        }
        if(diff_x<-180.0d){
            diff_x = -180.0d;
        }
        if(diff_y>90.0d){
            diff_y = 90.0d;
        }
        if(diff_y<-90.0d){
            diff_y = -90.0d;
        }
        
        double x = GeometryUtils.normalizeDeg180(position.x + diff_x*dx);
        double y = (position.y + diff_y*dy);
        super.setPosition(x, y);
    }
    
    /**
     * Linear interpolation of position and size for an animation step at ratio 0..1, taking the
     * shorter way around in longitude.
     */
    public DrawPointTransformation getIntermediateTransformation(DrawPointTransformation target, double ratio) {
        double source_x = GeometryUtils.normalizeDeg180(position.x);
        double source_y = position.y;
        double target_x = GeometryUtils.normalizeDeg180(target.position.x);
        double target_y = target.position.y;

        // Moves the target longitude within 180 of the source. Example: source 170 and target -170
        // make the target 190; ratio 0.5 gives 180.
        if (180 + target_x<source_x) {
            target_x += 360;
        }
        if (target_x - 180 > source_x) {
            target_x -= 360;
        }

        double current_pos_x = GeometryUtils.normalizeDeg180((1-ratio)*source_x + ratio*target_x);
        double current_pos_y = (1-ratio)*source_y + ratio*target_y;
        double current_size = (1-ratio)*getSize() + target.getSize()*ratio;

        // The clone carries this transform's settings; only the interpolated position and size are
        // changed.
        SpherePointTransformation result = (SpherePointTransformation)cloneTransform();
        result.setPosition(current_pos_x, current_pos_y);
        result.setSize(current_size);
        
        return result;
    }

    /**
     * Projects every primitive of source into target, cutting lines and areas at the horizon
     * instead of dropping them as transform would.
     */
    public void transformGeometryNoClip(DoubleGeometry source, DoubleGeometry target) {
        target.clear();
        int size = source.size;
        for(int index=0;index<size;) {
            byte type = source.types[index];
            if (type==DoubleGeometry.TYPE_POINT) {
                transformPrimPoint(source, index, target);
                index++;
            } else if (type==DoubleGeometry.TYPE_LINE) {
                int end_index = source.nextPrimitive(index+1);
                transformPrimLine(source, index, end_index, target);
                index = end_index;
            } else if (type==DoubleGeometry.TYPE_AREA) {
                int end_index = source.nextPrimitive(index+1);
                // Records whether the outer ring produced any output, because following rings are
                // emitted as parts only after some area exists.
                boolean area_added = transformPrimArea(source, index, end_index, target, false);
                index = end_index;
                
                while(index<size && source.types[index]==DoubleGeometry.TYPE_AREA_PART) {
                    end_index = source.nextPrimitive(index+1);
                    
                    if (area_added) {
                        transformPrimArea(source, index, end_index, target, true);
                    } else {
                        // While no ring has produced output yet, the next visible part is written
                        // as a new area, so target never starts with a part that has no area.
                        area_added = transformPrimArea(source, index, end_index, target, false);
                    }
                    index = end_index;
                }
            } else {
                // Unrecognised entries advance one index so the loop always ends.
                index++;
            }
        }
    }

    /**
     * A hidden point is simply omitted.
     */
    private final void transformPrimPoint(DoubleGeometry source, int index, DoubleGeometry target) {
        p.x = source.x[index];
        p.y = source.y[index];
        if (transform(p)) {
            target.newPoint(p.x, p.y);
        }
    }

    /**
     * Finds where segment p1 to p2 crosses depth 0 by linear interpolation, then pushes that point
     * out onto the unit circle, the drawn horizon. Example: depths 0.2 and -0.6 give fac = 0.25.
     * Callers pass points on opposite sides, so the depths differ.
     */
    private final void computeHorizonCut(double[] p1, double[] p2, double[] result) {
        double px, py;
        double fac;
        fac = p1[2]/(p1[2]-p2[2]);
        px = ((1-fac)*p1[0] + fac*p2[0]);
        py = ((1-fac)*p1[1] + fac*p2[1]);
        // The straight chord dips inside the sphere, so rescaling to length 1 places the cut on
        // the outline itself.
        double len = Math.sqrt(px*px+py*py);
        result[0] = px/len;
        result[1] = py/len;
        result[2] = 0;
    }
    
    /**
     * Each run of visible vertices becomes its own line; hidden vertices are dropped and the
     * segments crossing the horizon are ended or started at the cut point.
     */
    private final void transformPrimLine(DoubleGeometry source, int start, int end, DoubleGeometry target) {
        for(int i=start;i<end;i++) {
            transform3d(source.x[i], source.y[i], cur_3d);
            if (cur_3d[2]>=0) {
                // A visible first vertex opens the first line; a hidden one leaves nothing open
                // until a vertex becomes visible.
                if (i==start) {
                    project3d(cur_3d, p);
                    target.newLine(p.x, p.y);
                } else {
                    // cut line
                    if (last_3d[2]<0) {
                        // Coming back from the far side: a new line starts on the horizon before
                        // this vertex is added.
                        computeHorizonCut(last_3d, cur_3d, incut_3d);
                        project3d(incut_3d, p);
                        target.newLine(p.x, p.y);
                    }
                    project3d(cur_3d, p);
                    target.addLinearCurve(p.x, p.y);
                }
            } else if (i>start && last_3d[2]>=0) {
                // Leaving the visible side: the current line ends on the horizon; later hidden
                // vertices add nothing.
                computeHorizonCut(last_3d, cur_3d, outcut_3d);
                project3d(outcut_3d, p);
                target.addLinearCurve(p.x, p.y);
            }
            // Swap, not copy, so last_3d holds this vertex when the next one is processed.
            double[] tmp = last_3d;
            last_3d = cur_3d;
            cur_3d = tmp;
        }
    }

    /**
     * Like transformPrimLine but for a closed ring: the gap left while the ring is hidden is
     * bridged along the horizon so the result stays one closed polygon. Returns whether anything
     * was added to target.
     */
    private final boolean transformPrimArea(DoubleGeometry source, int start, int end, DoubleGeometry target, boolean part) {
        int init_target_size = target.size;
        byte area_type = part ? DoubleGeometry.TYPE_AREA_PART : DoubleGeometry.TYPE_AREA;
        boolean first_cut_inwards = false;
        for(int i=start;i<=end;i++) {
            // Indexes start..end-1 visit the vertices and the extra pass at i == end revisits
            // start to close the ring.
            int index = i<end ? i : i==start ? i : start;
            // When the last stored vertex already equals the first, the ring is closed and the
            // extra pass is skipped.
            if (i==end && source.x[start]==source.x[i-1] && source.y[start]==source.y[i-1]) {
                break;
            }
            transform3d(source.x[index], source.y[index], cur_3d);
            if (cur_3d[2]>=0) {
                if (i==start) {
                    project3d(cur_3d, p);
                    target.addPoint(area_type, p.x, p.y);
                } else {
                    // cut line
                    if (last_3d[2]<0) {
                        computeHorizonCut(last_3d, cur_3d, incut_3d);
                        // Joins the point where the ring left the visible side (outcut_3d) to
                        // where it returns, following the horizon.
                        if (target.size!=init_target_size) {
                            addIntermediatePoints(outcut_3d, incut_3d, target);
                        } else {
                            // Nothing emitted yet means the ring began hidden; this first entry
                            // point is kept so the ring can be closed to it after the loop.
                            first_cut_inwards = true;
                            firstcut_3d[0] = incut_3d[0];
                            firstcut_3d[1] = incut_3d[1];
                            firstcut_3d[2] = incut_3d[2];
                        }
                        project3d(incut_3d, p);
                        // The first output point of a ring must open the area or part; later ones
                        // extend it.
                        if (target.size==init_target_size) {
                            target.addPoint(area_type, p.x, p.y);
                        } else {
                            target.addLinearCurve(p.x, p.y);
                        }
                    }
                    project3d(cur_3d, p);
                    target.addLinearCurve(p.x, p.y);
                }
            } else if (i>start && last_3d[2]>=0) {
                computeHorizonCut(last_3d, cur_3d, outcut_3d);
                project3d(outcut_3d, p);
                target.addLinearCurve(p.x, p.y);
            }
            double[] tmp = last_3d;
            last_3d = cur_3d;
            cur_3d = tmp;
        }
        // A ring that began hidden ends with its last exit, so the horizon arc from that exit back
        // to the first entry closes it.
        if (target.size!=init_target_size) {
            if (first_cut_inwards) {
                addIntermediatePoints(outcut_3d, firstcut_3d, target);
            }
            return true;
        }
        // Nothing visible: the ring left no trace in target.
        return false;
    }

    /**
     * Shared core of transform: rotates a longitude/latitude into the view frame without
     * projecting, so callers can look at depth and interpolate before going to pixels.
     */
    private final void transform3d(double x, double y, double[] result) {
        x = x - position.x;
        double sin_y = MathUtils.degSin(y);
        double cos_y = MathUtils.degCos(y);
        double sin_x = MathUtils.degSin(x);
        double cos_x = MathUtils.degCos(x);
        
        double p_x = sin_x*cos_y;
        double p_y = sin_y;
        double p_z = cos_y*cos_x;
        
        result[0] = p_x;
        result[1] = sin_pos_y*p_z + cos_pos_y*p_y;
        // Depth toward the viewer; negative means the far hemisphere.
        result[2] = cos_pos_y*p_z - sin_pos_y*p_y;
    }

    /**
     * Unit-sphere x and y to pixels, with y flipped for the screen.
     */
    private final void project3d(double[] p3d, DoublePoint p) {
        p.x = (center_point.x + p3d[0]*scale);
        p.y = (center_point.y - p3d[1]*scale);
    }

    // adds points along the horizon circle between the two cut points
    private final void addIntermediatePoints(double[] p1, double[] p2, DoubleGeometry target) {
        // Points are placed on multiples of 5 degrees between the two cut angles. Example: 350 and
        // 20 become 350 and 380, a 30 degree gap, giving 350, 355, … 380.
        double ang1 = GeometryUtils.getDegAngle(p1[0], p1[1]);
        double ang2 = GeometryUtils.getDegAngle(p2[0], p2[1]);
        if (ang2 < ang1) {
            ang2 += 360;
        }
        if (ang2 - ang1 <= 180) {
            int start = (int)(Math.ceil(ang1/5))*5;
            int end = (int)(Math.floor(ang2/5))*5;
            for(int i=start;i<=end;i+=5) {
                target.addLinearCurve(center_point.x + MathUtils.degCos(i)*scale,
                                      center_point.y - MathUtils.degSin(i)*scale);
            }
        } else {
            // A gap over 180 is walked the other way. Example: 10 and 300 run downward from 10 to
            // ceil(-60/5)*5 = -60.
            int start = (int)(Math.floor(ang1/5))*5;
            int end = (int)(Math.ceil((ang2-360)/5))*5;
            for(int i=start;i>=end;i-=5) {
                target.addLinearCurve(center_point.x + MathUtils.degCos(i)*scale,
                                      center_point.y - MathUtils.degSin(i)*scale);
            }
        }
    }

    /**
     * No triangle clipping is done for this projection.
     */
    protected void clipTriangle() {
    }

    //sphere doesnot need a mesh so the target geometry is empty.
    public void getMesh(DoubleGeometry geo) {
        geo.clear();
    }

    /**
     * Fills geometry with the drawable region: the target rectangle when the radius exceeds the
     * larger target side, otherwise the outline of the sphere disc.
     */
    public void getTargetGeometry(DoubleGeometry geometry) {
        if(scale>target_bounding_box.getMaxExtension()){ // the sphere covers the whole target area.
            final BoundingBox b = target_bounding_box;
            geometry.newArea(b.x, b.y);
            geometry.addLinearCurve(b.x+b.dx, b.y);
            geometry.addLinearCurve(b.x+b.dx, b.y+b.dy);
            geometry.addLinearCurve(b.x, b.y+b.dy);
            
        }
        else{ //outline of the sphere
            // 72 vertices at 0, 5, … 355 degrees approximate the circle; the area is left for the
            // consumer to close.
            for(int i=0;i<360;i+=5) {
                final double x = center_point.x + MathUtils.degCos(i)*scale;
                final double y = center_point.y - MathUtils.degSin(i)*scale;
                if(i==0){
                    geometry.newArea(x,y);
                }
                else{
                    geometry.addLinearCurve(x, y);
                }
            }       
        }
    }
}
