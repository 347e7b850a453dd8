/*
 * Offsets shapes to both sides with a PolylineShifter and draws each original in black and both
 * offsets in green. The shapes are two sharp stars and two round stars, each shown with round and
 * with bevel outer joins, plus a narrow spike. One converter and one shape buffer are reused
 * throughout, so the join style and shift set for one shape remain in force for the next.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PointBufferFactory;
import com.galrodor.map.geomap.geo.alg.PolylineShifter;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CasePolylineShifter extends TestCase
{
    public void renderPolyline(RenderEngine render_engine, DoublePointBuffer polyline)
    {
        // Starts at index 1 and draws size-1 segments; a buffer with zero or one point draws
        // nothing.
        for (int i = 1; i < polyline.size; i++)
            render_engine.renderLine(polyline.x[i-1], polyline.y[i-1], polyline.x[i], polyline.y[i]);
    }

    public void renderShift(RenderEngine render_engine, PolylineShifter converter, DoublePointBuffer shape, double shift)
    {
        render_engine.setColor(RenderColor.BLACK);
        renderPolyline(render_engine, shape);

        // One output buffer serves both shifts; the first result is drawn before the second shift
        // writes into it.
        DoublePointBuffer shifted_shape = new DoublePointBuffer();

        converter.setShift(shift);
        converter.shiftPolyline(shape, shifted_shape);

        render_engine.setColor(RenderColor.GREEN);
        renderPolyline(render_engine, shifted_shape);

        // Flipping the sign produces the mirror offset on the other side of the same input.
        converter.setShift(-shift);
        converter.shiftPolyline(shape, shifted_shape);

        render_engine.setColor(RenderColor.GREEN);
        renderPolyline(render_engine, shifted_shape);
    }

    public void renderPolylineShifter(RenderEngine render_engine)
    {
        render_engine.setColor(RenderColor.WHITE);
        render_engine.clear();

        DoublePointBuffer shape = new DoublePointBuffer();

        PolylineShifter converter = new PolylineShifter();

        PointBufferFactory.createStar(150, 150, 50, 100, 6, shape);
        converter.setOuterJoin(PolylineShifter.JOIN_ROUND);
        renderShift(render_engine, converter, shape, 10);

        PointBufferFactory.createStar(450, 150, 50, 100, 6, shape);
        converter.setOuterJoin(PolylineShifter.JOIN_BEVEL);
        renderShift(render_engine, converter, shape, 10);

        PointBufferFactory.createRoundStar(150, 450, 50, 100, 6, 200, shape);
        converter.setOuterJoin(PolylineShifter.JOIN_ROUND);
        renderShift(render_engine, converter, shape, 10);

        PointBufferFactory.createRoundStar(450, 450, 50, 100, 6, 200, shape);
        converter.setOuterJoin(PolylineShifter.JOIN_BEVEL);
        renderShift(render_engine, converter, shape, 10);

        // The buffer still holds the last round star, so it is cleared before the spike is built.
        shape.clear();
        shape.addPoint(650, 150);
        shape.addPoint(690, 150);
        // The spike rises 100 units over a base only 20 wide, so the shift of 30 below exceeds
        // half the base width of 10.
        shape.addPoint(700,  50);
        shape.addPoint(710, 150);
        shape.addPoint(750, 150);

        // No join is set here, so the bevel join chosen for the previous star still applies.
        renderShift(render_engine, converter, shape, 30);
    }

    public void testPolylineShifter()
    {
        CanvasFrame frame = new CanvasFrame("Test PolylineShifter", 900, 600);
        frame.setVisible(true);

        RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
        engine.setGraphics(frame.getCanvasGraphics(), 900,600);

        renderPolylineShifter(engine);

        frame.updateCanvas();
        frame.waitForDispose();
    }
}
