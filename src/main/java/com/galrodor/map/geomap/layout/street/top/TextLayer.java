/*
 * Draws a configured block of text, optionally on a filled and framed panel, at a fixed position.
 * init reads text, font, colours, margin, position and a reserved rectangle from the SDF node.
 * paintTop asks the engine for the text's box, paints the panel, then draws each line in turn.
 * addLabelConstraints registers only the free_* rectangle, which need not match where the text is
 * drawn.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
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
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.StringUtil;

/**
 * Adds some text to the map surface.
 *
 */

public class TextLayer extends MapLayer
{
    String text = null;
    RenderFont font = null;
    RenderColor text_color = RenderColor.BLACK;
    RenderColor text_border_color = RenderColor.WHITE;
    RenderColor text_shadow_color = null;
    int text_shadow_xoff = 1;
    int text_shadow_yoff = 1;

    RenderColor fill_color = null;
    RenderColor border_color = null;

    /**
     * init replaces this 0 with 5 when textMargin is absent.
     */
    int text_margin = 0;
    
    double xpos = 0;
    double ypos = 0;

    /**
     * The rectangle handed to the label matcher; it stays all zero unless configured.
     */
    double free_x = 0;
    double free_y = 0;
    double free_dx = 0;
    double free_dy = 0;

    /**
     * A buffer reused on every paint. paintTop reads its dx and dy as the panel size, its x as the
     * text's left offset, and its y as the step between lines.
     */
    BoundingBox text_bb = new BoundingBox();
    
    public void init(SDFNode node, StreamLocator locator) throws Exception
    {
        super.init(node, locator);

        // Special-character conversion runs once here rather than on each paint.
        text = StringUtil.transformSpecialCharacters(node.getString("text"));
        font = SDFUtil.getFont(node, "font");
        text_color = SDFUtil.getColor(node, "textColor", RenderColor.BLACK);
        text_border_color = SDFUtil.getColor(node, "textBorderColor", RenderColor.WHITE);
        text_shadow_color = SDFUtil.getColor(node, "textShadowColor", null);
        text_shadow_xoff = node.getInteger("textShadowXOffset", 1);
        text_shadow_yoff = node.getInteger("textShadowYOffset", 1);

        fill_color = SDFUtil.getColor(node, "fillColor", null);
        border_color = SDFUtil.getColor(node, "borderColor", null);

        text_margin = node.getInteger("textMargin", 5);
        
        xpos = node.getDouble("posX", 0);
        ypos = node.getDouble("posY", 0);

        free_x = node.getDouble("freeX", 0);
        free_y = node.getDouble("freeY", 0);
        free_dx = node.getDouble("freeDX", 0);
        free_dy = node.getDouble("freeDY", 0);
    }

    public void paintTop(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform)
    {
        engine.setFont(font);
        engine.getBoundingBox(text, text_margin, text_bb);

        // The fill goes down before the frame and text so both stay visible on top of it.
        if(fill_color != null)
        {
            engine.setColor(fill_color);
            engine.renderFilledRectangle(xpos, ypos, text_bb.dx, text_bb.dy);
        }
        
        if(border_color != null)
        {
            engine.setColor(border_color);
            engine.renderRectangle(xpos, ypos, text_bb.dx, text_bb.dy);
        }
        
        double cur_xpos = xpos + text_bb.x;
        // The first baseline sits one ascent plus half the box's x offset below ypos.
        double cur_ypos = ypos + engine.getFontAscent() + text_bb.x / 2;

        // The tokenizer is borrowed from a shared pool and handed back after the loop.
        SDFStringTokenizer sst = SDFPool.borrowSDFStringTokenizer();
        // Carriage returns and newlines both end a line.
        sst.reset(text, "\n\r");

        while(sst.hasMoreTokens())
        {
            String line = sst.nextToken();

            // Each line is drawn as outline, then shadow, then main colour, so the main text ends
            // on top.
            if(text_border_color != null)
            {
                engine.setColor(text_border_color);
                engine.renderStringBorder(line, cur_xpos, cur_ypos);
            }
            if(text_shadow_color != null)
            {
                engine.setColor(text_shadow_color);
                engine.renderString(line, cur_xpos + text_shadow_xoff, cur_ypos + text_shadow_yoff);
            }
            engine.setColor(text_color);
            engine.renderString(line, cur_xpos, cur_ypos);

            cur_ypos += text_bb.y;
        }

        SDFPool.returnSDFStringTokenizer(sst);
    }

    public void addLabelConstraints(final RenderContext context, final RenderEngine engine, final DrawPointTransformation transform, final LabelMatcher matcher)
    {
        LabelConstraint lc = matcher.labelConstraintPool.get();
        lc.setBB(free_x, free_y, free_dx, free_dy);
        matcher.addLabelConstraint(lc);
    }
}
