/*
 * Draws a metric scale bar with a distance label and, optionally, a "1 : N" ratio, anchored to a
 * side or the middle of the render area. init reads size, font, colours and anchors from the SDF
 * node. paintTop turns the transformation's pixels-per-meter into a rounded ground distance, then
 * draws four alternating segments with the text above them in plain pixel coordinates.
 * addLabelConstraints repeats paintTop's placement arithmetic to register the bar and text boxes
 * with the label matcher, so the two calculations must be changed together.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

/**
 * Adds a scale bar to the map surface.
 *
 */

public class ScaleBarLayer extends MapLayer
{
    boolean show_scale_ratio = true;

    /**
     * Anchors take -1, 0 or 1, meaning left/center/right for x and top/center/bottom for y; the
     * placement code treats any other value like right or bottom.
     */
    int anchor_x = -1;
    int anchor_y = 1;

    double inset_x = 10;
    double inset_y = 10;

    double height = 6;
    double width = 200;
    double used_width = 0;
    /**
     * Upper limit, in percent of the target width, for the space the bar may take; see
     * getUsedWidth.
     */
    double maxHorizontalRatio = 100;

    RenderColor text_color = RenderColor.BLACK;
    RenderColor text_border_color = RenderColor.WHITE;
    RenderColor text_shadow_color = null;
    int text_shadow_xoff = 1;
    int text_shadow_yoff = 1;
    RenderFont font = new RenderFont("Arial", RenderFont.PLAIN, 10);

    RenderColor scale_border_color;
    RenderColor scale_fill_color;
    
    public void init(SDFNode node, StreamLocator locator) throws Exception
    {
        super.init(node, locator);

        height = node.getDouble("height");
        width = node.getDouble("width");
        font = SDFUtil.getFont(node, "font");
        maxHorizontalRatio = node.getDouble("maxHorizontalRatio", 100);

        text_color = SDFUtil.getColor(node, "textColor", RenderColor.BLACK);
        text_border_color = SDFUtil.getColor(node, "textBorderColor", null);
        text_shadow_color = SDFUtil.getColor(node, "textShadowColor", null);
        scale_border_color = SDFUtil.getColor(node, "scaleBorderColor", RenderColor.BLACK);
        scale_fill_color = SDFUtil.getColor(node, "scaleFillColor", RenderColor.WHITE);

        text_shadow_xoff = node.getInteger("textShadowXOffset", 1);
        text_shadow_yoff = node.getInteger("textShadowYOffset", 1);

        show_scale_ratio = node.getBoolean("showScaleRatio", true);

        // An unrecognised anchor string leaves the previous value in place.
        String anchor_x_str = node.getString("horizontalAnchor", null);
        if (anchor_x_str != null)
        {
            if (anchor_x_str.equals("left")) anchor_x = -1;
            else if (anchor_x_str.equals("center")) anchor_x = 0;
            else if (anchor_x_str.equals("right")) anchor_x = 1;
        }

        String anchor_y_str = node.getString("verticalAnchor", null);
        if (anchor_y_str != null)
        {
            if (anchor_y_str.equals("top")) anchor_y = -1;
            else if (anchor_y_str.equals("center")) anchor_y = 0;
            else if (anchor_y_str.equals("bottom")) anchor_y = 1;
        }
    }

    public void paintTop(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform)
    {
        setupRenderEngine(context, engine);
        
        final BoundingBox bounds = engine.getRenderBounds();
        final PerspectiveMatrix matrix = engine.getMatrix();
        // The matrix is cleared so coordinates are render pixels; the saved matrix is put back on
        // both exit paths, including the early return.
        engine.setMatrix(null);

        double ppm = transform.getPixelPerMeter();
        // With zero pixels per meter no distance can be derived, so nothing is drawn.
        if(ppm != 0)
        {
            double used_width = getUsedWidth(transform);
            double meter = used_width / ppm;

            // For meter of at least 1 mm, picks the largest value of the form 1, 2 or 5 times a
            // power of ten that does not exceed meter. Example: 200 px at ppm 0.5 gives meter =
            // 400; part climbs to 100, and 400 is under 500 but not under 200, so scale = 200. A
            // meter in [5, 10) times part moves on to the next power, where the first branch
            // returns part/2.
            double part = 0.001;
            double scale = 0;
            do
            {
                if(meter < part)
                {
                    scale = part / 2;
                    break;
                }
                if(meter < 2 * part)
                {
                    scale = part;
                    break;
                }
                if(meter < 5 * part)
                {
                    scale = 2 * part;
                    break;
                }
                part *= 10;
            } while(true);
            // The unit follows the magnitude and the number is truncated to an int: 2000 gives
            // "2km", 200 gives "200m", 0.5 gives "50cm". A scale under 1 mm, reached only when
            // meter is under 1 mm, stops drawing.
            String bar_text;
            if(scale >= 1000)
                bar_text = (int)(scale / 1000) + "km";
            else if(scale >= 1)
                bar_text = (int)scale + "m";
            else if(scale >= 0.01)
                bar_text = (int)(100 * scale) + "cm";
            else if(scale >= 0.001)
                bar_text = (int)(1000 * scale) + "mm";
            else
            {
                engine.setMatrix(matrix);
                return;
            }

            long scale_ratio = (long)(1 / (GeometryUtils.METER_PER_SCREEN_PIXEL * ppm));
            if(show_scale_ratio)
            {
                // Keeps only the two leading digits and truncates the rest: 123456 is divided down
                // to 12 with diff_factor 10000, so the result is 120000.
                long diff_factor = 1;
                while(scale_ratio >= 100)
                {
                    scale_ratio /= 10;
                    diff_factor *= 10;
                }
                scale_ratio *= diff_factor;

                // Groups digits by thousands with "." and pads each group to three digits: 120000
                // yields ".000" and then "120", giving "120.000", so the label reads "200m (1 :
                // 120.000)".
                String ratio_text = "";
                while(scale_ratio / 1000 > 0)
                {
                    long diff = scale_ratio % 1000;
                    scale_ratio /= 1000;
                    if(diff < 10)
                        ratio_text = ".00" + diff + ratio_text;
                    else if(diff < 100)
                        ratio_text = ".0" + diff + ratio_text;
                    else
                        ratio_text = "." + diff + ratio_text;
                }
                ratio_text = Long.toString(scale_ratio) + ratio_text;

                bar_text += " (1 : " + ratio_text + ")";
            }

            engine.setFont(font);

            double bar_x, bar_y;
            // Horizontal placement uses the available width from getUsedWidth, not the narrower
            // drawn width.
            if(anchor_x == -1)
                bar_x = bounds.x + inset_x;
            else if(anchor_x == 0)
                bar_x = bounds.x + (bounds.dx - used_width) / 2;
            else
                bar_x = bounds.x + bounds.dx - used_width - inset_x;

            // For a top anchor, the ascent is added so the text above the bar stays inside the
            // inset. For a bottom anchor, the bar's lower edge sits inset_y above the bottom.
            if(anchor_y == -1)
                bar_y = bounds.y + inset_y + engine.getFontAscent();
            else if(anchor_y == 0)
                bar_y = bounds.y + bounds.dy / 2;
            else
                bar_y = bounds.y + bounds.dy - (inset_y + height);

            double bar_height = height;
            // Each of the four segments is a quarter of the distance in whole pixels; scale 200 at
            // ppm 0.5 gives 25 px. Because scale does not exceed meter, the segments fit in the
            // used width.
            double bar_width = (int)(scale * ppm / 4.0);

            double x = bar_x;
            double y = bar_y;
            double dx = bar_width;
            double dy = bar_height;

            engine.setColor(scale_border_color);
            engine.setPolylineWidth(1);
            // The outer rectangle is two pixels wider than the segments, which start at x + 1 and
            // are one pixel shorter at top and bottom, leaving a one-pixel frame.
            engine.renderFilledRectangle(x, y, 4*bar_width + 2, dy);

            engine.setColor(scale_border_color);
            engine.renderFilledRectangle(x + 1, y + 1, dx, dy - 2);
            x += bar_width;
            engine.setColor(scale_fill_color);
            engine.renderFilledRectangle(x + 1, y + 1, dx, dy - 2);
            x += bar_width;
            engine.setColor(scale_border_color);
            engine.renderFilledRectangle(x + 1, y + 1, dx, dy - 2);
            x += bar_width;
            engine.setColor(scale_fill_color);
            engine.renderFilledRectangle(x + 1, y + 1, dx, dy - 2);

            // The text baseline sits 3 px above the bar's top edge.
            bar_y -= 3;

            // The outline is drawn first, then the optional shadow, then the main text, so the
            // main colour ends on top.
            if(text_border_color != null)
            {
                engine.setColor(text_border_color);
                engine.renderStringBorder(bar_text, bar_x, bar_y);
            }
            if(text_shadow_color != null)
            {
                engine.setColor(text_shadow_color);
                engine.renderString(bar_text, bar_x + text_shadow_xoff, bar_y + text_shadow_yoff);
            }
            engine.setColor(text_color);
            engine.renderString(bar_text, bar_x, bar_y);
        }
        engine.setMatrix(matrix);
    }

    public void addLabelConstraints(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform, final LabelMatcher matcher)
    {
        final BoundingBox bounds = engine.getRenderBounds();

        // The font is set first because the text box height comes from its ascent.
        engine.setFont(font);
        double bar_text_height = engine.getFontAscent();

        double used_width = getUsedWidth(transform);

        double bar_x, bar_y;
        if(anchor_x == -1)
            bar_x = bounds.x + inset_x;
        else if(anchor_x == 0)
            bar_x = bounds.x + (bounds.dx - used_width) / 2;
        else
            bar_x = bounds.x + bounds.dx - used_width - inset_x;

        if(anchor_y == -1)
            bar_y = bounds.y + inset_y + bar_text_height;
        else if(anchor_y == 0)
            bar_y = bounds.y + bounds.dy / 2;
        else
            bar_y = bounds.y + bounds.dy - (inset_y + height);

        double bar_height = height;
        // The reserved bar box spans the whole available width, which is at least the drawn
        // segment width.
        double bar_width = used_width;

        double x = bar_x;
        double y = bar_y;
        double dx = bar_width;
        double dy = bar_height;

        // Scale bar
        LabelConstraint lc = matcher.labelConstraintPool.get();
        lc.setBB(x, y, dx, dy);
        matcher.addLabelConstraint(lc);

        // Moving up by the 3 px baseline gap plus the ascent matches the text position used in
        // paintTop.
        y -= 3 + bar_text_height;
        dx = bar_width;
        dy = bar_text_height;

        // Scale text
        lc = matcher.labelConstraintPool.get();
        lc.setBB(x, y, dx, dy);
        matcher.addLabelConstraint(lc);
    }

    private double getUsedWidth(DrawPointTransformation transform)
    {
        // Converts the configured width to a percentage of the target width. A width of 200 on a
        // 1000 px target is 20 % and is returned unchanged; with maxHorizontalRatio 15 the result
        // is 150. A zero target width gives an infinite percentage, so the method returns 0.
        int out_size_x = (int)transform.getTargetBoundingBox().dx;
        double width_percent = ((100 * width) / out_size_x);
        return width_percent > maxHorizontalRatio ? ((maxHorizontalRatio * out_size_x) / 100) : width;
    }
}
