/*
 * Builds an AWT panel with a "Levels:" label and one checkbox per level of a GeoMapTileComponent.
 * The levels run from its minimum to its maximum, and the boxes share one group, so at most one
 * can be selected.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;

public class NavigationPanel extends Panel {
	
	private static final long serialVersionUID = -410476847965791606L;

	public NavigationPanel(GeoMapTileComponent map_tile_comp) {
		// The component must be stored before initComponents runs, because the loop reads the
		// level range from it.
		this.map_tile_comp = map_tile_comp;
		initComponents();
	}
	
	public void initComponents() {
		setLayout(new GridBagLayout());
		GridBagConstraints	c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
		add(new Label("Levels:"), c);
		CheckboxGroup group = new CheckboxGroup();
		// Each box goes one row lower in column 0, and none starts selected. For example, levels 3
		// to 5 give boxes in rows 1, 2 and 3.
		for (int l = map_tile_comp.getLevelMin(); l <= map_tile_comp.getLevelMax(); l++) {
			c.gridy++;
			Checkbox box = new Checkbox(Integer.toString(l), false, group);
			add(box, c);
		}
	}
	
	GeoMapTileComponent	map_tile_comp;
}
