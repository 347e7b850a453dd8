/*
 * Embeds the AWT map component in an SWT composite through the SWT_AWT bridge frame. Painting, key
 * and mouse event dispatch, focus requests and the asyncExec/syncExec helpers are routed onto the
 * SWT display thread. Key and mouse events are dropped unless the composite's shell is the active
 * shell. The canvas subclass ignores AWT repaint calls. Instead it schedules doPaint through a
 * per-kind request flag, so a burst of requests queues one paint until the flag is cleared.
 */
package com.galrodor.map.geomap.gui.swt;

import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MapComponentSWTAWT extends MapComponentAWTGraphics implements MapComponentSWT
{
	Composite embed_composite = null;
	Frame base_frame = null;
	
	public MapComponentSWTAWT(Composite parent)
	{
		super();
		
		// SWT_AWT.new_Frame needs a composite created with the SWT.EMBEDDED style to host the AWT
		// frame.
		embed_composite = new Composite(parent, SWT.EMBEDDED);
		base_frame = SWT_AWT.new_Frame(embed_composite);
		// The map component fills the bridge frame, and validate lays it out immediately.
		base_frame.add(getAWTComponent(), BorderLayout.CENTER);
		base_frame.validate();
	}
	
	protected MapCanvas createMapCanvas() { return new MapCanvasSWT(); }
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		// The feature database is made editable before super.init, so the setting is already in
		// effect while init runs.
		getFeatureDatabase().setEditable(true);
		super.init(props, stream_locator);
	}
	public Control getControl() { return embed_composite; }
	
	protected boolean isActive()
	{
		// isDisposed is checked first because calling getDisplay on a disposed widget throws an
		// SWTException.
		return !embed_composite.isDisposed() && (embed_composite.getDisplay().getActiveShell() == embed_composite.getShell());
	}
	protected void requestFocus()
	{
		// Focus is set later on the SWT thread, and the active check is repeated there because the
		// shell may have changed or been disposed in the meantime.
		embed_composite.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (isActive()) embed_composite.setFocus();
			}
		});
	}
	
	public void mousePressed(MouseEvent e)
	{
		// A press or wheel move first gives the embedding composite SWT focus, then the base class
		// handles the event as usual.
		requestFocus();
		super.mousePressed(e);
	}
	
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		requestFocus();
		super.mouseWheelMoved(e);
	}
	
	protected class MapCanvasSWT extends MapCanvas
	{
		private static final long serialVersionUID = 1L;
		protected MapCanvasSWT()
		{	
			super();
		}
		
		public void requestMapUpdate()
		{
			// The flag stops repeated requests from queuing more than one paint until it is
			// cleared; nothing is scheduled once the composite is disposed.
			if (!embed_composite.isDisposed() && !map_update_requested)
			{
				map_update_requested = true;
				embed_composite.getDisplay().asyncExec(new Runnable()
				{
					public void run() { doPaint(getGraphics()); }
				});
			}
		}
		
		public void requestOverlayUpdate()
		{
			if (!embed_composite.isDisposed() && !overlay_update_requested)
			{
				overlay_update_requested = true;
				embed_composite.getDisplay().asyncExec(new Runnable()
				{
					public void run() { doPaint(getGraphics()); }
				});
			}
		}
		
		
		
		/**
		 * AWT repaint calls are dropped so that all drawing goes through the scheduled doPaint
		 * runs; an AWT paint becomes an overlay update, and update is overridden so AWT does not
		 * clear the background first.
		 */
		public void repaint() { /* ignore repaint requests */ }
		public void repaint(int x, int y, int width, int height) { /* ignore repaint requests */ }
		
		public void paint(Graphics g) { requestOverlayUpdate(); }
		public void update(Graphics g) { /* avoid update/clearing */ }
	}
	
	public void fireKeyEvent(final KeyEvent event)
	{
		embed_composite.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// MapComponentSWTAWT.super reaches the base class dispatch from inside the
				// anonymous class; it runs on the SWT thread and only while the shell is active.
				if (isActive()) MapComponentSWTAWT.super.fireKeyEvent(event);
			}
		});
	}
	public void fireMouseEvent(final com.galrodor.map.geomap.gui.MouseEvent event)
	{
		embed_composite.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (isActive()) MapComponentSWTAWT.super.fireMouseEvent(event);
			}
		});
	}
	
	public void asyncExec(Runnable runnable) { embed_composite.getDisplay().asyncExec(runnable); }
	/**
	 * syncExec blocks the caller until the runnable has finished on the SWT thread, unlike
	 * asyncExec above.
	 */
	public void syncExec(Runnable runnable)  { embed_composite.getDisplay().syncExec(runnable); }
	
	public void dispose()
	{
		// The AWT component is detached before the bridge frame is disposed, and base disposal
		// runs last.
		base_frame.remove(getAWTComponent());
		base_frame.dispose();
		super.dispose();
	}
}
