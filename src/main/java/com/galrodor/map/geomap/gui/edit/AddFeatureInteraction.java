/*
 * Lets the user digitise a new feature from mouse clicks, as long as a feature description is set
 * and the database has an edit collection. A single-point feature is created and stored by one
 * left click. Lines and areas are built vertex by vertex: the last vertex follows the mouse, and a
 * double click commits the shape. A right click drops the moving vertex or abandons a shape that
 * is too short, and Delete/Escape discards the current shape. AddFeatureRenderable draws the shape
 * in progress on the overlay while the interaction is enabled.
 */
package com.galrodor.map.geomap.gui.edit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

public class AddFeatureInteraction extends MapInteraction implements MouseListener, KeyListener {

	/**
	 * feature is non-null only while a line or area is being built; feature_shape is its shape as
	 * a DoubleRefGeometryShape.
	 */
	protected Feature feature = null;
	protected DoubleRefGeometryShape feature_shape = null;

	protected AddFeatureRenderable edit_renderable = null;

	protected FeatureDescription feature_description = null;

	/**
	 * Scratch point reused by the click and move handlers to convert screen to map coordinates.
	 */
	DoublePoint p = new DoublePoint();

	RenderColor line_color = RenderColor.BLACK;
	/**
	 * Semi-transparent white used to fill areas.
	 */
	RenderColor fill_color = new RenderColor(255, 255, 255, 100);

	public AddFeatureInteraction() {
		edit_renderable = new AddFeatureRenderable(this);
	}

	public void setFeatureDescription(FeatureDescription feature_description) {
		this.feature_description = feature_description;
	}

	public void enable(MapComponent map_component) {
		super.enable(map_component);
		map_component.addOverlayRenderable(edit_renderable);
	}

	public void disable() {
		map_component.removeOverlayRenderable(edit_renderable);
		super.disable();
	}

	public void reset() {
		feature = null;
		edit_renderable.requestRendering();
	}

	/**
	 * Shifts every vertex of g by (x, y) in place.
	 */
	protected void translateGeometry(DoubleGeometry g, double x, double y) {
		for (int i = 0; i < g.size; i++) {
			g.x[i] += x;
			g.y[i] += y;
		}
	}

	/**
	 * Stores the feature in the edit database, then drops the in-progress state so the next click
	 * starts a new feature. If editAddFeature throws, the state is kept and the exception goes to
	 * the caller.
	 */
	protected void addNewFeature(Feature feature) throws Exception {
		map_component.getFeatureDatabase().editAddFeature(feature);

		this.feature = null;
		feature_shape = null;
		map_component.requestMapUpdate();
	}

	public boolean handleMouseEvent(MouseEvent e) {
		// Without a description or an edit collection the interaction does nothing and leaves the
		// event unconsumed.
		if(feature_description==null) 
			return(false);
		if(map_component.getFeatureDatabase().getEditCollection()==null) 
			return(false);
		
		if (e.type == MouseEvent.TYPE_CLICK && e.button == MouseEvent.BUTTON_LEFT && e.click_count==1) 
			{
			p.x = e.pos_x;
			p.y = e.pos_y;

			map_component.getMapRenderable().getTransformation().inverseTransform(p);
			int geo_type=feature_description.getGeometryType();
			if (geo_type == FeatureDescription.GEOTYPE_SINGLE_POINT) 
				{
				try 
					{
					FeatureCollection collection = map_component.getFeatureDatabase().getEditCollection();
					
					// If creation throws, the exception is only printed and nothing is added.
					feature = collection.editNewFeature(feature_description);
					feature_shape = (DoubleRefGeometryShape) feature.shape;
					feature_shape.newPoint(p.x, p.y);
					addNewFeature(feature);

					} 
				catch (Exception ex) 
					{
					ex.printStackTrace();
					}
				} 
			else 
				{
				if (feature == null) 
					{
					FeatureCollection collection = map_component.getFeatureDatabase().getEditCollection();
					
					try 
						{
						feature = collection.editNewFeature(feature_description);
						feature_shape = (DoubleRefGeometryShape) feature.shape;
						// geometry type 1: line, otherwise area
						if (geo_type == FeatureDescription.GEOTYPE_SINGLE_LINE) 	feature_shape.newLine(p.x, p.y);
						else 							feature_shape.newArea(p.x, p.y);
						
						// The start point is added twice. The second copy is the moving vertex
						// that TYPE_MOVE drags to the cursor, so after the first click size is 2.
						feature_shape.addLinearCurve(p.x, p.y);
						} 
					catch (Exception ex) 
						{
						ex.printStackTrace();
						}
					} 
				else 	feature_shape.addLinearCurve(p.x, p.y);

				edit_renderable.requestRendering();
				}
			} 
		else if (e.type == MouseEvent.TYPE_CLICK && e.button == MouseEvent.BUTTON_LEFT && e.click_count==2 && feature != null) 
			{
			try {
				// Drops the trailing cursor-following vertex before committing the shape.
				feature_shape.removePoint(feature_shape.size - 1);
				addNewFeature(feature);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		else if (e.type == MouseEvent.TYPE_CLICK && e.button == MouseEvent.BUTTON_RIGHT) 
			{
			if (feature != null) 
				{
				// With more than two vertices, removing the moving vertex makes the last placed
				// vertex follow the cursor on the next move. With only the start point and its
				// moving copy left, the whole shape is abandoned.
				if (feature_shape.size > 2) 
					{
					feature_shape.removePoint(feature_shape.size - 1);
					edit_renderable.requestRendering();
					} 
				else if (feature_shape.size > 0) 
					{
					reset();
					}
				}
			} 
		else if (e.type == MouseEvent.TYPE_MOVE) 
			{
			// Moves the trailing vertex to the cursor in map coordinates, giving a rubber-band
			// segment.
			if (feature != null && feature_shape.size > 0) 
				{
				p.x = e.pos_x;
				p.y = e.pos_y;

				map_component.getMapRenderable().getTransformation().inverseTransform(p);
				DoublePoint fp = feature_shape.points[feature_shape.size - 1];

				fp.x = p.x;
				fp.y = p.y;

				edit_renderable.requestRendering();
				}
			}
		// Mouse events are never consumed, so other listeners still receive them.
		return (false);
		}

	public boolean handleKeyEvent(KeyEvent e) {
		if (e.type == KeyEvent.TYPE_PRESSED && (e.code == KeyEvent.CODE_DELETE || e.code == KeyEvent.CODE_ESCAPE)) {
			if (feature != null) {
				feature = null;
				feature_shape = null;
				map_component.requestOverlayUpdate();
			}
		}
		return false;
	}

	class AddFeatureRenderable extends Renderable {
		AddFeatureInteraction interaction;

		public AddFeatureRenderable(AddFeatureInteraction interaction) {
			super();
			this.interaction = interaction;
		}

		protected void render(RenderContext context, RenderEngine engine) {
			if (interaction.feature != null) {
				DrawPointTransformation transform = interaction.map_component.getMapRenderable().getTransformation();
				DoubleGeometry g = DoubleGeometry.allocate();
				// Converts the shape to screen coordinates. Lines are drawn in line_color; areas
				// are filled and then outlined. Other geometry types draw nothing.
				transform.transformShape(interaction.feature_shape, g);

				int geo_type=interaction.feature_description.getGeometryType();
				
				if (geo_type == FeatureDescription.GEOTYPE_SINGLE_LINE) 
					{
					engine.setColor(interaction.line_color);
					engine.renderGeometry(g);
					} 
				else if (geo_type == FeatureDescription.GEOTYPE_SINGLE_AREA) 
					{
					engine.setColor(interaction.fill_color);
					engine.renderGeometry(g);

					engine.setColor(interaction.line_color);
					engine.renderGeometryOutline(g);
					}

				g.recycle();
			}
		}

	}
}
