/*
 * Implements an SWT routing panel that gathers a route origin and destination, either from the map
 * navigator's position, from typed coordinates, or from a history combo, together with routing and
 * guidance settings. Every change of endpoints or settings funnels into calculateRoute, which
 * redraws the endpoint markers, toggles the simulation panel and, once both ends are set, builds a
 * NavigationConfig from the combos and hands a RoutingTask to the map component. The map,
 * way-description and simulation panels are supplied through setters, and calculateRoute
 * dereferences map_panel and simulationPanel, so these must be set before any input reaches it.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RoutingPanel
{
	/**
	 * Root composite built by initComponents and returned by getComposite; all other widgets are
	 * its descendants.
	 */
	Composite panelArea = null;
	MapPanel map_panel = null;
	WayDescriptionPanel wayDescriptionPanel = null;
	SimulationPanel simulationPanel = null;

	/**
	 * Endpoints in map coordinates; null means unset, and a route is only requested when both are
	 * non-null.
	 */
	DoublePoint routeStart = null;
	DoublePoint routeEnd = null;

	Combo routingVehicleCombo = null;
	Combo routingOptCombo = null;
	Combo guidanceVerbosityCombo = null;
	Combo guidanceLanguageCombo = null;

	Combo posCombo = null;
	Combo actionCombo = null;

	/**
	 * Route handed to exportCurrentRouteToCsv; the Clear action and clearRoute reset it to null.
	 */
	RouteFeature currentRoute = null;

	/**
	 * Widgets switched together by setEnabled; each one is appended as initComponents creates it.
	 */
	Vector controls = new Vector();

	public RoutingPanel(Composite parent, int style)
	{
		initComponents(parent, style);
	}

	public void setEnabled(boolean enabled)
	{
		for(int i=0; i<controls.size(); i++)
		{
			Control control = (Control)controls.get(i);
			control.setEnabled(enabled);
		}
	}

	public void setMapPanel(MapPanel new_map_panel)
	{
		map_panel = new_map_panel;
	}

	public void setWayDescriptionPanel(WayDescriptionPanel panel)
	{
		wayDescriptionPanel = panel;
	}

	public void setSimulationPanel(SimulationPanel panel)
	{
		simulationPanel = panel;
	}

	public Composite getComposite()
	{
		return panelArea;
	}

	/**
	 * Stacks four areas vertically: the coordinate input combo, the Origin/Destination buttons,
	 * the action combo with its Execute button, and the routing/guidance settings; each settings
	 * combo recalculates the route when its selection changes.
	 */
	public void initComponents(Composite parent, int style)
	{
		panelArea = new Composite(parent, style);

		RowLayout rowLayout = new RowLayout();
		rowLayout.type = SWT.VERTICAL;
		rowLayout.marginTop = 0;
		rowLayout.marginLeft = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginRight = 0;

		panelArea.setLayout(rowLayout);

		// Input area
		Composite inputArea = new Composite(panelArea, SWT.NULL);
		RowLayout inputLayout = new RowLayout();
		inputLayout.type = SWT.VERTICAL;
		inputArea.setLayout(inputLayout);

		// A single RowData instance fixes the input combo's width at 160 pixels.
		RowData rowData = new RowData();
		rowData.width = 160;

		Label inputText = new Label(inputArea, SWT.NULL);
		inputText.setText("Route Input:");
		controls.add(inputText);

		// Editable combo holding route history; pressing Enter or picking an entry parses its text
		// as four coordinates.
		posCombo = new Combo(inputArea, SWT.DROP_DOWN);
		posCombo.setLayoutData(rowData);
		posCombo.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				if (event.character == SWT.CR
						&& event.widget == posCombo)
				{
					parseRouteInput();
				}
			}
		});
		posCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if(e.widget == posCombo) {
					parseRouteInput();
				}
			}
		});
		controls.add(posCombo);

		// Route origin/destination area
		GridData gridDataButton = new GridData();
		gridDataButton.grabExcessHorizontalSpace = true;
		gridDataButton.horizontalAlignment = GridData.FILL;
		gridDataButton.verticalAlignment = GridData.FILL;

		Composite buttonArea = new Composite(panelArea, SWT.NULL);
		RowData rowDataButtons = new RowData();
		buttonArea.setLayoutData(rowDataButtons);

		GridLayout routeLayout = new GridLayout();
		routeLayout.numColumns = 2;
		routeLayout.makeColumnsEqualWidth = true;
		buttonArea.setLayout(routeLayout);

		Button button = new Button(buttonArea, SWT.NULL);
		button.setText("Origin");
		button.setLayoutData(gridDataButton);
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setOriginFromMap();
			}
		});
		controls.add(button);

		Button button2 = new Button(buttonArea, SWT.NULL);
		button2.setText("Destination");
		button2.setLayoutData(gridDataButton);
		button2.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setDestinationFromMap();
			}

		});
		controls.add(button2);

		// Action area
		RowLayout actionLayout = new RowLayout();
		actionLayout.type = SWT.HORIZONTAL;
		Composite actionArea = new Composite(panelArea, SWT.NULL);
		actionArea.setLayout(actionLayout);

		actionCombo = new Combo(actionArea, SWT.DROP_DOWN | SWT.READ_ONLY);
		// actionValues alternates label and code, so only the even indices are shown as items.
		for (int i = 0; i < actionValues.length; i += 2)
		{
			actionCombo.add(actionValues[i]);
		}
		actionCombo.select(0);
		controls.add(actionCombo);

		Button executeButton = new Button(actionArea, SWT.NULL);
		executeButton.setText("Execute");
		executeButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				processActionCommand();
			}
		});
		controls.add(executeButton);

		// Settings area
		Composite settingsArea = new Composite(panelArea, SWT.NULL);
		RowLayout settingsLayout = new RowLayout();
		settingsLayout.type = SWT.HORIZONTAL;
		settingsArea.setLayout(settingsLayout);

		Composite routingRulesArea = new Composite(settingsArea, SWT.NULL);
		RowLayout routingRulesLayout = new RowLayout();
		routingRulesLayout.type = SWT.VERTICAL;
		routingRulesLayout.fill = true;
		routingRulesArea.setLayout(routingRulesLayout);

		Label routingText = new Label(routingRulesArea, SWT.NULL);
		routingText.setText("Routing:");
		controls.add(routingText);

		int i;
		routingVehicleCombo = new Combo(routingRulesArea, SWT.READ_ONLY);
		// Labels sit at even indices of guidanceVehicle; getCurrentNavigationConfig maps the
		// selected label back to its value.
		for (i = 0; i < guidanceVehicle.length; i += 2)
		{
			routingVehicleCombo.add(guidanceVehicle[i]);
		}
		routingVehicleCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				calculateRoute();
			}
		});
		routingVehicleCombo.select(0);
		controls.add(routingVehicleCombo);

		routingOptCombo = new Combo(routingRulesArea, SWT.READ_ONLY);
		for (i = 0; i < guidanceOpts.length; i += 2)
		{
			routingOptCombo.add(guidanceOpts[i]);
		}
		routingOptCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				calculateRoute();
			}
		});
		routingOptCombo.select(0);
		controls.add(routingOptCombo);

		Composite guidanceVerbosityArea = new Composite(settingsArea, SWT.NULL);
		RowLayout guidanceVerbosityLayout = new RowLayout();
		guidanceVerbosityLayout.type = SWT.VERTICAL;
		guidanceVerbosityLayout.fill = true;
		guidanceVerbosityArea.setLayout(guidanceVerbosityLayout);

		Label guidanceVerbosity = new Label(guidanceVerbosityArea, SWT.NULL);
		guidanceVerbosity.setText("Guidance:");

		guidanceVerbosityCombo = new Combo(guidanceVerbosityArea, SWT.READ_ONLY);
		for(i=0; i<verbosityLevels.length; i+=2)
		{
			guidanceVerbosityCombo.add(verbosityLevels[i]);
		}
		guidanceVerbosityCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				calculateRoute();
			}
		});
		// Index 4 is the fifth label, "All", whose value is Integer.MAX_VALUE.
		guidanceVerbosityCombo.select(4);
		controls.add(guidanceVerbosityCombo);

		guidanceLanguageCombo = new Combo(guidanceVerbosityArea, SWT.READ_ONLY);
		// languageValues holds triples (label, language, region), hence the step of 3.
		for(i=0; i<languageValues.length; i+=3)
		{
			guidanceLanguageCombo.add(languageValues[i]);
		}
		guidanceLanguageCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				calculateRoute();
			}
		});
		guidanceLanguageCombo.select(0);
		controls.add(guidanceLanguageCombo);
	}

	public void setOriginFromMap()
	{
		// Copies the navigator transformation's current position into a new point, so later map
		// movement does not shift the stored origin.
		setOrigin(new DoublePoint(map_panel.getMapNavigator().getTransformation().getPosition()));
	}

	public void setOrigin(DoublePoint point)
	{
		routeStart = point;
		calculateRoute();
	}

	public void setDestinationFromMap()
	{
		setDestination(new DoublePoint(map_panel.getMapNavigator().getTransformation().getPosition()));
	}

	public void setDestination(DoublePoint point)
	{
		routeEnd = point;
		calculateRoute();
	}

	/**
	 * Looks up the selected label in actionValues and switches on its numeric code; e.g. "Revert"
	 * gives "2", which swaps the endpoints and recalculates. An unmatched label leaves -1 and does
	 * nothing.
	 */
	private void processActionCommand()
	{
		String selected = actionCombo.getText();
		int actionValue = -1;
		for(int i=0; i<actionValues.length; i+=2)
		{
			if (selected.equals(actionValues[i]))
			{
				actionValue = Integer.parseInt(actionValues[i+1]);
				break;
			}
		}
		switch(actionValue)
		{
			// recalculate route
			case 0:     calculateRoute();
				    break;
			case 1:     recalculateRouteCurrentPos();
				    break;
			// inverse route
			case 2:     DoublePoint backup = routeStart;
				    routeStart = routeEnd;
				    routeEnd = backup;
				    calculateRoute();
				    break;
			// clear route
			case 3:     routeStart = null;
				    routeEnd = null;
				    currentRoute = null;
				    calculateRoute();
				    break;

			default:    break;
		}
	}

	private void updateSimulationPanel()
	{
		// Simulation is available only while both endpoints are set.
		if (isValidRoute())
		{
			simulationPanel.setEnabled(true);
		} else
		{
			simulationPanel.setEnabled(false);
		}
	}

	public boolean isValidRoute()
	{
		return (routeStart != null && routeEnd != null);
	}

	public void clearRoute()
	{
		routeStart = null;
		routeEnd = null;
		currentRoute = null;
		calculateRoute();
	}

	/**
	 * Builds a fresh config on each call by matching every combo's label against its table; e.g.
	 * "Feet" maps to "feet" and then to VEHICLE_FEET, and "Shortest" sets optType 1.
	 */
	public NavigationConfig getCurrentNavigationConfig()
	{
		NavigationConfig navConfig = new NavigationConfig();

		String selected = routingVehicleCombo.getText();
		String vehicleType = null;
		int i;
		for(i=0; i<guidanceVehicle.length; i+=2)
		{
			if (selected.equals(guidanceVehicle[i]))
			{
				vehicleType = guidanceVehicle[i+1];
				break;
			}
		}
		// VEHICLE_CAR is the default when the selected label matches no table entry.
		navConfig.vehicleType = NavigationConfig.VEHICLE_CAR;
		if(vehicleType != null)
		{
			if (vehicleType.equals("car"))
				navConfig.vehicleType = NavigationConfig.VEHICLE_CAR;
			else if (vehicleType.equals("feet"))
				navConfig.vehicleType = NavigationConfig.VEHICLE_FEET;
			else if (vehicleType.equals("bicycle"))
				navConfig.vehicleType = NavigationConfig.VEHICLE_BICYCLE;
			else if (vehicleType.equals("truck"))
				navConfig.vehicleType = NavigationConfig.VEHICLE_TRUCK;
			else if (vehicleType.equals("public"))
				navConfig.vehicleType = NavigationConfig.VEHICLE_PUBLIC_TRANSPORTATION;
		}

		selected = routingOptCombo.getText();
		String optType = null;
		for(i=0; i<guidanceOpts.length; i+=2)
		{
			if (selected.equals(guidanceOpts[i]))
			{
				optType = guidanceOpts[i+1];
				break;
			}
		}
		// With no matching label, optType keeps whatever NavigationConfig's constructor gave it.
		if (optType != null)    navConfig.optType = Integer.parseInt(optType);

		selected = guidanceVerbosityCombo.getText();
		// Preset to the same value as "All", so an unmatched label means unlimited verbosity.
		navConfig.guidanceVerbosity = Integer.MAX_VALUE;
		for(i=0; i<verbosityLevels.length; i+=2)
		{
			if (selected.equals(verbosityLevels[i]))
			{
				navConfig.guidanceVerbosity = Integer.parseInt(verbosityLevels[i+1]);
				break;
			}
		}
		Debug.output("set verbosity level to '"+selected+"' ("+navConfig.guidanceVerbosity+")");

		selected = guidanceLanguageCombo.getText();
		// Preset to the first table row's language; the region is only set when a label matches.
		// "English" yields en and US, while "Default" yields null for both, logged as "??".
		navConfig.guidanceLanguage = languageValues[1];
		for(i=0; i<languageValues.length; i+=3)
		{
			if (selected.equals(languageValues[i]))
			{
				navConfig.guidanceLanguage = languageValues[i+1];
				navConfig.guidanceRegion   = languageValues[i+2];
				break;
			}
		}
		Debug.output("set language to '"+selected+"' ("
				+(navConfig.guidanceLanguage == null ? "??" : navConfig.guidanceLanguage)
				+"_"
				+(navConfig.guidanceRegion   == null ? "??" : navConfig.guidanceRegion  )
				+")");

		return navConfig;
	}

	/**
	 * Plans from routeStart rather than from a live location.
	 */
	public void calculateRoute()
	{
		calculateRoute(null);
	}

	public void recalculateRouteCurrentPos()
	{
		if(routeStart != null && routeEnd != null)
		{
			// The timestamp is in whole seconds since the epoch, from milliseconds divided by
			// 1000.
			DoublePoint position = map_panel.getMapNavigator().getTransformation().getPosition();
			Location currentLocation = new Location();
			currentLocation.posX = position.x;
			currentLocation.posY = position.y;
			currentLocation.timeStamp = System.currentTimeMillis()/1000L;
			recalculateRoute(currentLocation);
		}
	}

	public void recalculateRoute(Location location)
	{
		// Guard that avoids calling calculateRoute(location) without both endpoints.
		if(routeStart != null && routeEnd != null)
		{
			calculateRoute(location);
		}
	}

	/**
	 * Removes every dynamic feature of the six routing types before re-adding markers, so repeated
	 * calls never stack old origin, destination or route features. A non-null currentLoc replaces
	 * routeStart as the routing source.
	 */
	public void calculateRoute(Location currentLoc)
	{
		StreetMapRenderable render = map_panel.getMapRenderable();

		render.removeDynamicFeatures(RoutingPanel.TYPE_ORIGIN);
		render.removeDynamicFeatures(RoutingPanel.TYPE_DESTINATION);
		render.removeDynamicFeatures(RoutingPanel.TYPE_ROUTE);
		render.removeDynamicFeatures(RoutingPanel.TYPE_WAYPOINT);
		render.removeDynamicFeatures(RoutingPanel.TYPE_CROSSING);
		render.removeDynamicFeatures(RoutingPanel.TYPE_CROSSING_COMBINED);

		if (routeStart != null)
		{
			// Markers carry id 0 and are told apart only by their type string.
			Feature feature = new Feature();
			feature.id = 0;
			feature.type = RoutingPanel.TYPE_ORIGIN;
			feature.shape = new DoublePointShape(routeStart.x, routeStart.y);
			render.addDynamicFeature(feature);
		}

		if (routeEnd != null)
		{
			Feature feature = new Feature();
			feature.id = 0;
			feature.type = RoutingPanel.TYPE_DESTINATION;
			feature.shape = new DoublePointShape(routeEnd.x, routeEnd.y);
			render.addDynamicFeature(feature);
		}

		// Runs before the endpoint check so a lone origin or destination marker is still drawn and
		// simulation is disabled.
		updateSimulationPanel();
		map_panel.getMapComponent().requestMapUpdate();

		if (routeStart != null && routeEnd != null)
		{
			NavigationConfig navConfig = getCurrentNavigationConfig();
			map_panel.getMapComponent().setNavigationConfig(navConfig);

			RoutingTask               task = new RoutingTask();
			RoutingTaskListenerMap listenerMap = new RoutingTaskListenerMap(this, map_panel, wayDescriptionPanel);

			// With a live location the task gets no source; instead the location is registered
			// with the map component before routing.
			if(currentLoc == null)
			{
				task.source = routeStart;
			}
			else
			{
				task.source = null;
				map_panel.getMapComponent().addLocation(currentLoc);
			}
			task.target   = routeEnd;

			map_panel.getMapComponent().calculateRoute(task, listenerMap);
			// Records latitude-style y before x for each point, tab-separated with six decimals,
			// the same field order parseRouteInput reads back.
			addRouteInputToCombo(Utils.format_6_us.format(routeStart.y)+'\t'+Utils.format_6_us.format(routeStart.x)+'\t'+
					Utils.format_6_us.format(routeEnd.y  )+'\t'+Utils.format_6_us.format(routeEnd.x  ));
		}
	}

	/**
	 * Expects four fields in the order origin y, origin x, destination y, destination x. Fits the
	 * display area to the bounding box of both points, then assigns the fields directly so only
	 * one route calculation runs instead of one per setter. A parse exception is printed and
	 * leaves the endpoints unchanged.
	 */
	private void parseRouteInput()
	{
		try
		{
			String position[] = Utils.getPositions(posCombo.getText().trim());
			if(!position[0].isEmpty() && !position[1].isEmpty() && !position[2].isEmpty() && !position[3].isEmpty())
			{
				double y_origin = Utils.format_6_us.parse(position[0]).doubleValue();
				double x_origin = Utils.format_6_us.parse(position[1]).doubleValue();
				double y_destination = Utils.format_6_us.parse(position[2]).doubleValue();
				double x_destination = Utils.format_6_us.parse(position[3]).doubleValue();
				DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
				BoundingBox box = new BoundingBox();
				box.addPoint(x_origin, y_origin);
				box.addPoint(x_destination, y_destination);
				transform.setDisplayArea(box);
				map_panel.getMapNavigator().setTransformation(transform);
				routeStart = new DoublePoint(x_origin, y_origin);
				routeEnd = new DoublePoint(x_destination, y_destination);
				calculateRoute();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void addRouteInputToCombo(String input)
	{
		// A repeated entry is removed first so it moves to the top instead of appearing twice.
		if(posCombo.indexOf(input) >= 0)
		{
			posCombo.remove(input);
		}
		posCombo.add(input, 0);
		posCombo.select(0);

		// Trims from index ROUTE_INPUT_MAX_ENTRIES onward; e.g. with 51 items, item 50 is removed,
		// leaving 50.
		while(posCombo.getItemCount() > ROUTE_INPUT_MAX_ENTRIES)
		{
			posCombo.remove(ROUTE_INPUT_MAX_ENTRIES);
		}
	}

	void exportCurrentRouteToCsv(Shell shell)
	{
		// Takes a snapshot of the route and endpoints before the modal dialog opens. Nothing
		// happens when no route is held or the dialog is cancelled.
		RouteFeature route = currentRoute;
		DoublePoint routeOrigin = routeStart;
		DoublePoint routeDestination = routeEnd;

		if(route != null)
		{
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			String filepath = dialog.open();
			if(filepath != null)
			{
				// The path is rebuilt from the dialog's filter path and file name rather than
				// taken from open()'s return value.
				filepath = dialog.getFilterPath()+File.separator+dialog.getFileName();
				RouteCrossingCsvExport.exportRouteToCsv(route, getCurrentNavigationConfig(), routeOrigin, routeDestination, filepath);
			}
		}
	}

	void exportCompareRouteToCsv(Shell shell)
	{
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		String filepath = dialog.open();
		if(filepath != null)
		{
			String fileNameLoad = dialog.getFilterPath()+File.separator+dialog.getFileName();
			// The output sits beside the input with a suffix added, e.g. route.csv becomes
			// route.csv.comp.csv.
			String fileNameSave = fileNameLoad+".comp.csv";
			FeatureLoader loader = map_panel.getMapComponent().getFeatureDatabase().getFeatureLoader("EBMDNativeGuidanceFeatureLoader");
			// The comparison runs only if the feature database has a loader under that name of
			// that exact type; otherwise the chosen file is ignored.
			if(loader instanceof EBMDNativeGuidanceFeatureLoader)
			{
				EBMDNativeGuidanceFeatureLoader featureLoader = (EBMDNativeGuidanceFeatureLoader)loader;
				RouteCrossingCsvCompare.exportRouteToCsvCompare(fileNameLoad, fileNameSave, featureLoader);
			}
		}
	}

	/**
	 * Type tags on dynamic features; calculateRoute removes features by these values.
	 */
	static final String TYPE_ORIGIN             = "route-origin";
	static final String TYPE_DESTINATION        = "route-destination";
	static final String TYPE_ROUTE              = "route";
	static final String TYPE_WAYPOINT           = "route-waypoint";
	static final String TYPE_CROSSING           = "route-crossing";
	static final String TYPE_CROSSING_COMBINED  = "route-crossing-combined";

	public static final String FILE_SHORTCUTS = "guidance_shortcuts.csv";

	public static final int    ROUTE_INPUT_MAX_ENTRIES = 50;

	/**
	 * Lookup tables: each combo shows the label at the start of an entry, and the following
	 * element is the value its selection maps to.
	 */
	static public String[] guidanceVehicle = { "Car",    "car",
		"Feet",    "feet" };
	static public String[] guidanceOpts = { "Fastest",   "2",
		"Shortest",  "1",
		"Easiest",   "3" };
	static public String[] verbosityLevels = { "None (0)",  "0",
		"Less (1)",  "1",
		"Medium (2)", "2",
		"High (3)", "3",
		"All",      Integer.toString(Integer.MAX_VALUE) };
	/**
	 * A null language or region leaves that NavigationConfig field null.
	 */
	static public String[] languageValues = { "German", "de", "DE",
		"English", "en", "US",
		"German (no region)", "de", null,
		"Default",   null, null };
	static public String[] actionValues = { "Reroute",       "0",
		"Pos Reroute",   "1",
		"Revert",        "2",
		"Clear",         "3"  };

}
