package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.geo.alg.Generalizer;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

/**
 * Transformation for display (optionally including clipping)
 */
public abstract class DrawPointTransformation implements Initializable
{

	//---------------------------------------------------------------
	// configurable constants
	//---------------------------------------------------------------

	/**
	 * minimal displayed height (degree) (default 0.00001)
	 */
	protected double const_min_size = 0.00001;

	/**
	 * maximal displayed height (degree) (default 360)
	 */
	protected double const_max_size = 360;

	/**
	 * minimum x position (degree) (default -180)
	 */
	protected double const_min_pos_x = -180;

	/**
	 * minimum y position (degree) (default -90)
	 */
	protected double const_min_pos_y = -90;

	/**
	 * maximum x position (degree) (default 180)
	 */
	protected double const_max_pos_x = 180;

	/**
	 * maximum y position (degree) (default 90)
	 */
	protected double const_max_pos_y = 90;

	/**
	 * relative x screen position where to draw centered objects (0=left,1=right) (default 0.5)
	 */
	protected double const_rel_center_x = 0.5;

	/**
	 * relative y screen position where to draw centered objects (0-top,1=bottom) (default 0.5)
	 */
	protected double const_rel_center_y = 0.5;

	//---------------------------------------------------------------
	// variable status
	//---------------------------------------------------------------

	/**
	 * center position of displayed area in degree (x=longitude,y=latitude)
	 */
	protected DoublePoint position = new DoublePoint();

	/**
	 * displayed height in degree
	 */
	protected double size = 0;

	/**
	 * rotation angle (horizontal = 0)
	 */
	protected double rotation = 0;

	/**
	 * fine resolution adjustment (default 1)
	 */
	public double magnification = 1;

	/**
	 * fine detail adjustment (default 1)
	 */
	public double detail = 1;

	/**
	 * fine quality adjustment (default 1)
	 */
	public double quality = 1;

	/**
	 * source space region to display (cartographic degree)
	 */
	protected BoundingRegion source_bounding_boxes = new BoundingRegion();

	/**
	 * target space region to display (pixels)
	 */
	protected BoundingBox target_bounding_box = new BoundingBox();

	/**
	 * anchor point for centered objects (position on display)
	 */
	protected DoublePoint center_point = new DoublePoint();

	/**
	 * precision for draw operations (pixels)
	 */
	protected double draw_precision = 1.0;

	/**
	 * interface to clipping engine
	 */
	protected BBClippingEngine clipping_engine = null;

	//---------------------------------------------------------------
	// public variables for speedup
	//---------------------------------------------------------------

	/**
	 * real pixel per unit for area display (pixels)
	 */
	public double readonly_ppu = -1;

	/**
	 * pixel per unit for high quality vector data (pixels)
	 */
	public double quality_ppu = -1;

	/**
	 * pixel per unit for high detail vector data (pixels)
	 */
	public double detail_ppu = -1;

	/**
	 * logarithm of an approximate pixel per unit value for raster image data
	 */
	public double log_ppu = -1;

	/**
	 * cached Geometry
	 */
	protected DoubleGeometry cached_geometry = new DoubleGeometry();

	/**
	 * Infinity means no limit. These limits are checked only in setTargetBoundingBox.
	 */
	protected double _max_output_width = Double.POSITIVE_INFINITY;
	protected double _max_output_height = Double.POSITIVE_INFINITY;
	protected double _max_output_size = Double.POSITIVE_INFINITY;

	/**
	 * These are scratch objects reused across calls. Concurrent transform calls would overwrite
	 * _transform_point.
	 */
	protected BoundingBox _shape_bb = new BoundingBox();
	protected BoundingRegion _ext_source_bounding_boxes = new BoundingRegion();
	protected BoundingBox _ext_target_bounding_box = new BoundingBox();
	protected double _target_bb_extension = 0;
	protected DoublePoint _transform_point = new DoublePoint();
	protected double generalize_dist = 0;

	//---------------------------------------------------------------
	// public functions clipping and drawing
	//---------------------------------------------------------------

	/**
	 * set geometry buffer for clipping
	 * @param geometry cahce buffer
	 */
	public void setCachedGeometry(DoubleGeometry geometry)
	{
		// The buffer is stored by reference and reused as scratch by transformGeometry and
		// transformShape.
		this.cached_geometry = geometry;
	}

	/**
	 * set clipping engine
	 * @param engine clipping sub engine
	 */
	public void setClippingEngine(BBClippingEngine engine)
	{
		this.clipping_engine = engine;
		// Installing an engine resets the extension to 0 and pushes the unextended target box to
		// it as the clipping rectangle.
		setTargetBoundingBoxExtension(0);
	}

	/**
	 * get clipping engine
	 * @return clipping engine
	 */
	public BBClippingEngine getClippingEngine()
	{
		return this.clipping_engine;
	}

	/**
	 * set target bounding box extension for clipping and extended rectangle
	 * @param extension size of the extension
	 */
	public void setTargetBoundingBoxExtension(double extension)
	{
		this._target_bb_extension = extension;

		// The extended target box must be built before it is mapped back to source space and
		// handed to the clipping engine.
		this._ext_target_bounding_box.setTo(target_bounding_box);
		this._ext_target_bounding_box.extend(extension);

		inverseTransformBoundingBox(this._ext_target_bounding_box,this._ext_source_bounding_boxes);

		if(this.clipping_engine!=null) this.clipping_engine.setClippingRect(this._ext_target_bounding_box);
	}

	/**
	 * get target bounding box extension for clipping and extended rectangle
	 * @return size of the extension
	 */
	public double getTargetBoundingBoxExtension()
	{
		return this._target_bb_extension;
	}

	//---------------------------------------------------------------
	// public functions quality adjustment
	//---------------------------------------------------------------

	/**
	 * set magnification
	 * @param value magnification
	 */
	public void setMagnification(double value)
	{
		this.magnification = value;
		updatePPU();
	}

	/**
	 * get magnification
	 * @return magnification
	 */
	public double getMagnification()
	{
		return this.magnification;
	}

	/**
	 * set detail factor
	 * @param value detail factor
	 */
	public void setDetail(double value)
	{
		this.detail = value;
		updatePPU();
	}

	/**
	 * get detail factor
	 * @return detail factor
	 */
	public double getDetail()
	{
		return this.detail;
	}

	/**
	 * set quality factor
	 * @param value quality factor
	 */
	public void setQuality(double value)
	{
		this.quality = value;
		updatePPU();
	}

	/**
	 * get quality factor
	 * @return quality factor
	 */
	public double getQuality()
	{
		return this.quality;
	}

	//---------------------------------------------------------------
	// public functions for setup
	//---------------------------------------------------------------

	/**
	 * set bounds
	 * @param min_x minimal x position
	 * @param min_y minimal y position
	 * @param max_x maximal x position
	 * @param max_y maximal y position
	 * @param min_size minimal display size in degree
	 * @param max_size maximal display size in degree
	 */
	public void setBounds(double min_x,double min_y,double max_x,double max_y,double min_size,double max_size)
	{
		this.const_min_pos_x = min_x;
		this.const_min_pos_y = min_y;
		this.const_max_pos_x = max_x;
		this.const_max_pos_y = max_y;
		this.const_min_size = min_size;
		this.const_max_size = max_size;
	}

	/**
	 * set up transform
	 * @param props properties
	 * @param locator locator to gather other resources
	 */
	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		const_min_size=props.getDouble("minSize",0.00001);
		const_max_size=props.getDouble("maxSize",360);
		const_min_pos_x=props.getDouble("minPosX",-180);
		const_max_pos_x=props.getDouble("maxPosX",180);
		const_min_pos_y=props.getDouble("minPosY",-90);
		const_max_pos_y=props.getDouble("maxPosY",90);

		this._max_output_width=props.getDouble("maxOutputWidth",Double.POSITIVE_INFINITY);
		this._max_output_height=props.getDouble("maxOutputHeight",Double.POSITIVE_INFINITY);
		double max_output_default=Double.POSITIVE_INFINITY;
		// The area limit defaults to width times height only when both are finite. For example,
		// 2000 by 1500 gives 3,000,000 pixels.
		if(this._max_output_width!=Double.POSITIVE_INFINITY && this._max_output_height!=Double.POSITIVE_INFINITY)
		{
			max_output_default=this._max_output_width*this._max_output_height;
		}
		this._max_output_size=props.getDouble("maxOutputSize",max_output_default);

		double x=props.getDouble("initPosX",position.x);
		double y=props.getDouble("initPosY",position.y);
		setPosition(x,y);

		// This is read after setPosition because metric sizes depend on position.y through
		// getXUnitPerMeter. A bad string propagates out of init as an exception.
		String size_str=props.getString("initSize",null);
		if(size_str!=null) setSize(parseSize(size_str));

		const_rel_center_x=props.getDouble("screenCenterX",0.5);
		const_rel_center_y=props.getDouble("screenCenterY",0.5);

		// These are assigned without updatePPU. The derived ppu values change only at the next
		// updatePPU or updateTransform.
		magnification=props.getDouble("magnification",1);
		detail=props.getDouble("detail",1);
		quality=props.getDouble("quality",1);
	}

	//---------------------------------------------------------------
	// public functions for transformation
	//---------------------------------------------------------------

	/** map source point to target point
	 * @param in source point
	 * @param out target point
	 * @return true if transformation defined
	 */
	public boolean transform(DoublePoint in,DoublePoint out)
	{
		// Copying before transforming lets in and out be the same object.
		out.x=in.x;
		out.y=in.y;
		return transform(out);
	}

	/** map source point to target point
	 * @param p transformed source point (modified)
	 * @return true if transformation defined
	 */
	public abstract boolean transform(DoublePoint p);

	/**
	 * inverse map target point to source point
	 * @param p transformed target point (modified)
	 * @return true if transformation defined
	 */
	public abstract boolean inverseTransform(DoublePoint p);

	/** map source points to target points
	 * @param points source points (modified)
	 * @return true if transformation defined
	 */
	public abstract boolean transformPoints(DoublePointBuffer points);

	/**
	 * inverse map target points to source points
	 * @param points transformed target points (modified)
	 */
	public abstract void inverseTransformPoints(DoublePointBuffer points);

	/**
	 * clone transformation
	 * @return transformation
	 */
	public DrawPointTransformation cloneTransform()
	{
		DrawPointTransformation result=null;

		try
		{
			// This needs an accessible no-argument constructor. It returns null if instantiation
			// fails.
			result=getClass().newInstance();
		}
		catch(Exception e) { e.printStackTrace(); return null; }

		result.copyFrom(this);
		return result;
	}

	/**
	 * get mesh
	 * @param geometry mesh geometry for image display for large view changes
	 */
	public void getMesh(DoubleGeometry geometry)
	{
		// The base class yields an empty mesh.
		geometry.clear();
	}

	/**
	 * get geometry applied to target space coordinates
	 * @param geometry transformation geometry for vector lines display
	 */
	public void getTargetGeometry(DoubleGeometry geometry)
	{
		geometry.clear();
	}

	/**
	 * transform source space bounding box to approximated target space geometry
	 * @param bb source space bounding box in - target space bounding box out (modified)
	 * @return true if transformation defined
	 */
	public boolean transformBoundingBox(BoundingBox bb)
	{
		// A negative dx marks an empty box, which passes through unchanged as success.
		if(bb.dx<0)
		{
			return true;
		}

		// The four corners are transformed and their axis-aligned envelope is kept. Under rotation
		// this is larger than the true image of the box. If any corner fails, bb is left unchanged
		// and false is returned.
		_transform_point.x=bb.x;
		_transform_point.y=bb.y;
		if(!transform(_transform_point)) return false;
		double min_x=_transform_point.x;
		double min_y=_transform_point.y;
		double max_x=min_x;
		double max_y=min_y;

		_transform_point.x=bb.x+bb.dx;
		_transform_point.y=bb.y;

		if(!transform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		_transform_point.x=bb.x;
		_transform_point.y=bb.y+bb.dy;

		if(!transform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		_transform_point.x=bb.x+bb.dx;
		_transform_point.y=bb.y+bb.dy;

		if(!transform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		bb.x=min_x;
		bb.y=min_y;
		bb.dx=max_x-min_x;
		bb.dy=max_y-min_y;
		return true;
	}

	/**
	 * inverse-transform target space bounding box to approximated source space region
	 * @param bb target space bounding box in
	 * @param buffer source space bounding region out (modified)
	 * @return true if transformation defined
	 */
	public boolean inverseTransformBoundingBox(BoundingBox bb,BoundingRegion buffer)
	{
		// An empty target box yields an empty region and still counts as success.
		if(bb.dx<0)
		{
			buffer.clear();
			return true;
		}

		_transform_point.x=bb.x;
		_transform_point.y=bb.y;
		if(!inverseTransform(_transform_point)) return false;
		double min_x=_transform_point.x;
		double min_y=_transform_point.y;
		double max_x=min_x;
		double max_y=min_y;

		_transform_point.x=bb.x+bb.dx;
		_transform_point.y=bb.y;

		if(!inverseTransform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		_transform_point.x=bb.x;
		_transform_point.y=bb.y+bb.dy;

		if(!inverseTransform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		_transform_point.x=bb.x+bb.dx;
		_transform_point.y=bb.y+bb.dy;

		if(!inverseTransform(_transform_point)) return false;
		if(_transform_point.x<min_x) min_x=_transform_point.x;
		if(_transform_point.y<min_y) min_y=_transform_point.y;
		if(_transform_point.x>max_x) max_x=_transform_point.x;
		if(_transform_point.y>max_y) max_y=_transform_point.y;

		// The region always holds exactly one box. On failure the previous contents stay in
		// buffer.
		buffer.clear();
		buffer.addBoundingBox(min_x,min_y,max_x-min_x,max_y-min_y);

		return true;
	}

	/**
	 * transform source space geometry to target space geometry
	 * @param source source geometry
	 * @param target target geometry (modified)
	 */
	protected void transformGeometryNoClip(DoubleGeometry source,DoubleGeometry target)
	{
		// The copy is transformed in place, so source is never modified.
		target.copyFrom(source);
		transformPoints(target);
	}

	/**
	 * transform source space geometry to target space geometry
	 * @param source source geometry
	 * @param target target geometry (modified)
	 */
	public void transformGeometry(DoubleGeometry source,DoubleGeometry target)
	{
		transformGeometry(source,target,false);
	}

	/**
	 * transform source space geometry to target space geometry
	 * @param source source geometry
	 * @param target target geometry (modified)
	 * @param keepAllPrim keep all primitives in geometry
	 */
	public void transformGeometry(DoubleGeometry source,DoubleGeometry target,boolean keepAllPrim)
	{
		if(clipping_engine!=null)
		{
			// cached_geometry is scratch for the unclipped result, so it must not be the same
			// object as target.
			transformGeometryNoClip(source,cached_geometry);
			clipping_engine.clip(cached_geometry,target,keepAllPrim);
		}
		else
		{
			transformGeometryNoClip(source,target);
		}
	}

	/**
	 * clip and transform shape to target space geometry
	 * @param source source shape
	 * @param target target geometry (modified)
	 */
	public void transformShape(Shape source,DoubleGeometry target)
	{
		transformShape(source,target,false);
	}

	/**
	 * clip and transform shape to target space geometry
	 * @param source source shape
	 * @param target target geometry (modified)
	 * @param keepAllPrim keep all primitives in geometry (including empty ones)
	 */
	public void transformShape(Shape source,DoubleGeometry target,boolean keepAllPrim)
	{
		// The fast path applies when the shape's target-space envelope lies wholly inside the
		// extended target box. The geometry is then generalized and transformed without clipping.
		source.getBoundingBox(this._shape_bb);
		transformBoundingBox(this._shape_bb);

		if(this._ext_target_bounding_box.contains(this._shape_bb))
		{
			if(source instanceof DoubleGeometry)
			{
				Generalizer.generalize((DoubleGeometry)source,cached_geometry,this.generalize_dist);
			}
			else
			{
				source.getGeometry(cached_geometry);
				// Generalization runs here with the same object as input and output.
				Generalizer.generalize(cached_geometry,cached_geometry,this.generalize_dist);
			}
			transformGeometryNoClip(cached_geometry,target);
		}
		else
		{
			// Otherwise generalization is limited to the extended source region, the result is
			// transformed into cached_geometry, and it is clipped back into target (or copied
			// back when no clipping engine is set). Target serves as scratch before it holds the
			// result.
			if(source instanceof DoubleGeometry)
			{
				Generalizer.generalize((DoubleGeometry)source,target,this.generalize_dist,this._ext_source_bounding_boxes);
			}
			else
			{
				source.getGeometry(target);
				Generalizer.generalize(target,target,this.generalize_dist,this._ext_source_bounding_boxes);
			}
			transformGeometryNoClip(target,cached_geometry);
			if(clipping_engine!=null) clipping_engine.clip(cached_geometry,target,keepAllPrim);
			else target.copyFrom(cached_geometry);
		}
	}

	/**
	 * set center point
	 * @param x,y relative screen position of center point
	 */
	public void setScreenCenter(double x,double y)
	{
		const_rel_center_x=x;
		const_rel_center_y=y;
		// For example, a box at x=0 with dx=800 and relative x 0.5 puts the center at 400.
		center_point.x = target_bounding_box.x + target_bounding_box.dx * const_rel_center_x;
		center_point.y = target_bounding_box.y + target_bounding_box.dy * const_rel_center_y;
		updateTransform();
	}

	/**
	 * get center point
	 * @return relative screen position of center point
	 */
	public DoublePoint getScreenCenter()
	{
		// Unlike getCenterPoint, this returns a new point holding the relative values.
		return new DoublePoint(const_rel_center_x,const_rel_center_y);
	}

	/**
	 * scale transform relative to current scale
	 * @param factor factor applied to current scale
	 */
	public void scaleRelative(double factor)
	{
		setSize(size*factor);
	}

	/**
	 * rotate transform relative to current rotation
	 * @param factor angle offset in circular fraction (2PI = 1.0)
	 */
	public void rotateRelative(double factor)
	{
		// For example, factor 0.25 adds PI/2.
		setRotation(GeometryUtils.normalizeRad(rotation+2.0*factor*Math.PI));
	}

	/**
	 * set new rotation
	 * @param rotation rotation in rad
	 */
	public void setRotation(double rotation)
	{
		this.rotation = GeometryUtils.normalizeRad(rotation);
		updateTransform();
	}

	/**
	 * set new rotation
	 * @param x,y position relative to current transform
	 */
	public void setRotation(double x,double y)
	{
		// A vector at angle PI/2 gives rotation 0.
		double rotation = GeometryUtils.getRadAngle(x,y)-Math.PI/2.0;
		setRotation(rotation);
	}

	//---------------------------------------------------------------
	// public function for modification
	//---------------------------------------------------------------

	/**
	 * move display area (x,y)
	 * @param dx shift x
	 * @param dy shift y
	 */
	public abstract void moveRelative(double dx,double dy);

	/**
	 * move display area to new position
	 * @param x x position
	 * @param y y position
	 */
	public synchronized void setPosition(double x,double y)
	{
		position.x=x;
		position.y=y;
		adjustPosition();
		updateTransform();
	}

	/**
	 * move local display area position to match new source space position
	 * @param sourceX,sourceY source space displacement coordinates
	 * @param targetX,targetY target space displacement coordinates
	 * @return true if transformation defined
	 */
	public boolean solvePositionEquation(double sourceX,double sourceY,double targetX,double targetY)
	{
		// The position is first placed at the source point, then the target pixel is mapped back
		// and the position shifted by the difference. For example, source (10,50) with the pixel
		// mapping back to (10.2,49.9) gives position (9.8,50.1). Clamping in adjustPosition can
		// keep the point from landing exactly.
		setPosition(sourceX,sourceY);
		_transform_point.x=targetX;
		_transform_point.y=targetY;

		if(!inverseTransform(_transform_point)) return false;

		position.x+=sourceX-_transform_point.x;
		position.y+=sourceY-_transform_point.y;
		adjustPosition();
		updateTransform();

		return true;
	}

	/**
	 * set new scale and rotation, keep the source point under the given target position
	 * @param x,y target space anchor position
	 * @param size new display size
	 * @param rotation new rotation angle
	 * @return true if transformation defined
	 */
	public boolean anchoredScaleRotate(double x,double y,double size,double rotation)
	{
		_transform_point.x=x;
		_transform_point.y=y;
		if(!inverseTransform(_transform_point)) return false;
		// Size and rotation are assigned without updateTransform. The setPosition inside
		// solvePositionEquation applies them before the anchor is solved. Rotation is stored here
		// without normalizeRad.
		this.size=size;
		adjustSize();
		this.rotation=rotation;
		return solvePositionEquation(_transform_point.x,_transform_point.y,x,y);
	}

	/**
	 * set new scale and rotation relative to current, keep the source point under the given target position
	 * @param x,y target space anchor position
	 * @param sizeFactor size scaling factor
	 * @param rotationOffset rotation offset in circular fraction
	 * @return true if transformation defined
	 */
	public boolean anchoredScaleRotateRelative(double x,double y,double sizeFactor,double rotationOffset)
	{
		return anchoredScaleRotate(x,y,this.size*sizeFactor,GeometryUtils.normalizeRad(this.rotation+2.0*rotationOffset*Math.PI));
	}

	/**
	 * move display area to new position
	 * @param argPosition new position
	 */
	public synchronized void setPosition(DoublePoint argPosition)
	{
		setPosition(argPosition.x,argPosition.y);
	}

	/**
	 * show given bounding box (new view exactly contains requested view without deformation)
	 * @param bb region to show
	 */
	public void setDisplayArea(BoundingBox bb)
	{
		if(bb.isEmpty()) return;
		double px=bb.x+bb.dx/2.0;
		double py=bb.y+bb.dy/2.0;
		// The larger side of the box becomes the size, and the box center becomes the position.
		setDisplayArea(px,py,(bb.dx>bb.dy) ? bb.dx : bb.dy);
	}

	/**
	 * show given bounding box (new view at least contains requested view)
	 * @param bb region to show
	 * @param border extra border size (relative)
	 * @param min_scale minimal display size
	 * @param max_scale maximal display size
	 */
	public void setDisplayArea(BoundingBox bb,double border,double min_scale,double max_scale)
	{
		if(bb.isEmpty()) return;
		double px=bb.x+bb.dx/2.0;
		double py=bb.y+bb.dy/2.0;

		double s=(bb.dx>bb.dy) ? bb.dx : bb.dy;
		// For example, a side of 2.0 with border 0.1 becomes 2.2. It is then clamped to min_scale
		// and max_scale, and later to const_min_size and const_max_size by adjustSize.
		s*=1+border;
		if(s<min_scale) s=min_scale;
		if(s>max_scale) s=max_scale;

		setDisplayArea(px,py,s);
	}

	/**
	 * move display area to new position
	 * @param argPosition new position
	 * @param argSize new area size
	 */
	public synchronized void setDisplayArea(DoublePoint argPosition,double argSize)
	{
		setDisplayArea(argPosition.x,argPosition.y,argSize);
	}

	/**
	 * move display area to new position
	 * @param x x position
	 * @param y y position
	 * @param argSize new area size
	 */
	public synchronized void setDisplayArea(double x,double y,double argSize)
	{
		position.x=x;
		position.y=y;
		adjustPosition();
		size=argSize;
		adjustSize();
		updateTransform();
	}

	/**
	 * set display size
	 * @param argSize new size
	 */
	public synchronized void setSize(double argSize)
	{
		size=argSize;
		adjustSize();
		updateTransform();
	}

	/**
	 * get approximate number of units per meter in x direction at location of view center
	 * @return approixmate number of units per meter
	 */
	public double getXUnitPerMeter()
	{
		// This divides by MathUtils.degCos(position.y). Where that is 0, the result is infinite.
		return 180.0/(2.0015115070354454E07*MathUtils.degCos(position.y));
	}

	/**
	 * get approximate number of units per meter in y direction at location of view center
	 * @return approixmate number of units per meter
	 */
	public double getYUnitPerMeter()
	{
		return 8.993203354928916e-06;
	}

	/**
	 * get approximate number of pixels per meter at location of view center
	 * @return approixmate pixels per meter value
	 */
	public double getPixelPerMeter()
	{
		// The larger of the two axis factors is used for all metric conversions and for pixels per
		// meter.
		double upm = Math.max(getXUnitPerMeter(),getYUnitPerMeter());
		return  readonly_ppu * upm;
	}

	/**
	 * convert deg size to metric size
	 * @param value value in deg
	 * @return value in meter
	 */
	public double convertDegToMetricSize(double value)
	{
		double upm = Math.max(getXUnitPerMeter(),getYUnitPerMeter());
		return value / upm;
	}

	/**
	 * convert metric size to deg size
	 * @param value value in meter
	 * @return value in deg
	 */
	public double convertMetricToDegSize(double value)
	{
		double upm = Math.max(getXUnitPerMeter(),getYUnitPerMeter());
		return value * upm;
	}

	/**
	 * set display size by metric value
	 * @param size new size in meter
	 */
	public synchronized void setMetricSize(double size)
	{
		setSize(convertMetricToDegSize(size));
	}

	/**
	 * get display size by metric value
	 * @return size in meter
	 */
	public synchronized double getMetricSize()
	{
		return convertDegToMetricSize(size);
	}

	/**
	 * set display size
	 * @param argSize new size (string number with size dimension)
	 */
	public synchronized void setSize(String argSize)
	{
		try
		{
			setSize(parseSize(argSize));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private double parseSize(String argSize) throws Exception
	{
		// The numeric part is the longest leading run of digits, '.', '+', '-' and 'E', and the
		// rest is the unit. For example "2.5km" splits into 2.5 and "km" and becomes
		// convertMetricToDegSize(2500). An empty numeric part, such as "km" alone, makes
		// Double.valueOf throw.
		String numbers="0123456789.+-E";

		int ext_pos=0;
		while(ext_pos<argSize.length() && numbers.indexOf(argSize.charAt(ext_pos))>=0) { ext_pos++; }
		String ext_str=argSize.substring(ext_pos);
		double value=Double.valueOf(argSize.substring(0,argSize.length()-ext_str.length()));

		double convertedSize=value;

		if(ext_str.equalsIgnoreCase("km"))
		{
			convertedSize=convertMetricToDegSize(value*1000.0);
		}
		else if(ext_str.equalsIgnoreCase("m"))
		{
			convertedSize=convertMetricToDegSize(value);
		}
		else if(ext_str.equalsIgnoreCase("dm"))
		{
			convertedSize=convertMetricToDegSize(value/10.0);
		}
		else if(ext_str.equalsIgnoreCase("deg"))
		{
			convertedSize=value;
		}
		else if(ext_str.length()>0)
		{
			Debug.warning("unknown size extension "+ext_str);
		}

		return convertedSize;
	}

	/**
	 * set transformation target area
	 * @param bb target bounding box
	 */
	public synchronized void setTargetBoundingBox(BoundingBox bb)
	{
		setTargetBoundingBox(bb.x,bb.y,bb.dx,bb.dy);
	}

	/**
	 * set transformation target area
	 * @param x,y,dx,dy target bounding box
	 */
	public synchronized void setTargetBoundingBox(double x,double y,double dx,double dy)
	{
		// This also rejects NaN. Rejected and oversized requests keep the previous target box, and
		// updateTransform is not called.
		if(!(dx>0 && dy>0)) return;
		if(dx>this._max_output_width)
		{
			Debug.warning("output width too large ("+dx+">"+this._max_output_width+")");
			return;
		}
		if(dy>this._max_output_height)
		{
			Debug.warning("output height too large ("+dy+">"+this._max_output_height+")");
			return;
		}
		double output_size = dx*dy;
		if(output_size>this._max_output_size)
		{
			Debug.warning("output size too large ("+output_size+">"+this._max_output_size+")");
			return;
		}

		target_bounding_box.x=x;
		target_bounding_box.y=y;
		target_bounding_box.dx=dx;
		target_bounding_box.dy=dy;
		center_point.x = const_rel_center_x * dx+x;
		center_point.y = const_rel_center_y * dy+y;

		// The extended box is rebuilt with the current extension so the clipping rectangle follows
		// the new target. The extended source region is refreshed by updateTransform.
		this._ext_target_bounding_box.setTo(target_bounding_box);
		this._ext_target_bounding_box.extend(this._target_bb_extension);
		if(this.clipping_engine!=null) this.clipping_engine.setClippingRect(this._ext_target_bounding_box);

		updateTransform();
	}

	/**
	 * get transformation target area
	 * @return target bounding box
	 */
	public synchronized BoundingBox getTargetBoundingBox()
	{
		// This returns the live box. Changing it leaves the center point, clipping rectangle and
		// source regions stale.
		return target_bounding_box;
	}

	/**
	 * get transformation target area (including extension)
	 * @return target bounding box
	 */
	public synchronized BoundingBox getExtendedTargetBoundingBox()
	{
		// This returns the live extended box, which is rebuilt by setTargetBoundingBox and
		// setTargetBoundingBoxExtension.
		return this._ext_target_bounding_box;
	}

	/**
	 * set draw precision factor for generalization
	 * @param argPrecision draw pixels of the unprojected geometry
	 */
	public void setDrawPrecision(double argPrecision)
	{
		draw_precision=argPrecision;
		// Until the first updatePPU, quality_ppu is still -1.
		generalize_dist=draw_precision/quality_ppu;
	}

	//---------------------------------------------------------------
	// protected functions
	//---------------------------------------------------------------

	/**
	 * update transform matrix after change of parameters
	 */
	protected void updateTransform()
	{
		// The source regions are recomputed before the ppu values, using the subclass
		// inverseTransform.
		inverseTransformBoundingBox(target_bounding_box,source_bounding_boxes);
		inverseTransformBoundingBox(this._ext_target_bounding_box,this._ext_source_bounding_boxes);

		updatePPU();
	}

	protected void updatePPU()
	{
		readonly_ppu=calcPixelPerUnit();
		// Magnification divides both values. For example, readonly_ppu 1000, quality 2 and
		// magnification 1 give quality_ppu 2000. Magnification 0 gives infinity.
		quality_ppu=readonly_ppu*quality/magnification;
		detail_ppu=readonly_ppu*detail/magnification;
		// The generalization tolerance is in source units. For example, 1 pixel at quality_ppu
		// 2000 is 0.0005.
		generalize_dist=draw_precision/quality_ppu;
	}

	/**
	 * calculate pixel per unit for real size output
	 * @return real pixel per unit
	 */
	protected abstract double calcPixelPerUnit();

	/**
	 * process constraints for position
	 */
	protected void adjustPosition()
	{
		// Each axis is clamped independently. If a minimum exceeds its maximum, the maximum wins
		// because it is applied second.
		if(position.x<const_min_pos_x) position.x=const_min_pos_x;
		if(position.x>const_max_pos_x) position.x=const_max_pos_x;
		if(position.y<const_min_pos_y) position.y=const_min_pos_y;
		if(position.y>const_max_pos_y) position.y=const_max_pos_y;
	}

	/**
	 * process constraints for size
	 */
	protected void adjustSize()
	{
		// If const_min_size exceeds const_max_size, the result is const_max_size.
		if(size<const_min_size) size=const_min_size;
		if(size>const_max_size) size=const_max_size;
	}

	//---------------------------------------------------------------
	// public utility functions
	//---------------------------------------------------------------

	/**
	 * checks if coordinates are inside draw area
	 * @param x display coordinate x
	 * @param y display coordinate y
	 * @return true if inside draw area
	 */
	public boolean inTargetBoundingBox(double x,double y)
	{
		return target_bounding_box.contains(x,y);
	}

	/**
	 * get source bounding boxes for display area
	 * @return source bounding boxes
	 */
	public BoundingRegion getSourceBoundingBoxes()
	{
		// This returns the live region, which updateTransform overwrites in place.
		return source_bounding_boxes;
	}

	/**
	 * get source bounding boxes for display area (expanded by target bounding box extension)
	 * @return extended source bounding boxes
	 */
	public synchronized BoundingRegion getExtendedSourceBoundingBoxes()
	{
		return this._ext_source_bounding_boxes;
	}

	/**
	 * get position in degrees
	 * @return position in degrees
	 */
	public DoublePoint getPosition()
	{
		// This returns the live position. Changing it skips clamping and updateTransform.
		return position;
	}

	/**
	 * get scale in deg (displayed vertical deg)
	 * @return visible deg height
	 */
	public double getSize()
	{
		return size;
	}

	/**
	 * get rotation in rad
	 * @return rotation in rad
	 */
	public double getRotation()
	{
		return rotation;
	}

	/**
	 * get scale in 1/deg (displayed vertical 1/deg)
	 * @return inverse of visible deg height
	 */
	public double getHeightScale()
	{
		// A size of 0 gives infinity.
		return 1.0/size;
	}

	/**
	 * get view information string
	 * @return x, y, visible deg height
	 */
	public String getView()
	{
		// The format is "x,y,size".
		return position.x+","+position.y+","+Double.toString(size);
	}

	/**
	 * get center point in pixel
	 * @return pixel coordinates of center point
	 */
	public DoublePoint getCenterPoint()
	{
		// This returns the live center point, which is recomputed whenever the target box or
		// screen center changes.
		return center_point;
	}

	/**
	 * check if this transformation is defined
	 * @return true if this transformation is defined
	 */
	public boolean isValid()
	{
		// This also rejects NaN. Size starts at 0, so a transform stays invalid until a size is
		// set.
		if(!(size>0)) return false;
		if(target_bounding_box.isEmpty()) return false;
		return true;
	}

	/**
	 * check if two transforms map the same unclipped, and clipped source space points to the same target space points
	 * @param t other transform
	 * @return true if both transforms will map coordinates the same way
	 * these attributes are checked: position, size, rot, target_bounding_box, center_point, const_rel_center_x, const_rel_center_y, draw_precision, const_min_size, const_max_size, const_min_pos_x, const_max_pos_x, const_min_pos_y, const_max_pos_y
	 */
	public boolean equals(DrawPointTransformation t)
	{
		// This overloads rather than overrides Object.equals, so collections and equals(Object) do
		// not use it. Magnification, detail, quality and the clipping engine are not compared.
		if(t==null) return false;
		if(position.x!=t.position.x) return false;
		if(position.y!=t.position.y) return false;
		if(size!=t.size) return false;
		if(rotation!=t.rotation) return false;
		if(!target_bounding_box.equals(t.target_bounding_box)) return false;
		if(!center_point.equals(t.center_point)) return false;
		if(const_rel_center_x!=t.const_rel_center_x) return false;
		if(const_rel_center_y!=t.const_rel_center_y) return false;
		if(draw_precision!=t.draw_precision) return false;
		if(const_min_size!=t.const_min_size) return false;
		if(const_max_size!=t.const_max_size) return false;
		if(const_min_pos_x!=t.const_min_pos_x) return false;
		if(const_min_pos_y!=t.const_min_pos_y) return false;
		if(const_max_pos_x!=t.const_max_pos_x) return false;
		if(const_max_pos_y!=t.const_max_pos_y) return false;
		return true;
	}

	/**
	 * calculates an intermediate transformation by interpolation, not all attributes are interpolated
	 * @param target target transformation
	 * @param ratio factor (0 align with this transformation, 1 align with given transformation)
	 * @return interpolated transformation
	 */
	public DrawPointTransformation getIntermediateTransformation(DrawPointTransformation target,double ratio)
	{
		// Only position, size and rotation are interpolated. Everything else is copied from this
		// transform, and the setters clamp the interpolated values.
		DrawPointTransformation result=cloneTransform();

		// position
		DoublePoint target_pos=target.getPosition();
		// This is linear interpolation. For example, ratio 0.25 between 10 and 20 gives 12.5.
		double current_pos_x=(1-ratio)*position.x+target_pos.x*ratio;
		double current_pos_y=(1-ratio)*position.y+target_pos.y*ratio;
		result.setPosition(current_pos_x,current_pos_y);

		// size
		double current_size=(1-ratio)*getSize()+target.getSize()*ratio;
		result.setSize(current_size);

		// rotation (consider circular range)
		double current_rotation=rotation;
		double target_rotation=target.getRotation();
		// These take the short way round the circle. For example, current 0.1 and target 6.2
		// differ by more than PI, so current becomes 0.1+2PI≈6.38. The midpoint is then ≈6.29, and
		// setRotation normalizes it.
		if(target_rotation>current_rotation && target_rotation-current_rotation>Math.PI) current_rotation+=2*Math.PI;
		if(current_rotation>target_rotation && current_rotation-target_rotation>Math.PI) current_rotation-=2*Math.PI;
		current_rotation=(1-ratio)*current_rotation+ratio*target_rotation;
		result.setRotation(current_rotation);

		return result;
	}

	/**
	 * copy all attributes from another transform of the same type
	 * @param transform source transform
	 */
	protected void copyFrom(DrawPointTransformation transform)
	{
		// cached_geometry is not copied, so a clone keeps its own buffer.
		const_min_size=transform.const_min_size;
		const_max_size=transform.const_max_size;
		const_min_pos_x=transform.const_min_pos_x;
		const_min_pos_y=transform.const_min_pos_y;
		const_max_pos_x=transform.const_max_pos_x;
		const_max_pos_y=transform.const_max_pos_y;
		this._max_output_width=transform._max_output_width;
		this._max_output_height=transform._max_output_height;
		this._max_output_size=transform._max_output_size;
		magnification=transform.magnification;
		detail=transform.detail;
		quality=transform.quality;

		draw_precision=transform.draw_precision;
		// The derived ppu values are copied rather than recomputed, so the copy is usable without
		// calling updateTransform.
		detail_ppu=transform.detail_ppu;
		quality_ppu=transform.quality_ppu;
		generalize_dist=transform.generalize_dist;

		size=transform.size;
		rotation=transform.rotation;
		position.x=transform.position.x;
		position.y=transform.position.y;

		readonly_ppu=transform.readonly_ppu;

		target_bounding_box.setTo(transform.target_bounding_box);
		this._ext_target_bounding_box.setTo(transform._ext_target_bounding_box);
		source_bounding_boxes.setTo(transform.source_bounding_boxes);
		this._ext_source_bounding_boxes.setTo(transform._ext_source_bounding_boxes);

		const_rel_center_x=transform.const_rel_center_x;
		const_rel_center_y=transform.const_rel_center_y;
		center_point.x=transform.center_point.x;
		center_point.y=transform.center_point.y;

		// The clipping engine is shared, not copied. setClippingRect on either transform affects
		// both.
		clipping_engine=transform.clipping_engine;
	}

	/**
	 * get matrix to apply to center point (ignores overall rotation)
	 * @param matrix center point matrix (modified)
	 */
	public void getCenterPointMatrix(AffineMatrix matrix)
	{
		// The base class reports the identity.
		matrix.setToIdentity();
	}

	/**
	 * generate readable description of transformation for debug purposes
	 */
	@Override
	public String toString()
	{
		String result="";
		result+=getClass().getSimpleName();
		result+=", position="+position+" size="+size+" rotation="+rotation+" ppu="+readonly_ppu;
		return result;
	}
}
