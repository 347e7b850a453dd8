/*
 * Swing version: draws the map in the paintComponent of a double-buffered JComponent, using the
 * Graphics that Swing supplies instead of its own buffer strategy. Rendering follows the same
 * order as the AWT canvas: the map with the perspective matrix, then the overlays with the matrix
 * unset. The Graphics2D transform is saved before and restored after. The constructor attaches the
 * input listeners, and enableEventHandling detaches or reattaches them.
 */
package com.galrodor.map.geomap.gui.awt;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.tooltip.TooltipInteraction;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

public class MapComponentSwing extends MapComponentAWT implements Initializable
{

	MapCanvas map_canvas = null;
	boolean initialized = false;

	public MapComponentSwing()
	{
		super();
		map_canvas = new MapCanvas();
		// Matches event_handling starting as true, so listeners are attached once at construction.
		addEventListeners();
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		initialized = false;

		super.init(props, locator);

		initialized = true;
	}

	/**
	 * Acts only on a real change, so repeated true calls never attach the listeners twice.
	 */
	public void enableEventHandling(boolean value)
	{
		if (value != event_handling)
		{
			if (value)
				addEventListeners();
			else
				removeEventListeners();

			super.enableEventHandling(value);
		}
	}

	protected void addEventListeners()
	{
		map_canvas.addKeyListener(this);
		map_canvas.addMouseListener(this);
		map_canvas.addMouseMotionListener(this);
		map_canvas.addMouseWheelListener(this);
	}

	protected void removeEventListeners()
	{
		map_canvas.removeKeyListener(this);
		map_canvas.removeMouseListener(this);
		map_canvas.removeMouseMotionListener(this);
		map_canvas.removeMouseWheelListener(this);
	}

	public TooltipInteraction getTooltipListener()
	{
		return tooltip_interaction;
	}

	public Component getAWTComponent()
	{
		return map_canvas;
	}

	public JComponent getSwingComponent()
	{
		return map_canvas;
	}

	class MapCanvas extends JComponent implements ComponentListener
	{
		private static final long serialVersionUID = 2119754846426489118L;

		protected boolean map_update_requested = false;
		protected boolean overlay_update_requested = false;

		public MapCanvas()
		{
			super();
			addComponentListener(this);
			setDoubleBuffered(true);
		}

		public void requestMapUpdate()
		{
			if (!map_update_requested)
			{
				map_update_requested = true;
				repaint();
			}
		}

		public void requestOverlayUpdate()
		{
			if (!overlay_update_requested)
			{
				overlay_update_requested = true;
				repaint();
			}
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Lets Swing paint the background first when the component is opaque.
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			// The transform is copied because the render engine may change it. It is restored at
			// the end, so later Swing painting of borders and children is not shifted.
			AffineTransform transform_backup = new AffineTransform(g2d.getTransform());

			// While the component is invalid nothing is drawn, and both request flags stay set for
			// the next valid paint.
			if (isValid())
			{
				Dimension size = getSize();

				if (render_engine instanceof RenderEngineGraphics)
					((RenderEngineGraphics) render_engine).setGraphics(g, size.width, size.height);
				else
					render_engine.setRenderBounds(0, 0, size.width, size.height);

				updatePerspectiveMatrix();
				render_engine.setMatrix(matrix);

				// The map buffer is redrawn only if requestMapUpdate was called since the last
				// drawn frame. Otherwise the buffered map is reused.
				map_renderable.enableMapBufferUpdate(map_update_requested);
				map_update_requested = false;
				map_renderable.performRendering(render_context, render_engine);

				PerspectiveMatrix old_matrix = render_engine.getMatrix();
				render_engine.setMatrix(null);

				overlay_update_requested = false;
				overlay_renderables.performRendering(render_context, render_engine);
				render_engine.setMatrix(old_matrix);

				g2d.setTransform(transform_backup);
			}
		}

		public void componentHidden(ComponentEvent e)
		{
		}

		public void componentMoved(ComponentEvent e)
		{
		}

		public void componentResized(ComponentEvent e)
		{
			if (event_handling)
			{
				Dimension size = getSize();
				MapComponentSwing.this.componentResized(size.width, size.height);
			}
		}

		public void componentShown(ComponentEvent e)
		{
		}
	}

	@Override
	public void requestMapUpdate()
	{
		// The canvas flag merges repeated requests into one repaint.
		map_canvas.requestMapUpdate();
	}

	@Override
	public void requestOverlayUpdate()
	{
		// Repaints without touching map_update_requested, so the buffered map is reused unless a
		// map update is already pending.
		map_canvas.repaint();
	}
	
}
