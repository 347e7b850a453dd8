/*
 * Draws the map on an AWT Canvas through a double-buffered BufferStrategy. An update request sets
 * a flag on the inner MapCanvas and schedules a repaint. The paint renders the map layer with the
 * current perspective matrix and the overlays with the matrix unset, shows the buffer, then
 * notifies the MapUpdateListener chain collected since the last paint. The constructor creates the
 * canvas and attaches this component's input listeners to it; dispose detaches them through
 * setCanvas(null).
 */
package com.galrodor.map.geomap.gui.awt;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.gui.MapUpdateListenerChain;
import com.galrodor.map.geomap.gui.tooltip.TooltipInteraction;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferStrategy;

public class MapComponentAWTGraphics extends MapComponentAWT implements Initializable
{
	/**
	 * Is null after dispose; both update requests check for null and do nothing then.
	 */
	protected MapCanvas map_canvas = null;
	/**
	 * Is true only after super.init has returned without throwing.
	 */
	protected boolean initialized = false;
	/**
	 * Holds the listeners chained by MapUpdateListenerChain.concat since the last drawn frame.
	 * doPaint calls it around one rendering and then clears it. A paint skipped for lack of size
	 * leaves it set, so waiting listeners fire on the next paint that has an area.
	 */
	protected MapUpdateListener mapUpdateListener = null;

	public MapComponentAWTGraphics()
	{
		super();
		// createMapCanvas runs during construction, so an override runs before the fields of any
		// subclass have been set.
		setCanvas(createMapCanvas());
	}

	protected MapCanvas createMapCanvas()
	{
		return new MapCanvas();
	}

	private void setCanvas(MapCanvas canvas)
	{
		// Detaches the listeners from the old canvas before replacing it, so a discarded canvas no
		// longer delivers input here. Passing null only detaches.
		if (map_canvas != null)
		{
			map_canvas.removeKeyListener(this);
			map_canvas.removeMouseListener(this);
			map_canvas.removeMouseMotionListener(this);
			map_canvas.removeMouseWheelListener(this);
			map_canvas.dispose();
		}
		map_canvas = canvas;
		if (canvas != null)
		{
			map_canvas.addKeyListener(this);
			map_canvas.addMouseListener(this);
			map_canvas.addMouseMotionListener(this);
			map_canvas.addMouseWheelListener(this);
		}
	}

	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		initialized = false;
		super.init(props, locator);
		initialized = true;

		// Takes over a size the canvas already had before init. One positive side is enough: 800x0
		// still sets bounds of 800 by 0.
		Dimension size = map_canvas.getSize();
		if ((size.height > 0) || (size.width > 0))
			render_engine.setRenderBounds(0, 0, size.width, size.height);
	}

	public TooltipInteraction getTooltipListener()
	{
		return tooltip_interaction;
	}

	@Override
	public Component getAWTComponent()
	{
		return map_canvas;
	}

	@Override
	public void requestMapUpdate(MapUpdateListener listener)
	{
		if ( map_canvas != null )
		{
			if ( listener != null )
				this.mapUpdateListener = MapUpdateListenerChain.concat(mapUpdateListener, listener); 

			// A listener given while a repaint is already pending is still chained and is called
			// after that paint.
			map_canvas.requestMapUpdate();
		}
	}

	@Override
	public void requestOverlayUpdate(MapUpdateListener listener)
	{
		if ( map_canvas != null )
		{
			if ( listener != null )
				this.mapUpdateListener = MapUpdateListenerChain.concat(mapUpdateListener, listener); 

			map_canvas.requestOverlayUpdate();
		}
	}

	@Override
	public void dispose()
	{
		// Releases the canvas and its listeners before the inherited teardown.
		setCanvas(null);
		super.dispose();
	}
	
	protected class MapCanvas extends Canvas implements ComponentListener
	{
		private static final long serialVersionUID = 2119754846426489118L;

		protected boolean map_update_requested = false;
		protected boolean overlay_update_requested = false;

		public MapCanvas()
		{
			super();
			addComponentListener(this);
		}

		public void dispose()
		{
			removeComponentListener(this);
		}

		/**
		 * Repeated requests before the paint runs give one repaint, since the flag stays set until
		 * doPaint clears it.
		 */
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
		public void update(Graphics g)
		{
			// Overriding update skips the background clear done by AWT's default update, so the
			// frame is not blanked before it is drawn.
			doPaint(g);
		}

		@Override
		public void paint(Graphics g)
		{
			doPaint(g);
		}

		public void doPaint(Graphics g)
		{
			// A canvas without an area (the SWT_AWT frame is sized later, on the AWT thread) has
			// nothing to draw; its resize asks for a paint again.
			if (isValid() && getWidth() > 0 && getHeight() > 0)
			{
				
				if ( mapUpdateListener != null )
					mapUpdateListener.beforeMapUpdate(); 
				
				// Two buffers mean the frame is drawn off screen and shown in one step. The canvas
				// must be displayable when the strategy is created.
				BufferStrategy strategy = getBufferStrategy();
				if (strategy == null)
				{
					createBufferStrategy(2);
					strategy = getBufferStrategy();
				}
				Graphics graphics = null;
				try
				{
					graphics = strategy.getDrawGraphics();
				}
				catch (Exception e)
				{
					// buffer strategy became invalid, recreate it
					createBufferStrategy(2);
					strategy = getBufferStrategy();
					graphics = strategy.getDrawGraphics();
				}

				Dimension size = getSize();

				// A RenderEngineGraphics draws into the buffer's Graphics. Any other engine gets
				// only the bounds.
				if (render_engine instanceof RenderEngineGraphics)
					((RenderEngineGraphics) render_engine).setGraphics(graphics, size.width, size.height);
				else
					render_engine.setRenderBounds(0, 0, size.width, size.height);

				updatePerspectiveMatrix();
				render_engine.setMatrix(matrix);

				// Passes whether a map update was requested. An overlay-only request or a system
				// repaint leaves the buffered map unchanged.
				map_renderable.enableMapBufferUpdate(map_update_requested);
				// The flag is cleared before rendering, so a request made during rendering
				// schedules a new repaint.
				map_update_requested = false;
				map_renderable.performRendering(render_context, render_engine);

				// Overlays render with the matrix unset, and the map matrix is put back afterwards
				// for later use.
				PerspectiveMatrix old_matrix = render_engine.getMatrix();
				render_engine.setMatrix(null);

				overlay_update_requested = false;
				overlay_renderables.performRendering(render_context, render_engine);
				render_engine.setMatrix(old_matrix);

				// The Graphics is released before show presents the back buffer.
				graphics.dispose();
				strategy.show();
				
				if ( mapUpdateListener != null )
				{
					mapUpdateListener.afterMapUpdate();
				}
				
				mapUpdateListener = null;
			}
			else
				map_update_requested = overlay_update_requested = false;
		}

		public void componentHidden(ComponentEvent e)
		{
		}

		public void componentMoved(ComponentEvent e)
		{
		}

		/**
		 * Passes the new size to the outer component only while event handling is enabled.
		 */
		public void componentResized(ComponentEvent e)
		{
			if (event_handling)
			{
				Dimension size = getSize();
				MapComponentAWTGraphics.this.componentResized(size.width, size.height);
			}
		}

		public void componentShown(ComponentEvent e)
		{
		}
	}
}
