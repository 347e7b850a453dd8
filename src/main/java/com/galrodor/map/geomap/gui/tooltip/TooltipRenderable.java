/*
 * Overlay renderable that holds a single tooltip component and its anchor point. Replacing the
 * component disposes the old one and attaches the new one, and each frame clamps it to the
 * engine's render area before drawing.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

public class TooltipRenderable extends Renderable {
    double comp_pos_x = 0.0, comp_pos_y = 0.0;
	TooltipComponent tooltip_component = null;

	public void setTooltipComponent(TooltipComponent comp, double x, double y) {
        // The outgoing component is disposed first; setRenderable then lets the new one request
        // redraws.
        if(tooltip_component != null)
            tooltip_component.dispose();
        tooltip_component = comp;
        if(tooltip_component != null)
            tooltip_component.setRenderable(this);
        comp_pos_x = x;
        comp_pos_y = y;
    }

    public void render(RenderContext context, RenderEngine engine) {
        // Copied to a local so that a concurrent replacement cannot change the reference between
        // the null check and the calls.
        TooltipComponent localTooltipComponent = tooltip_component;
        if(localTooltipComponent != null) {
            BoundingBox bb = engine.getRenderBounds();
            // Converts the engine's x/y/dx/dy render area into min/max corners each frame.
            localTooltipComponent.setBounds(bb.x, bb.y, bb.x+bb.dx, bb.y+bb.dy);
        	localTooltipComponent.render(context, engine, comp_pos_x, comp_pos_y);
        }
    }
}
