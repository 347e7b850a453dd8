/*
 * Debug overlay that writes the transformation's PPU, center, size and source bounding region as
 * stacked text lines near the top-left corner.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * Some map statistics.<br>
 * 
 */

public class StatisticsLayer extends MapLayer
{
    /**
     * Never read from the SDF node, so the overlay always uses this font.
     */
    RenderFont font = new RenderFont("Arial", RenderFont.PLAIN, 10);

    public void init(SDFNode node, StreamLocator locator) throws Exception
    {
        super.init(node, locator);
    }

    public void paintTop(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform)
    {
        engine.setFont(font);
        engine.setColor(RenderColor.BLACK);

        // Fixed 10 px offsets that ignore the render bounds.
        double x = 10;
        double y = 10;

        // The line step is the full font height plus 5 px of spacing.
        double height = engine.getFontAscent() + engine.getFontDescent() + 5;

        // renderString takes a baseline, so adding the ascent puts the top of the first line at y
        // = 10.
        y += engine.getFontAscent();

        engine.renderString("PPU: " + transform.readonly_ppu, x, y);

        DoublePoint dp = transform.getPosition();
        y += height;
        engine.renderString("CenterX: " + dp.x, x, y);
        y += height;
        engine.renderString("CenterY: " + dp.y, x, y);
        y += height;
        engine.renderString("Size: " + transform.getSize(), x, y);

        y += height;
        BoundingRegion br = transform.getSourceBoundingBoxes();
        engine.renderString("BoundingBox: " + br, x, y);
    }
}
