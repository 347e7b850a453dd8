/*
 * Shows one image from a fixed URL in an 800 by 800 Swing window, and exits the JVM when the
 * window is closed. The nested Canvas asks the toolkit to prepare the image at its own size and
 * draws it at the top-left corner. Because it is the image observer, AWT repaints it as pixel data
 * arrives.
 */
package com.galrodor.map.geomap.test;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

public class TestImage {

	static String image_url = "http://images.example:8078/images/supportWallpaper.jpg";

	static class ImageComponent extends Canvas {
		private static final long serialVersionUID = 5485751418790933455L;
		Image image = null;
		
		public ImageComponent(Image argImage) {
			image = argImage;
  			Toolkit.getDefaultToolkit().prepareImage(argImage, -1, -1, this);
		}
		
		public void paint(Graphics g) {
			g.drawImage(image, 0, 0, this);
		}
	}

	public static void testDisplay() throws Exception {
		Image image = Toolkit.getDefaultToolkit().getImage(new URL(image_url)); 
				
		JFrame frame = new JFrame("Image - Test");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new ImageComponent(image), BorderLayout.CENTER);

		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit( 0 );
				}
			}
		);
		frame.pack();

		// setSize after pack replaces the packed size with a fixed 800 by 800.
		frame.setSize(800, 800);
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		try {
			testDisplay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
