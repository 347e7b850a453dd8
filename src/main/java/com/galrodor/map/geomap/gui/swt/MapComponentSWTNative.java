/*
 * Draws the map directly onto an SWT Canvas, without AWT. setCanvas moves the paint and resize
 * listeners from the old canvas to the new one. A resize tells the SWT render engine the new size,
 * with no GC, then requests loading and a redraw. Each paint hands the event's GC and the canvas
 * size to the engine before performMapUpdate. Map update requests are turned into a canvas redraw
 * queued on the display thread.
 */
package com.galrodor.map.geomap.gui.swt;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.swt.RenderEngineSWT;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;

public class MapComponentSWTNative extends MapComponent implements MapComponentSWT, PaintListener, ControlListener
{
	Canvas canvas = null;
	
	public Control getControl() { return canvas; }
	
	public void setCanvas(Canvas new_canvas)
	{
		if (canvas != null)
		{
			canvas.removePaintListener(this);
			canvas.removeControlListener(this);
		}
		
		canvas = new_canvas;
		
		if (canvas != null)
		{
			canvas.addPaintListener(this);
			canvas.addControlListener(this);
		}
	}
	public Canvas getCanvas() { return canvas; }
	
	public void requestMapUpdate()
	{
		// The canvas is read into a local when the runnable runs, because setCanvas(null) may have
		// run by then; in that case no redraw happens.
		canvas.getDisplay().asyncExec(new Runnable() { public void run() { Canvas c = canvas; if (c != null) c.redraw(); } });
	}

	public void asyncExec(Runnable runnable) { canvas.getDisplay().asyncExec(runnable); }
	public void asyncExec(Runnable runnable, int delay) { canvas.getDisplay().timerExec(delay, runnable); }

	public void controlMoved(ControlEvent event) {}
	public void controlResized(ControlEvent event)
	{
		Point p = canvas.getSize();
		((RenderEngineSWT) render_engine).setGC(null, p.x, p.y);
		requestLoading();
		requestMapUpdate();
	}

	public void paintControl(PaintEvent event)
	{
		System.out.println("map update");
		if (render_engine instanceof RenderEngineSWT)
		{
			// The engine gets the paint event's GC, which is valid only during this callback,
			// together with the full canvas size.
			Point p = canvas.getSize();
			((RenderEngineSWT) render_engine).setGC(event.gc, p.x, p.y);
		}
		performMapUpdate();
	}
	
	public void dispose()
	{
		// Detaching the listeners first stops paint and resize callbacks from reaching a component
		// that is being disposed.
		setCanvas(null);
		super.dispose();
	}
}
