package com.galrodor.map.geomap.junit.util;

import com.galrodor.map.geomap.util.thread.AsyncBoolean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Create a frame which contains a BufferedCanvas for painting operations.
 * 
 */
public class CanvasFrame extends Frame
	{
	private static final long	serialVersionUID	= -2034984098448280483L;

	BufferedCanvas				canvas				= null;
	Graphics2D					graphics			= null;
	AsyncBoolean				dispose_signal		= new AsyncBoolean();

	/**
	 * Create a new CanvasFrame with the specified canvas size shown in a Frame.
	 * 
	 * @param title
	 *            the title of the frame
	 * @param width
	 *            the width of the canvas
	 * @param height
	 *            the height of the canvas
	 */
	public CanvasFrame(String title, int width, int height)
		{
		super(title);
		setLayout(new BorderLayout());
		canvas = new BufferedCanvas(width, height);
		add(canvas, BorderLayout.CENTER);
		// pack runs after the canvas is added so the frame takes the canvas size;
		// setResizable(false) then keeps that size.
		pack();
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
				{
				// This calls the overriding dispose below, so closing the window also releases
				// anyone blocked in waitForDispose.
				dispose();
				}
		});
		}

	/**
	 * Get the graphics of the buffered canvas in the frame in order to draw anything to the backbuffer.
	 * 
	 * @return the graphics object of the buffered canvas
	 */
	public Graphics2D getCanvasGraphics()
		{
		return canvas.getBufferedGraphics();
		}

	/**
	 * Update the frame's content with the contents of the back buffers of the canvas.
	 */
	public void updateCanvas()
		{
		canvas.repaint();
		}

	/**
	 * Clear the canvas of the frame with the provided color.
	 * 
	 * @param color
	 *            the color to fill the canvas with
	 */
	public void clearCanvas(Color color)
		{
		Graphics2D g = canvas.getBufferedGraphics();
		g.setColor(color);
		// The fill covers the canvas component's current size starting at its origin.
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}

	/**
	 * (Override) Extension which sets a signal to notify all JUnit test cases waiting for this object, that the window was closed.
	 */
	@Override
	public void dispose()
		{
		super.dispose();
		// The signal is set only after the frame is released, so waiters resume once the window is
		// gone.
		dispose_signal.setValue(true);
		}

	/**
	 * Wait for this frame to disappear (when the user presses to WM close button). This will set the value of dispose_signal to true. Calling functions or JUnit test cases can wait on this signal's value.
	 */
	public void waitForDispose()
		{
		try
			{
			// This blocks the calling thread. An interrupt is only printed, and the method then
			// returns even though the frame may still be open.
			dispose_signal.waitForValue(true);
			}
		catch (InterruptedException e)
			{
			e.printStackTrace();
			}
		}
	}
