/*
 * init reads the font, the text and border colours and the text position from the layer's SDF
 * node. posX and posY default to 0. On each paintTop the layer formats the transform's current
 * position and draws it at that fixed spot.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Locale;

/**
 * Writes the geographic coordinates of the map centre onto the map surface, for example
 * "48.77580 N  9.18290 E", with its baseline at posX, posY.
 *
 */

public class CoordinateLayer extends MapLayer
{
    RenderFont font = null;
    RenderColor text_color = RenderColor.BLACK;
    RenderColor text_border_color = RenderColor.WHITE;

    double xpos = 0;
    double ypos = 0;

    public void init(SDFNode node, StreamLocator locator) throws Exception
    {
        super.init(node, locator);

        font = SDFUtil.getFont(node, "font");
        text_color = SDFUtil.getColor(node, "textColor", RenderColor.BLACK);
        text_border_color = SDFUtil.getColor(node, "textBorderColor", RenderColor.WHITE);

        xpos = node.getDouble("posX", 0);
        ypos = node.getDouble("posY", 0);
    }

    public void paintTop(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform)
    {
        DoublePoint position = transform.getPosition();
        // Signs become hemisphere letters around absolute values, and Locale.US keeps the decimal
        // point. For example, y = -33.8688 and x = 151.2093 give "33.86880 S  151.20930 E". An
        // exact 0 shows as N or E.
        String text = String.format(Locale.US, "%.5f %s  %.5f %s",
            Math.abs(position.y), position.y < 0 ? "S" : "N",
            Math.abs(position.x), position.x < 0 ? "W" : "E");

        engine.setFont(font);
        // The border is drawn first so the text lies on top of it. A null border colour draws the
        // text alone.
        if(text_border_color != null)
        {
            engine.setColor(text_border_color);
            engine.renderStringBorder(text, xpos, ypos);
        }
        engine.setColor(text_color);
        engine.renderString(text, xpos, ypos);
    }
}
