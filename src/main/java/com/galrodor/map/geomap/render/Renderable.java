package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.util.Vector;

/*
 * a renderable object is drawn from time to time and does not change during
 *  the drawing operation (be careful in multi threading environment ...).
 * this means a renderable can not be changed between the first and the last
 *  render request.
 */
public abstract class Renderable {
	protected Vector					renderable_listener = new Vector();
	protected boolean					render_request_enabled = true;
	protected boolean					render_requested = false;
	
	public Renderable() {
	}
	public void addRenderableListener(RenderableListener l) {
		renderable_listener.addElement(l);
	}
	public void removeRenderableListener(RenderableListener l) {
		renderable_listener.removeElement(l);
	}
	public void removeAllRenderableListeners() {
		renderable_listener.removeAllElements();
	}
	/**
	 * Listeners are called in turn on the calling thread before this returns.
	 */
	protected void fireRenderableEvent(RenderableEvent ev) {
		ObjectEnumeration e = ThreadSafeEnumeration.vectorElements(renderable_listener);
		RenderableListener l;
		while((l = (RenderableListener)e.nextObject()) != null)
			l.handleRenderableEvent(ev);
	}
	/**
	 * While requests are disabled neither the flag nor the event is set.
	 */
	public void requestRendering() {
		if(render_request_enabled) {
			render_requested = true;
			fireRenderableEvent(new RenderableEvent(this, RenderableEvent.TYPE_CHECK_RENDER_REQUEST));
		}
	}
	/**
	 * test if another rendering is requested (is it necessary
	 * to call isRenderingRequested after the listener has been notified
	 * to check the new state. Note that the renderer should do nothin
	 * if another rendering is requested, but this is asynchron and can
	 * be changed inbetween. So perform changes in the render method, so
	 * one can be sure to see the latest rendering state if useful for
	 * the renderer).
	 */
	public boolean isRenderingRequested() {
		return(render_requested);
	}
	/**
	 * enable or disable render repaint requests.If enabled calling
	 * requestRendering will fire a render repaint event otherwise nothing
	 * will happen. If objects belong together composed objects can disable
	 * the render requests of all child objects and manager the repaint events
	 * itself caused by all subobjects. 
	 */
	public void enableRenderRequests(boolean e) {
		render_request_enabled = e;
	}
	/**
	 * test if rendering requests are fired.
	 */
	public boolean isRenderRequestsEnabled() {
		return(render_request_enabled);
	}
	/**
	 * The prolog clears the request flag before render, so a request made during render is still
	 * pending afterwards.
	 */
	public void performRendering(RenderContext context, RenderEngine rengine) {
		renderProlog(context, rengine);
		render(context, rengine);
		renderEpilog(context, rengine);
	}
	protected abstract void render(RenderContext context, RenderEngine rengine);
	protected void renderProlog(RenderContext context, RenderEngine rengine) {
		render_requested = false;
	}
	protected void renderEpilog(RenderContext context, RenderEngine rengine) {
	}
	/**
	 * Only removes listeners; other state is left as is.
	 */
	public void dispose() {
		removeAllRenderableListeners();
	}
}
