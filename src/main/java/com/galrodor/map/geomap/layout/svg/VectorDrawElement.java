/*
 * One SVG shape: DoubleGeometry outline plus the stroke, fill and fill-rule styles that SVGImage
 * parses.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;

/** used by SVGImage */
public class VectorDrawElement extends DoubleGeometry {

    public double stroke_width = 1;
    public int fill_rule = RenderEngine.FILL_EVEN_ODD;

    public RenderColor stroke_color = null;
    public RenderColor fill_color = null;

    public VectorDrawElement() {
        super();
        // Replaces the even-odd field default, so shapes fill non-zero unless a fill-rule style
        // changes it.
        fill_rule = RenderEngine.FILL_NON_ZERO;
    }
}
