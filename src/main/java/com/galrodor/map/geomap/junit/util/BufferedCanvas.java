package com.galrodor.map.geomap.junit.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A Canvas painted from a back buffer of its initial size. Draw into the buffer with
 * getBufferedGraphics, then repaint to show it.
 * 
 */
public class BufferedCanvas extends Canvas
	{
	private static final long	serialVersionUID	= 1L;

	BufferedImage				buffer				= null;
	Graphics2D					buffer_graphics		= null;

	/**
	 * Create a canvas with the given preferred size and a back buffer of the same size.
	 * 
	 * @param width
	 *            the width of the canvas
	 * @param height
	 *            the height of the canvas
	 */
	public BufferedCanvas(int width, int height)
		{
		setPreferredSize(new Dimension(width, height));
		buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		buffer_graphics = buffer.createGraphics();
		}

	/**
	 * Get the graphics of the back buffer.
	 * 
	 * @return the graphics object of the back buffer
	 */
	public Graphics2D getBufferedGraphics()
		{
		return buffer_graphics;
		}

	/**
	 * (Override) Copy the back buffer to the screen.
	 */
	@Override
	public void paint(Graphics g)
		{
		g.drawImage(buffer, 0, 0, null);
		}

	/**
	 * (Override) Copy the back buffer without clearing the canvas first, which would flicker.
	 */
	@Override
	public void update(Graphics g)
		{
		paint(g);
		}
	}
