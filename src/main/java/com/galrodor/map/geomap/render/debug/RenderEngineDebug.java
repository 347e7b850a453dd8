/*
 * Stands in for a real drawing backend by printing each call it receives to a stream instead of
 * drawing anything. Each drawing, state and metric method writes one line holding its name and its
 * arguments in parentheses, separated by commas, so a run leaves a readable trace of the order of
 * calls. Font metric queries are logged too and answer fixed values, which lets text layout go
 * ahead without a real font. Render bounds come from the properties passed to init.
 */
package com.galrodor.map.geomap.render.debug;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.PrintStream;

public class RenderEngineDebug extends RenderEngine
{
    /**
     * Destination of every trace line from the methods below; it starts as standard output and
     * nothing in this class changes it.
     */
    private PrintStream out = System.out;

    public RenderEngineDebug ()
    {
        // Writes straight to System.out rather than through the out field, marking when an
        // instance is made.
        System.out.println("CREATE!");
    }

    /**
     * Runs the base initialization first, then sets the render area to start at the origin, with
     * width and height read from the renderWidth and renderHeight properties, each 500 when
     * absent.
     */
    public void init (SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);

        setRenderBounds(0, 0, props.getDouble("renderWidth", 500), props.getDouble("renderHeight", 500));
    }

    public void clear ()
    {
        out.println("clear()");
    }

    /**
     * color.toString() is called directly, so a null color raises NullPointerException after the
     * opening text is printed, leaving a partial line.
     */
    public void setColor (RenderColor color)
    {
        out.print("setColor(");
        out.print(color.toString());
        out.println(")");
    }

    /**
     * Doubles print through PrintStream, so renderLine(0, 0, 10, 5) writes the line
     * renderLine(0.0,0.0,10.0,5.0).
     */
    public void renderLine (double x1, double y1, double x2, double y2)
    {
        out.print("renderLine(");
        out.print(x1); out.print(",");
        out.print(y1); out.print(",");
        out.print(x2); out.print(",");
        out.print(y2);
        out.println(")");
    }

    public void renderRectangle (double x, double y, double width, double height)
    {
        out.print("renderRectangle(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height);
        out.println(")");
    }

    public void renderFilledRectangle (double x, double y, double width, double height)
    {
        out.print("renderFilledRectangle(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height);
        out.println(")");
    }

    public void renderEllipse (double x, double y, double width, double height)
    {
        out.print("renderEllipse(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height);
        out.println(")");
    }

    public void renderFilledEllipse (double x, double y, double width, double height)
    {
        out.print("renderFilledEllipse(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height);
        out.println(")");
    }

    public void setFont (RenderFont font)
    {
        out.print("setFont(");
        out.print(font.toString());
        out.println(")");
    }

    /**
     * Each metric query logs itself and returns a constant: ascent 10, descent 2 and 7 per
     * character, so text height here is always 12.
     */
    public double getFontAscent ()
    {
        out.print("getFontAscent(");
        out.println(")");
        return 10;
    }

    public double getFontDescent ()
    {
        out.print("getFontDescent(");
        out.println(")");
        return 2;
    }

    public double getFontWidth (char c)
    {
        out.print("getFontWidth(");
        out.print(c);
        out.println(")");
        return 7;
    }

    /**
     * Width is seven per character, so "abc" gives 21 and an empty string gives 0; a null string
     * is printed as null but then fails on length().
     */
    public double getFontWidth (String str)
    {
        out.print("getFontWidth(");
        out.print(str);
        out.println(")");
        return str.length()*7;
    }

    /**
     * The two arc sizes are printed after the four bounds, in the same order as the parameter
     * list.
     */
    public void renderFilledRoundRect (double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
        out.print("renderFilledRoundRect(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height); out.print(",");
        out.print(arcWidth); out.print(",");
        out.print(arcHeight);
        out.println(")");
    }

    public void renderRoundRect (double x, double y, double width, double height, double arcWidth, double arcHeight)
    {
        out.print("renderRoundRect(");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(width); out.print(",");
        out.print(height); out.print(",");
        out.print(arcWidth); out.print(",");
        out.print(arcHeight);
        out.println(")");
    }

    /**
     * A null string is printed as the word null rather than failing.
     */
    public void renderString (String str, double x, double y)
    {
        out.print("renderString(");
        out.print(str); out.print(",");
        out.print(x); out.print(",");
        out.print(y);
        out.println(")");
    }

    /**
     * The angle is logged exactly as given, with no unit conversion.
     */
    public void renderRotatedString (String str, double x, double y, double angle)
    {
        out.print("renderRotatedString(");
        out.print(str); out.print(",");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(angle);
        out.println(")");
    }

    public void renderStringBorder (String str, double x, double y)
    {
        out.print("renderStringBorder(");
        out.print(str); out.print(",");
        out.print(x); out.print(",");
        out.print(y);
        out.println(")");
    }

    public void renderRotatedStringBorder (String str, double x, double y, double angle)
    {
        out.print("renderRotatedStringBorder(");
        out.print(str); out.print(",");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print(angle);
        out.println(")");
    }

    /**
     * The image itself is not printed; the line holds the fixed word image, the coordinates and
     * the fixed word listener.
     */
    public void renderImage (RenderImage image, double x, double y)
    {
        out.print("renderImage(");
        out.print("image"); out.print(",");
        out.print(x); out.print(",");
        out.print(y); out.print(",");
        out.print("listener");
        out.println(")");
    }

    /**
     * Point and geometry contents appear in whatever form their toString produces; a null argument
     * throws NullPointerException after the opening text.
     */
    public void renderPolyline (DoublePointBuffer points)
    {
        out.print("renderPolyline(");
        out.print(points.toString());
        out.println(")");
    }

    public void renderPolylineBorder (DoublePointBuffer points)
    {
        out.print("renderPolylineBorder(");
        out.print(points.toString());
        out.println(")");
    }

    public void renderPolygon (DoublePointBuffer points)
    {
        out.print("renderPolygon(");
        out.print(points.toString());
        out.println(")");
    }

    public void renderPolygonBorder (DoublePointBuffer points)
    {
        out.print("renderPolygonBorder(");
        out.print(points.toString());
        out.println(")");
    }

    public void renderGeometry (DoubleGeometry geometry)
    {
        out.print("renderGeometry(");
        out.print(geometry.toString());
        out.println(")");
    }

    public void renderGeometryOutline (DoubleGeometry geometry)
    {
        out.print("renderGeometryOutline(");
        out.print(geometry.toString());
        out.println(")");
    }
}
