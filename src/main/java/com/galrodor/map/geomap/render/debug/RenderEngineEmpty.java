/*
 * Provides a render engine that accepts every drawing call and does nothing with it, so layout and
 * measuring code can run with no output. Its only behaviors are setting the render bounds and
 * answering font metrics with the same fixed values as the printing debug engine, so code that
 * measures text gets stable numbers. Bounds come either from the two-argument constructor or from
 * init.
 */
package com.galrodor.map.geomap.render.debug;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class RenderEngineEmpty extends RenderEngine
{
    /**
     * Leaves the render bounds as the base class holds them until init is called.
     */
    public RenderEngineEmpty ()
    {
    }

    /**
     * Sets the render area directly, from the origin to the given size, without needing properties
     * or init.
     */
    public RenderEngineEmpty (double width, double height)
    {
        setRenderBounds(0, 0, width, height);
    }

    /**
     * Base initialization runs first; renderWidth and renderHeight then replace any bounds given
     * to the constructor, defaulting to 500 each.
     */
    @Override
    public void init (SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);

        setRenderBounds(0, 0, props.getDouble("renderWidth", 500), props.getDouble("renderHeight", 500));
    }

    @Override
    public void clear ()
    {
    }

    @Override
    public void setColor (RenderColor color)
    {
    }

    @Override
    public void renderLine (double x1, double y1, double x2, double y2)
    {
    }

    @Override
    public void renderRectangle (double x, double y, double width, double height)
    {
    }

    @Override
    public void renderFilledRectangle (double x, double y, double width, double height)
    {
    }

    @Override
    public void renderEllipse (double x, double y, double width, double height)
    {
    }

    @Override
    public void renderFilledEllipse (double x, double y, double width, double height)
    {
    }

    @Override
    public void setFont (RenderFont font)
    {
    }

    /**
     * Constant metrics give a line height of 12: ascent 10 plus descent 2.
     */
    @Override
    public double getFontAscent ()
    {
        return 10;
    }

    @Override
    public double getFontDescent ()
    {
        return 2;
    }

    @Override
    public double getFontWidth (char c)
    {
        return 7;
    }

    /**
     * Seven per character: "map" measures 21, an empty string 0, and a null string throws
     * NullPointerException.
     */
    @Override
    public double getFontWidth (String str)
    {
        return str.length()*7;
    }

    @Override
    public void renderFilledRoundRect (double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
    }

    @Override
    public void renderRoundRect (double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
    }

    @Override
    public void renderString (String str, double x, double y)
    {
    }

    @Override
    public void renderRotatedString (String str, double x, double y, double angle)
    {
    }

    @Override
    public void renderImage (RenderImage image, double x, double y)
    {
    }

    public void renderPolyline (DoublePointBuffer points)
    {
    }

    public void renderPolylineBorder (DoublePointBuffer points)
    {
    }

    public void renderPolygon (DoublePointBuffer points)
    {
    }

    public void renderPolygonBorder (DoublePointBuffer points)
    {
    }

    @Override
    public void renderStringBorder (String str, double x, double y)
    {
    }

    @Override
    public void renderRotatedStringBorder (String str, double x, double y, double angle)
    {
    }

    /**
     * Takes a BufferedRenderImage rather than a RenderImage and does nothing.
     */
    public void drawImage (BufferedRenderImage image, double x, double y)
    {
    }

    @Override
    public void renderGeometry (DoubleGeometry geometry)
    {
    }

    @Override
    public void renderGeometryOutline (DoubleGeometry geometry)
    {
    }
}
