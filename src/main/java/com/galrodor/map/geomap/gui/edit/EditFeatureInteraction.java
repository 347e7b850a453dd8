/*
 * Lets the user select an editable feature, move it by dragging, or delete it. A left click
 * selects the feature under the cursor if the database marks it editable, and copies its geometry
 * into feature_geo. A left press on the selected feature starts a drag in map coordinates, and
 * moves update cur_pos. On release, feature_geo is shifted by cur_pos−start_pos, written into the
 * shape and stored with editUpdateFeature; if storing fails, the old geometry is restored.
 * EditFeatureRenderable draws the selection dashed with corner markers and shows the shift live
 * during a drag.
 */
package com.galrodor.map.geomap.gui.edit;

import com.galrodor.map.geomap.feature.Feature;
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

public class EditFeatureInteraction extends MapInteraction implements MouseListener, KeyListener {

	protected Feature feature=null;
	protected DoubleGeometry feature_geo=new DoubleGeometry();
	/**
	 * point_geo holds four L-shaped corner brackets around the origin, spanning −6..6 pixels, used
	 * as the marker for point vertices in screen space.
	 */
	protected DoubleGeometry point_geo=new DoubleGeometry();
	protected EditFeatureRenderable edit_renderable=null;
	protected Object feature_semaphore = new Object();
	DoublePoint start_pos = new DoublePoint();
	DoublePoint cur_pos = new DoublePoint();
	/**
	 * true from a left press on the selected feature until the matching left release.
	 */
	boolean drag=false;

	public EditFeatureInteraction() {
		edit_renderable=new EditFeatureRenderable(this);
		
		point_geo.newLine(-6, 3);
		point_geo.addLinearCurve(-6, 6);
		point_geo.addLinearCurve(-3, 6);

		point_geo.newLine(3, 6);
		point_geo.addLinearCurve(6, 6);
		point_geo.addLinearCurve(6, 3);

		point_geo.newLine(6, -3);
		point_geo.addLinearCurve(6, -6);
		point_geo.addLinearCurve(3, -6);

		point_geo.newLine(-3, -6);
		point_geo.addLinearCurve(-6, -6);
		point_geo.addLinearCurve(-6, -3);
	}

	public void enable(MapComponent map_component) {
		super.enable(map_component);
		map_component.addOverlayRenderable(edit_renderable);
	}

	public void disable() {
		feature=null;
		map_component.removeOverlayRenderable(edit_renderable);
		super.disable();
	}

	public void reset() {
		feature=null;
		edit_renderable.requestRendering();
	}
	
	protected void translateGeometry(DoubleGeometry g,double x,double y)
		{
		for(int i=0;i<g.size;i++)
			{
			g.x[i]+=x;
			g.y[i]+=y;
			}
		}
	
	/**
	 * Writes only the first min(shape.size, g.size) points; any extra points in either are left
	 * unchanged.
	 */
	protected void setShape(DoubleRefGeometryShape shape,DoubleGeometry g)
		{
		int num=Math.min(shape.size, g.size);
		for(int i=0;i<num;i++)
			shape.setPoint(i,g.x[i], g.y[i]);
		}
	
	public boolean handleMouseEvent(MouseEvent e) 
		{
		if(e.type==MouseEvent.TYPE_CLICK)
			{				
			if(e.button==MouseEvent.BUTTON_LEFT)
				{
				Feature new_feature=map_component.getFeatureAt(e.pos_x, e.pos_y);
				if(new_feature!=null)
					{
					// A non-editable feature is treated like empty space, which clears the
					// selection.
					if(!map_component.getFeatureDatabase().isEditable(new_feature))
						new_feature=null;
					}
				// Clicking the already selected feature does not reload its geometry.
				if(new_feature!=feature)
					{
					feature=new_feature;
					if(feature!=null) feature.shape.getGeometry(feature_geo);
					edit_renderable.requestRendering();
					}
				return(true);
				}
				
			if(e.button==MouseEvent.BUTTON_RIGHT)
				{
				if(feature!=null)
					{
					feature=null;
					drag=false;
					edit_renderable.requestRendering();
					}
				}
			}

		if(e.type==MouseEvent.TYPE_PRESS)
			{				
			if(e.button==MouseEvent.BUTTON_LEFT)
				{
				if(feature!=null)
					{
					Feature new_feature=map_component.getFeatureAt(e.pos_x, e.pos_y);
					// A press away from the selected feature does not start a drag.
					if(new_feature==feature)
						{
						start_pos.x=e.pos_x;
						start_pos.y=e.pos_y;
						map_component.getMapRenderable().getTransformation().inverseTransform(start_pos);
						cur_pos.setTo(start_pos);
						drag=true;
						return(true);
						}
					}
				}
			}

		if(e.type==MouseEvent.TYPE_RELEASE)
			{				
			if(e.button==MouseEvent.BUTTON_LEFT)
				{
				if(feature!=null && drag)
					{
					drag=false;
					// A release without movement only redraws; nothing is written to the database.
					if(cur_pos.x==start_pos.x && cur_pos.y==start_pos.y)
						{
						edit_renderable.requestRendering();
						}
					else
						{
						// Snapshot kept so the shape can be rolled back if the database update
						// fails.
						DoubleGeometry old_geo=DoubleGeometry.allocate();
						old_geo.copyFrom(feature_geo);
						translateGeometry(feature_geo,cur_pos.x-start_pos.x, cur_pos.y-start_pos.y);
						setShape((DoubleRefGeometryShape)feature.shape, feature_geo);
						try
							{
							map_component.getFeatureDatabase().editUpdateFeature(feature);
							map_component.requestMapUpdate();
							}
						catch (Exception e1)
							{
							e1.printStackTrace();
							feature_geo.copyFrom(old_geo);
							setShape((DoubleRefGeometryShape)feature.shape, feature_geo);
							edit_renderable.requestRendering();
							}
						old_geo.recycle();
						}
					}		
				}
			}
	
		if(e.type==MouseEvent.TYPE_MOVE)			
			{
			if(drag)
				{
				cur_pos.x=e.pos_x;
				cur_pos.y=e.pos_y;
				map_component.getMapRenderable().getTransformation().inverseTransform(cur_pos);							
				edit_renderable.requestRendering();
				}
			}
		return(false);
		}

	public boolean handleKeyEvent(KeyEvent e) 
		{
		boolean handled=false;
		if(e.type==KeyEvent.TYPE_PRESSED && e.code==KeyEvent.CODE_DELETE)
			{
			if(feature!=null)
				{
				// The selection is cleared before removal, so the overlay stops drawing the
				// feature even if removal throws.
				Feature tmp=feature;
				feature=null;
				try 
					{
					map_component.getFeatureDatabase().editRemoveFeature(tmp);
					map_component.requestMapUpdate();
					} 
				catch (Exception e1)
					{
					e1.printStackTrace();
					}				
				}
			// Delete counts as handled even when nothing is selected.
			handled=true;
			} 
		return(handled);
		}

	class EditFeatureRenderable extends Renderable 
		{
		EditFeatureInteraction interaction;
		
		public EditFeatureRenderable(EditFeatureInteraction interaction) {
			super();
			this.interaction=interaction;
			}

		protected void render(RenderContext context, RenderEngine engine) 
			{
			if(interaction.feature!=null)
				{
				DrawPointTransformation transform=interaction.map_component.getMapRenderable().getTransformation();
				DoubleGeometry g=DoubleGeometry.allocate();
				// During a drag a translated copy is drawn; feature_geo itself changes only on
				// release.
				if(interaction.drag)
					{
					DoubleGeometry tmp=DoubleGeometry.allocate();
					tmp.copyFrom(interaction.feature_geo);
					interaction.translateGeometry(tmp,interaction.cur_pos.x-interaction.start_pos.x, interaction.cur_pos.y-interaction.start_pos.y);
					transform.transformGeometry(tmp,g);
					tmp.recycle();
					}
				else
					transform.transformGeometry(interaction.feature_geo,g);

				engine.setColor(RenderColor.BLACK);
				engine.setPolylineWidth(2);
				engine.setPolylineSegmentLength(5);
				engine.setPolylineStyle(RenderEngine.POLYLINE_DASHED);
				engine.renderGeometryOutline(g);
				
				engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
								
				for(int i=0;i<g.size;i++)
					{
					// marks every point of type 1 with the corner symbol
					if(g.types[i]==DoubleGeometry.TYPE_POINT)
						{
						DoubleGeometry tmp=DoubleGeometry.allocate();
						tmp.copyFrom(interaction.point_geo);
						// Snaps the marker to a pixel centre by truncating to int and adding 0.5,
						// e.g. 10.7 → 10.5.
						interaction.translateGeometry(tmp,(int)g.x[i]+0.5,(int)g.y[i]+0.5);
						engine.setColor(RenderColor.BLACK);
						engine.setPolylineWidth(3);
						// Drawn as 3 px black under 1 px white so the marker stays visible on
						// light and dark backgrounds.
						engine.renderGeometry(tmp);
						engine.setColor(RenderColor.WHITE);
						engine.setPolylineWidth(1);
						engine.renderGeometry(tmp);
						tmp.recycle();
						}						
					}
				
				g.recycle();
				}				
			}
		
		}

}
