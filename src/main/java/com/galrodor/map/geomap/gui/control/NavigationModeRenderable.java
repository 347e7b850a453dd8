/*
 * Overlay that draws NavigationMode's visual feedback. While idle, it outlines the hovered hit
 * zone. During a zoom drag, it draws the rectangle from source to target, optionally labeled with
 * its longer side in meters or kilometers. It reads the mode's fields directly on each render and
 * draws nothing when drag-to-move is on.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

class NavigationModeRenderable extends Renderable
{
    NavigationMode parent ;

    NavigationModeRenderable(NavigationMode parent)
	{
	    this.parent = parent ;
	}

    /**
     * Converts pixels to whole meters using the transformation's pixels per meter. For example,
     * 250 pixels at 0.5 per meter give "500m", and 2500 meters become "2km" with the remainder
     * truncated. A zero scale yields an empty label.
     */
    String getSizeString(DrawPointTransformation transform, double pix_num)
	{
	    String str ;
	    double scale = transform.getPixelPerMeter() ;
	    if (scale == 0)
		str = "" ;
	    else {
		int meters = (int)(pix_num / scale) ;
		if(meters >= 1000)
		    str = ""+(meters/1000)+"km" ;
		else
		    str = ""+meters+"m" ;
	    }
	    return str ;
	}

    public void render(RenderContext c_map_context, RenderEngine c_engine)  
	{
	    if (parent.move_when_dragged)
		return;

	    if (parent.state == parent.STATE_IDLE) {
		if (parent.cur_zone != null) {
		    c_engine.setColor(parent.hit_color) ;
		    c_engine.renderGeometryOutline(parent.cur_zone) ;
		}
	    }
		
	    if ((parent.state == parent.STATE_ZOOM_IN || parent.state == parent.STATE_ZOOM_OUT)
		    && parent.isDragRectangle()) {
		DrawPointTransformation transform = 
		    parent.getNavigator().getTransformation() ;

		// A left drag made toward the left is drawn in the unzoom color, matching the unzoom it
		// triggers on release.
		if (parent.state == parent.STATE_ZOOM_IN)
		    c_engine.setColor((parent.source.x < parent.target.x) 
				      ? parent.zoom_in_rect_color :
				      parent.zoom_out_rect_color) ;
		else 
		    c_engine.setColor(parent.zoom_out_rect_color) ;

		double x = Math.min(parent.source.x, parent.target.x);
		double y = Math.min(parent.source.y, parent.target.y);
		double dx = Math.abs(parent.target.x - parent.source.x);
		double dy = Math.abs(parent.target.y - parent.source.y);
		c_engine.renderRectangle(x, y, dx, dy) ;
		if (parent.font != null) {
		    String s = getSizeString(transform, Math.max(dx, dy)) ;
		    c_engine.setFont(parent.font) ;
		    double descent = c_engine.getFontDescent() ;
		    double ascent = c_engine.getFontAscent() ;
		    double width = c_engine.getFontWidth(s) ;
		    // The label box sits inside the rectangle's bottom-right corner, sized to the text's
		    // width and height plus a 2-pixel margin.
		    c_engine.renderFilledRectangle(x+dx-width-2, 
						   y+dy-descent-ascent-2, 
						   width+2, descent+ascent+2) ;
		    if (parent.state == parent.STATE_ZOOM_IN)
			c_engine.setColor(parent.zoom_in_text_color) ;
		    else c_engine.setColor(parent.zoom_out_text_color) ;
		    
		    c_engine.renderString(s, x+dx-width-1, y+dy-descent-1) ;
		}
	    }
	}
}
