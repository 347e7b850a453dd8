/*
 * Opens an AWT window that shows a GeoMapTileComponent built from the command-line arguments. The
 * window size comes from the optional width and height parameters, or 800 by 600 when they are
 * absent. Closing the window ends the whole process. Showing it gives keyboard focus to the tile
 * component.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class GeoMapTileBrowser extends Frame {

	private static final long serialVersionUID = -8786121941843220388L;
	
	GeoMapTileComponent	tile_comp = null;
	NavigationPanel		nav_panel = null;
	
	/**
	 * initComponents runs before the listeners are added, so tile_comp already exists when
	 * componentShown dereferences it. A failure while building the tile component propagates out
	 * of this constructor.
	 */
	public GeoMapTileBrowser(CommandLineArgs args) throws Exception {
		initComponents(args);
		
		addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
	
		// Keyboard focus moves to the tile component each time the frame is shown, so key presses
		// go to it and not to the frame.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				tile_comp.requestFocus();
			}	  
		});
		

		setTitle("MapTileBrowser");
		
		System.out.println("Usage:");
		System.out.println(" - use left mouse button or arrow keys to move the map center");
		System.out.println(" - use mouse wheel or keys '+' and '-' to zoom the map");
	}
	
	protected void initComponents(CommandLineArgs args) throws Exception {
		setLayout(new GridBagLayout());
		GridBagConstraints	c = new GridBagConstraints();
		
		// The tile component sits in grid column 1 and takes all extra space (both weights 1, fill
		// BOTH), so it grows and shrinks with the window.
		tile_comp = new GeoMapTileComponent(args);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
		add(tile_comp, c);
		
		
		// Width and height default separately: width=1024 alone gives a 1024x600 window. A
		// non-numeric value throws NumberFormatException out of the constructor.
		String width_str = args.getParamValue("width");
		String height_str = args.getParamValue("height");
		int	width;
		if (width_str != null)
			width = Integer.parseInt(width_str);
		else
			width = 800;
		setSize(width, height_str != null ? Integer.parseInt(height_str) : 600);
	}

}
