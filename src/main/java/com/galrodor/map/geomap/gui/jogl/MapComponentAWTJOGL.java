/*
 * Draws the map with OpenGL inside an AWT component by giving the AWT map component base a
 * GLCanvas. The canvas registers itself as its own GL event listener. On GL init it passes the GL
 * object to the render engine, which must be a RenderEngineJOGL or the cast throws. On each
 * display it runs initializeRendering, the map renderable, the overlay renderables and
 * finalizeRendering, in that order. Map and overlay update requests both become a plain canvas
 * repaint, so the two are always redrawn together.
 */
package com.galrodor.map.geomap.gui.jogl;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.awt.MapComponentAWT;
import com.galrodor.map.geomap.render.jogl.RenderEngineJOGL;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;

public class MapComponentAWTJOGL extends MapComponentAWT implements Initializable
{
	public MapComponentAWTJOGL()
	{
		super();
		// The canvas is built in the constructor, before init, so getAWTComponent already returns
		// it while the component is being configured and embedded.
		map_canvas = new MapGLCanvas();
	}
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		super.init(props, stream_locator);
	}
	
	MapGLCanvas map_canvas = null;
	
	public Component getAWTComponent() { return map_canvas; }
	public void requestMapUpdate() { map_canvas.repaint(); }
	public void requestOverlayUpdate() { map_canvas.repaint(); }
	
	class MapGLCanvas extends GLCanvas implements GLEventListener
	{
		public MapGLCanvas()
		{
			addGLEventListener(this);
		}
		
		public void init(GLAutoDrawable drawable)
		{
			Debug.output("Init GLCanvas, GLCapabilities: "+drawable.getChosenGLCapabilities());
			RenderEngineJOGL render_engine_jogl = (RenderEngineJOGL) render_engine;
			// JOGL calls init before the first display, so the engine has its GL object before any
			// rendering call below uses it.
			render_engine_jogl.setGL(drawable.getGL());
		}
		
		public void requestDisplayUpdate() { repaint(); }
		
		public void display(GLAutoDrawable drawable)
		{
			RenderEngineJOGL render_engine_jogl = (RenderEngineJOGL) render_engine;
			// Overlays are drawn after the map so they appear on top, and all drawing sits between
			// initializeRendering and finalizeRendering.
			render_engine_jogl.initializeRendering();
			map_renderable.performRendering(render_context, render_engine_jogl);
			overlay_renderables.performRendering(render_context, render_engine_jogl);
			render_engine_jogl.finalizeRendering();
		}
		
		public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
		{
		}
		
		public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
		{
		}
		
		private static final long serialVersionUID = -8136724966350795848L;
	}
}
