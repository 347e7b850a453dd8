/*
 * Describes one symbol look: a SymbolPainter created from an SDF node through a type-to-class
 * mapping, and an optional WidthFunction that gives the symbol scale. getSymbolStyle copies both
 * into a SymbolStyle for the current transformation. Listener setup and resource loading are
 * passed on to the painter.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionConstant;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class SymbolStyleTemplate
implements Initializable
{
    /**
     * Mapping between type strings and corresponding class names for
     * SymbolPainter instantiation. Used with SDFUtil.getInstance().
     */
    protected static final TypeToClassMapping SYMBOLPAINTER_TYPES = new TypeToClassMapping();
    /**
     * "image", "circle" and "rect" all map to SymbolPainterClassic, and "svg" maps to
     * SymbolPainterSVG.
     */
    static
    {
        SYMBOLPAINTER_TYPES.addType("image", "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        SYMBOLPAINTER_TYPES.addType("circle", "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        SYMBOLPAINTER_TYPES.addType("rect", "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterClassic");
        SYMBOLPAINTER_TYPES.addType("svg", "com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG");
    }

    /**
     * When width is null, getSymbolStyle uses a scale of 1.0.
     */
    public WidthFunction width = null;
    public SymbolPainter painter = null;

    public SymbolStyleTemplate() {}

    public SymbolStyleTemplate(SDFNode props, StreamLocator locator)
        throws Exception
    {
        init(props, locator);
    }


    public void getSymbolStyle(Feature feature,
                               DrawPointTransformation transform,
                               SymbolStyle style)
    {
        // With a width function, the scale depends on the transformation passed in, so the same
        // template can give different scales at different ppu values.
        style.symbol_scale = (width != null) ? width.getWidth(transform) : 1.0;
        style.symbol_painter = painter;
    }

    /**
     * Creates the painter and the width function; a "size" value takes
     * precedence over a "width" function description.
     */
    public void init(SDFNode props, StreamLocator locator)
        throws Exception
    {
        painter = (SymbolPainter) SDFUtil.getInstance(
          props, locator, SymbolPainter.class, SYMBOLPAINTER_TYPES);
        // The default of -1 means "no size". Any size of 0 or more, including 0, becomes a
        // constant width function. If there is no "width" string either, width keeps its previous
        // value, which is null on a new object.
        double size = props.getDouble("size", -1);
        if (size < 0) {
            String width_str = props.getString("width", null);
            if (width_str != null) {
                this.width = WidthFunctionFactory.getWidthFunction(width_str);
            }
        }
        else {
            this.width = new WidthFunctionConstant(size);
        }
    }

    /**
     * Needs init to have set painter; a template made with the no-arg constructor has a null
     * painter.
     */
    public void setResourcesLoadedListener(ResourcesLoadedListener listener)
    {
        painter.setResourcesLoadedListener(listener);
    }

    /**
     * Same requirement as the listener setup: painter must be set by init first.
     */
    public void loadResources()
    {
        painter.loadResources();
    }

}
