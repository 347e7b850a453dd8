package com.galrodor.map.geomap.layout.street.transform;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * tile point transformation
 *
 * <p>
 * 
 */

public class TilePointTransformation extends DrawPointTransformation {

	/* tile transformation */
	DrawPointTransformation base_transform = null;
	/**
	 * Tile position and size as given to setTile, relative to the origin of the base target box.
	 */
	double tile_pos_x = 0, tile_pos_y = 0;
	double tile_width = 0, tile_height = 0;
	/**
	 * The tile rectangle in the base target coordinates; it is mapped linearly onto this
	 * transform's own target box.
	 */
	BoundingBox tile_target_bb = new BoundingBox();

	/** default constructor */
	public TilePointTransformation() {
	}

	/**
	 * constructor
	 * 
	 * <p>
	 * 
	 * @param base
	 *            the base transformation to use for the tile
	 */
	public TilePointTransformation(DrawPointTransformation base) {
		// The default constructor leaves base_transform null, and nearly every method dereferences
		// it, so a base must be set before use.
		base_transform = base;
	}

	/**
	 * @see com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation#updateTransform()
	 */
	protected void updateTransform() {
		// The base PPU is refreshed first so the values copied below are current.
		base_transform.updatePPU();
		readonly_ppu = base_transform.readonly_ppu;
		quality_ppu = base_transform.quality_ppu;
		detail_ppu = base_transform.detail_ppu;
	}

	/**
	 * @see com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation#isValid()
	 */
	public boolean isValid() {
		return !target_bounding_box.isEmpty() && base_transform.isValid();
	}

	/**
	 * returns the internal base transformation
	 * 
	 * <p>
	 * 
	 * @return the internal base transformation
	 */
	public DrawPointTransformation getBaseTransform() {
		return base_transform;
	}

	/**
	 * sets an internal base transformation
	 * 
	 * <p>
	 * 
	 * @param base
	 *            the base transformation
	 */
	public void setBaseTransform(DrawPointTransformation base) {
		base_transform = base;
	}

	/**
	 * set the target bounding box, independent of the screen size
	 * 
	 * @param x
	 *            the topleft x coordinate
	 * @param y
	 *            the topleft y coordinate
	 * @param dx
	 *            the bounding box width
	 * @param dy
	 *            the bounding box height
	 */
	public synchronized void setTargetBoundingBox(double x, double y, double dx, double dy) {
		super.setTargetBoundingBox(x, y, dx, dy);
	}

	/**
	 * sets the place and size of the tile
	 * 
	 * <p>
	 * 
	 * @param x
	 *            the tile x position
	 * @param y
	 *            the tile y position
	 * @param dx
	 *            the tile width
	 * @param dy
	 *            the tile height
	 */
	public void setTile(double x, double y, double dx, double dy) {
		/* set the tile position and size */
		tile_pos_x = x;
		tile_pos_y = y;
		tile_width = dx;
		tile_height = dy;

		/* calculate the tile bounding box */
		BoundingBox base_target_bb = base_transform.getTargetBoundingBox();
		// The tile box is computed only here. It is not recomputed when the base target box
		// changes or on moveRelative/setDisplayArea, so setTile must be called again. Example:
		// base target at (10,20) and tile (256,0) of 256x256 give a box at x=266, y=20.
		tile_target_bb.x = base_target_bb.x + tile_pos_x;
		tile_target_bb.dx = tile_width;
		tile_target_bb.y = base_target_bb.y + tile_pos_y;
		tile_target_bb.dy = tile_height;

		/* set the source bounding boxes from the tile using the base transformation */
		base_transform.inverseTransformBoundingBox(tile_target_bb, source_bounding_boxes);
	}

	/**
	 * calculates the PPU using the base transformation
	 * 
	 * @return the PPU
	 */
	protected double calcPixelPerUnit() {
		return base_transform.calcPixelPerUnit();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean transform(DoublePoint p) {
		// The base runs first, then the tile box is stretched onto the target box. Example: tile
		// box x=266, dx=256 and target x=0, dx=512 give 394 -> factor 0.5 -> 256. A zero tile
		// width or height gives infinite or NaN coordinates.
		if (!base_transform.transform(p))
			return false;

		/* undo the transform defined by the bounding boxes given: get the unit coordinates in the tile */
		double x_fac = (p.x - tile_target_bb.x) / tile_target_bb.dx;
		double y_fac = (p.y - tile_target_bb.y) / tile_target_bb.dy;

		/* move and stretch the points to the target */
		p.x = target_bounding_box.x + target_bounding_box.dx * x_fac;
		p.y = target_bounding_box.y + target_bounding_box.dy * y_fac;

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean inverseTransform(DoublePoint p) {
		/* undo the transform defined by the bounding boxes given: get the unit coordinates in the target */
		double x_fac = (p.x - target_bounding_box.x) / target_bounding_box.dx;
		// This is the reverse order of transform(): undo the target-to-tile mapping first, then
		// apply the base inverse.
		double y_fac = (p.y - target_bounding_box.y) / target_bounding_box.dy;

		/* move and stretch the points to the tile */
		p.x = tile_target_bb.x + tile_target_bb.dx * x_fac;
		p.y = tile_target_bb.y + tile_target_bb.dy * y_fac;

		/* translate the point using the base transformation */
		return base_transform.inverseTransform(p);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean transformPoints(DoublePointBuffer points) {
		/* translate the points using the base transformation */
		if (!base_transform.transformPoints(points))
			return false;

		/* get the array sizes and the factor to transform */
		int array_size = points.size;
		double[] x = points.x, y = points.y;

		/* calculate the factors for transformation */
		double x_fac = target_bounding_box.dx / tile_target_bb.dx;
		// This is the same linear mapping as transform(), with the scale ratio computed once for
		// the whole buffer.
		double y_fac = target_bounding_box.dy / tile_target_bb.dy;

		/* transform the points according to the source and target bounding boxes */
		for (int i = 0; i < array_size; i++) {
			x[i] = target_bounding_box.x + (x[i] - tile_target_bb.x) * x_fac;
			y[i] = target_bounding_box.y + (y[i] - tile_target_bb.y) * y_fac;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void inverseTransformPoints(DoublePointBuffer points) {
		/* get the array sizes and the factor to transform */
		int array_size = points.size;
		double[] x = points.x, y = points.y;

		/* calculate the factors for transformation */
		double x_fac = tile_target_bb.dx / target_bounding_box.dx;
		// The base inverse is applied only after the whole buffer is moved back into the tile box.
		double y_fac = tile_target_bb.dy / target_bounding_box.dy;

		/* transform the points according to the source and target bounding boxes */
		for (int i = 0; i < array_size; i++) {
			x[i] = tile_target_bb.x + (x[i] - target_bounding_box.x) * x_fac;
			y[i] = tile_target_bb.y + (y[i] - target_bounding_box.y) * y_fac;
		}

		/* translate the points using the base transformation */
		base_transform.inverseTransformPoints(points);
	}

	/**
	 * @see com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation#moveRelative(double, double)
	 */
	public void moveRelative(double dx, double dy) {
		// Only the base moves. tile_target_bb keeps its old value.
		base_transform.moveRelative(dx, dy);
	}

	/**
	 * @see com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation#setDisplayArea(com.galrodor.map.geomap.geo.BoundingBox)
	 */
	public void setDisplayArea(BoundingBox bb) {
		base_transform.setDisplayArea(bb);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void copyFrom(DrawPointTransformation t) {
		// t must be a TilePointTransformation, or the cast throws. The base is cloned so the copy
		// does not share it with t.
		TilePointTransformation transform = (TilePointTransformation) t;
		this.base_transform = transform.base_transform.cloneTransform();
		this.tile_pos_x = transform.tile_pos_x;
		this.tile_pos_y = transform.tile_pos_y;
		this.tile_width = transform.tile_width;
		this.tile_height = transform.tile_height;
		this.tile_target_bb.setTo(transform.tile_target_bb);
		super.copyFrom(transform);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("tile transform:\n");
		result.append(super.toString());
		result.append("tile_pos (");
		result.append(tile_pos_x);
		result.append(",");
		result.append(tile_pos_y);
		result.append(") tile_size (");
		result.append(tile_width);
		result.append(",");
		result.append(tile_height);
		result.append(")\n");
		result.append("base transform:\n");
		result.append(base_transform.toString());
		return result.toString();
	}

	/**
	 * fills the geometry with the target geometry of the base transformation,
	 * moved into the tile and clipped if a clipping engine is set
	 */
	public void getTargetGeometry(DoubleGeometry geometry) {
		DoubleGeometry target;
		// With a clipping engine, the points are built in cached_geometry and clipped into
		// geometry. Without one, geometry is rewritten in place.
		if (clipping_engine != null)
			target = cached_geometry;
		else
			target = geometry;
		base_transform.getTargetGeometry(target);
		int array_size = target.size;
		double[] x = target.x, y = target.y;

		/* calculate the factors for transformation */
		double x_fac = target_bounding_box.dx / tile_target_bb.dx;
		double y_fac = target_bounding_box.dy / tile_target_bb.dy;

		/* transform the points according to the source and target bounding boxes */
		for (int i = 0; i < array_size; i++) {
			x[i] = target_bounding_box.x + (x[i] - tile_target_bb.x) * x_fac;
			y[i] = target_bounding_box.y + (y[i] - tile_target_bb.y) * y_fac;
		}
		if (clipping_engine != null)
			clipping_engine.clip(target, geometry, false);
	}
}
