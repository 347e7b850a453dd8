/*
 * Turns AWT key, mouse and wheel callbacks into the map's own KeyEvent and MouseEvent objects and
 * passes them to fireKeyEvent and fireMouseEvent. It also runs asyncExec and syncExec work on the
 * AWT event queue. init limits map buffer memory to the JVM heap maximum before the inherited
 * setup runs, then turns on the map buffer and hands the render engine the component from the
 * abstract getAWTComponent. Each positional mouse handler first copies the pointer into the shared
 * mousePosition field and builds its event from that field.
 */
package com.galrodor.map.geomap.gui.awt;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.InvocationTargetException;

public abstract class MapComponentAWT extends MapComponent implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/**
	 * Starts true. The resize handlers of both subclasses read it, so false stops resize
	 * notifications; MapComponentSwing also detaches its input listeners when it turns false.
	 */
	protected boolean event_handling = true;
	protected boolean button_left_klick = false;
	protected boolean button_right_klick = false;
	protected boolean button_middle_klick = false;
	
	/**
	 * One instance is reused for every mouse event instead of one per event.
	 * transformMousePosition overwrites it, so its values hold only until the next AWT callback.
	 */
	DoublePoint mousePosition = new DoublePoint();

	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// maxMemory is the JVM heap limit, or Long.MAX_VALUE when the heap is unbounded. It is
		// passed in before super.init runs.
		long max_mem = Runtime.getRuntime().maxMemory();
		getMapRenderable().setMaximumMemoryUsage(max_mem);

		super.init(props, locator);

		// The map buffer is switched on only after the inherited setup has returned. The
		// subclasses' paint code then decides on each paint whether that buffer is redrawn.
		getMapRenderable().enableMapBuffer(true);

		((RenderEngineGraphics) render_engine).setAWTComponent(getAWTComponent());
	}

	/**
	 * Each engine name maps to a class name held in a string, so this class refers to the JOGL
	 * engine without a compile-time dependency on it.
	 */
	@Override
	protected void resetDefaultTypes()
	{
		super.resetDefaultTypes();
		
		renderengine_types.addType("render2D", "com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D");
		renderengine_types.addType("render2DFast", "com.galrodor.map.geomap.render.awt.RenderEngineGraphics");
		renderengine_types.addType("render3D", "com.galrodor.map.geomap.render.jogl.RenderEngineJOGL");
	}

	
	public void enableEventHandling(boolean value)
	{
		event_handling = value;
	}

	public boolean isEventHandlingEnabled()
	{
		return event_handling;
	}

	/**
	 * Pressed and released events carry the key code.
	 */
	public void keyPressed(KeyEvent e)
	{
		fireKeyEvent(new com.galrodor.map.geomap.gui.KeyEvent(
				com.galrodor.map.geomap.gui.KeyEvent.TYPE_PRESSED, e.getKeyCode()));
	}

	public void keyReleased(KeyEvent e)
	{
		fireKeyEvent(new com.galrodor.map.geomap.gui.KeyEvent(
				com.galrodor.map.geomap.gui.KeyEvent.TYPE_RELEASED, e.getKeyCode()));
	}

	/**
	 * Typed events carry the character instead of the code, because AWT gives key-typed events
	 * VK_UNDEFINED as their key code.
	 */
	public void keyTyped(KeyEvent e)
	{
		fireKeyEvent(new com.galrodor.map.geomap.gui.KeyEvent(
				com.galrodor.map.geomap.gui.KeyEvent.TYPE_TYPED, e.getKeyChar()));
	}
	
	/**
	 * Copies the pointer's pixel coordinates relative to the component, without any conversion.
	 * Every mouse handler except mouseEntered and mouseExited calls it before building its event.
	 */
	protected void transformMousePosition(java.awt.event.MouseEvent e)
	{
		mousePosition.x = e.getX();
		mousePosition.y = e.getY();
	}

	/**
	 * Any button other than AWT 1 to 3, such as NOBUTTON, fires nothing. The click count is passed
	 * on, so a double click arrives with count 2.
	 */
	public void mouseClicked(java.awt.event.MouseEvent e)
	{
		transformMousePosition(e);

		// AWT buttons 1/2/3 are left/middle/right
		if ( e.getButton() == java.awt.event.MouseEvent.BUTTON1 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_CLICK, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_LEFT, mousePosition.x,
					mousePosition.y, e.getClickCount()));
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON2 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_CLICK, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_MIDDLE,
					mousePosition.x, mousePosition.y, e.getClickCount()));
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON3 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_CLICK, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_RIGHT,
					mousePosition.x, mousePosition.y, e.getClickCount()));
	}

	/**
	 * Press and release pass 0 as the last argument, where mouseClicked passes the click count.
	 */
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		transformMousePosition(e);
		
		if ( e.getButton() == java.awt.event.MouseEvent.BUTTON1 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_PRESS,
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_LEFT, 
					mousePosition.x, mousePosition.y, 0));
		
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON2 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_PRESS,
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_MIDDLE, 
					mousePosition.x, mousePosition.y, 0));
		
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON3)
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_PRESS,
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_RIGHT, 
					mousePosition.x, mousePosition.y, 0));
	}

	public void mouseReleased(java.awt.event.MouseEvent e)
	{
		transformMousePosition(e);
		
		if ( e.getButton() == java.awt.event.MouseEvent.BUTTON1 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_RELEASE, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_LEFT, 
					mousePosition.x, mousePosition.y, 0));
		
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON2 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_RELEASE, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_MIDDLE, 
					mousePosition.x, mousePosition.y, 0));
		
		else if ( e.getButton() == java.awt.event.MouseEvent.BUTTON3)
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_RELEASE, 
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_RIGHT, 
					mousePosition.x, mousePosition.y, 0));
	}

	/**
	 * Fires one event per AWT wheel event, whatever the size of the rotation. A rotation of -3
	 * still gives a single wheel-up press, and a rotation of 0 fires nothing.
	 */
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		transformMousePosition(e);
		
		// wheel steps are reported as presses of the extra buttons 4 and 5
		if ( e.getWheelRotation() < 0 )
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_PRESS,
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_WHEEL_UP,
					mousePosition.x, mousePosition.y, 0));
		
		else if ( e.getWheelRotation() > 0)
			fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
					com.galrodor.map.geomap.gui.MouseEvent.TYPE_PRESS,
					com.galrodor.map.geomap.gui.MouseEvent.BUTTON_WHEEL_DOWN,
					mousePosition.x, mousePosition.y, 0));
	}

	/**
	 * Drag and move build the same position-only event, so a listener cannot tell the two apart
	 * from the event alone.
	 */
	public void mouseDragged(java.awt.event.MouseEvent e)
	{
		transformMousePosition(e);
		fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
				mousePosition.x, mousePosition.y));
	}

	public void mouseMoved(java.awt.event.MouseEvent e)
	{
		transformMousePosition(e);
		fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
				mousePosition.x, mousePosition.y));
	}

	/**
	 * Enter and exit events carry no coordinates and leave mousePosition unchanged.
	 */
	public void mouseEntered(java.awt.event.MouseEvent e)
	{
		fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
				com.galrodor.map.geomap.gui.MouseEvent.TYPE_ENTER));
	}

	public void mouseExited(java.awt.event.MouseEvent e)
	{
		fireMouseEvent(new com.galrodor.map.geomap.gui.MouseEvent(
				com.galrodor.map.geomap.gui.MouseEvent.TYPE_EXIT));
	}

	/**
	 * Returns at once; the runnable runs later on the AWT event dispatch thread.
	 */
	@Override
	public void asyncExec(Runnable runnable)
	{
		EventQueue.invokeLater(runnable);
	}
	
	@Override
	public void asyncExec(final Runnable runnable, int delay)
	{
		// The shared default TimerThread waits out the delay and then only queues the runnable, so
		// the work itself still runs on the event dispatch thread.
		TimerThread.defaultTimer().append(delay, new Runnable()
		{
			public void run()
			{ 
				EventQueue.invokeLater(runnable);
			}
		});
	}
	
	/**
	 * Blocks until the runnable finishes. A failure of the runnable is rethrown unchecked; on
	 * interruption the interrupt status is restored and an unchecked exception is thrown. Calling
	 * this on the event dispatch thread makes invokeAndWait throw an Error,
	 * which this catch does not handle.
	 */
	public void syncExec(Runnable runnable)
	{
		try
		{
			EventQueue.invokeAndWait(runnable);
		}
		catch (InterruptedException e)
		{
			// Restoring the flag lets callers further up still see the interruption after they
			// catch the unchecked exception.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the runnable's own failure, so unchecked exceptions and errors reach the
			// caller with their original type; only checked throwables are wrapped.
			Throwable cause = e.getCause();
			if ( cause instanceof RuntimeException )
				throw (RuntimeException) cause;
			if ( cause instanceof Error )
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Supplies the component that init hands to the render engine.
	 */
	public abstract Component getAWTComponent();
}
