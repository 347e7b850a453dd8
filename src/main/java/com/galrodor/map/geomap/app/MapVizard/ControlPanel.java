/*
 * Builds an SWT ExpandBar that stacks collapsible sections: navigation, search, routing,
 * simulation, way description, rendering, layers and an optional debug section. The constructor
 * creates the widgets. setMapPanel must be called afterwards, because it gives every section the
 * shared MapPanel. It also links routing with simulation in both directions and routing with way
 * description in one. initTheme, setGpsdSimulation and setNativeMicroMapFeaturesEnabled use
 * sections created in initComponents, so they only work after construction.
 */
package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public class ControlPanel {

	ExpandBar				expand_bar = null;
	MapPanel				map_panel = null;
	
	// Panels
	NavigationPanel 		navigation_panel = null;
	SearchPanel				search_panel = null;
	RenderingPanel 			rendering_panel = null;
	LayerPanel				layer_panel = null;
	DebugPanel				debug_panel = null;
	RoutingPanel			routing_panel = null;
	WayDescriptionPanel		way_description_panel = null;
	SimulationPanel			simulationPanel = null;
	
	public ControlPanel(Composite parent, boolean enable_debug_panel) {
		initComponents(parent, enable_debug_panel);
	}
	
	public void setMapPanel(MapPanel map_panel) {
		this.map_panel = map_panel;
		
		// All sections exist once the constructor returns. The debug section is the only optional
		// one, so it is the only one checked for null.
		navigation_panel.setMapPanel(map_panel);

		search_panel.setMapPanel(map_panel);
		
		routing_panel.setMapPanel(map_panel);
		// Routing is given direct references to the way description and simulation sections, and
		// simulation gets routing back below. These links are made only here, not at construction.
		routing_panel.setWayDescriptionPanel(way_description_panel);
		routing_panel.setSimulationPanel(simulationPanel);
		rendering_panel.setMapPanel(map_panel);
		layer_panel.setMapPanel(map_panel);
		way_description_panel.setMapPanel(map_panel);
		simulationPanel.setMapPanel(map_panel);
		simulationPanel.setRoutePanel(routing_panel);
		if (debug_panel != null)
			debug_panel.setMapPanel(map_panel);
	}
	
	public MapPanel getMapPanel() {
		return map_panel;
	}
	
	public void setGpsdSimulation(GPSDClientSimulation client) {
		simulationPanel.setGpsdSimulation(client);
	}
	
	/**
	 * enable or disable the search, routing and way description panels;
	 * the simulation panel is always disabled
	 */
	public void setNativeMicroMapFeaturesEnabled(boolean enabled) {
		search_panel.setEnabled(enabled);
		routing_panel.setEnabled(enabled);
		simulationPanel.setEnabled(false);
		way_description_panel.setEnabled(enabled);
	}

	/**
	 * Returns the ExpandBar itself, which is the widget the caller places in its parent layout.
	 */
	public Composite getComposite() {
		return expand_bar;
	}
	
	public void initComponents(Composite parent, boolean enable_debug_panel) {	
		// V_SCROLL lets the bar scroll when the expanded sections are taller than the space
		// available.
		expand_bar = new ExpandBar(parent, SWT.V_SCROLL);

		// Navigation
		navigation_panel = new NavigationPanel(expand_bar, SWT.BORDER);		
		ExpandItem item0 = new ExpandItem(expand_bar, SWT.NONE);
		item0.setText("Navigate");
		item0.setControl(navigation_panel.getComposite());
		// Each item's height is its section's preferred height computed without size hints.
		// Navigate is the only item expanded here besides Layers.
		item0.setHeight(navigation_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		item0.setExpanded(true);
		
		// Search
		search_panel = new SearchPanel(expand_bar, SWT.BORDER);		
		ExpandItem item6 = new ExpandItem(expand_bar, SWT.NONE);
		item6.setText("Search");
		item6.setControl(search_panel.getComposite());
		item6.setHeight(search_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		
		// Routing
		routing_panel = new RoutingPanel(expand_bar, SWT.BORDER);		
		ExpandItem item1 = new ExpandItem(expand_bar, SWT.NONE);
		item1.setText("Routing");
		item1.setControl(routing_panel.getComposite());
		// Routing and Simulation get 5 pixels more than their computed preferred height.
		item1.setHeight(routing_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 5);
		
		// Simulation
		simulationPanel = new SimulationPanel(expand_bar, SWT.BORDER);		
		ExpandItem item2 = new ExpandItem(expand_bar, SWT.NONE);
		item2.setText("Simulation");
		item2.setControl(simulationPanel.getComposite());
		item2.setHeight(simulationPanel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 5);

		// Way Description
		way_description_panel = new WayDescriptionPanel(expand_bar, SWT.BORDER);
		ExpandItem item5a = new ExpandItem(expand_bar, SWT.NONE);
		item5a.setText("Way Description");
		item5a.setControl(way_description_panel.getComposite());
		item5a.setHeight(way_description_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		
		// Rendering
		rendering_panel = new RenderingPanel(expand_bar, SWT.BORDER);
		ExpandItem item1a = new ExpandItem(expand_bar, SWT.NONE);
		item1a.setText("Rendering");
		item1a.setControl(rendering_panel.getComposite());
		item1a.setHeight(rendering_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		
		// Layers
		layer_panel = new LayerPanel(expand_bar, SWT.BORDER);		
		ExpandItem item5 = new ExpandItem(expand_bar, SWT.NONE);
		item5.setText("Layers");
		item5.setControl(layer_panel.getComposite());
		// Layers uses a fixed 200-pixel height instead of a computed size.
		item5.setHeight(200);
		// Open from the start: GTK never paints a tree first filled inside a collapsed item.
		item5.setExpanded(true);
		
		// Debug
		if (enable_debug_panel) {
			// The debug section is created only on request. Otherwise debug_panel stays null,
			// which setMapPanel checks.
			debug_panel = new DebugPanel(expand_bar, SWT.BORDER);		
			ExpandItem item2a = new ExpandItem(expand_bar, SWT.NONE);
			item2a.setText("Debug");
			item2a.setControl(debug_panel.getComposite());
			item2a.setHeight(debug_panel.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		}
		
		// Puts 5 pixels of spacing between the items of the bar.
		expand_bar.setSpacing(5);
	}
	
	/**
	 * Only the layer and navigation sections take part in theme setup.
	 */
	public void initTheme() {
		layer_panel.initTheme();
		navigation_panel.initTheme();
	}
}
