/*
 * Takes a finished route and draws it on the map as dynamic features: the route itself, one point
 * marker per crossing description item and one per guidance way description item, all added to the
 * map panel's renderable before a single map update is requested. When they are present, the
 * routing panel is given the route as its current route and the way description panel is given it
 * to display. Progress reports are ignored. The route always gets id 2, and markers are numbered
 * upward from 3 in the order they are added.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

public class RoutingTaskListenerMap implements RoutingTaskListener{

	private RoutingPanel routingPanel = null;
	private MapPanel mapPanel = null;
	private WayDescriptionPanel wayDescriptionPanel = null;
	
	public RoutingTaskListenerMap(RoutingPanel routing, MapPanel map, WayDescriptionPanel wayDescription){
		routingPanel = routing;
		mapPanel = map;
		wayDescriptionPanel = wayDescription;
	}
	
	public void progress(float progress) {
		// nothing to do
	}

	/**
	 * A null route does nothing. Any exception is printed and swallowed, so features added before
	 * the failure stay on the map and no update is requested.
	 */
	public void finished(RouteFeature route) {
		try{
			StreetMapRenderable render = mapPanel.getMapRenderable();
			if(route != null){
				if(routingPanel != null)
					routingPanel.currentRoute = route;
				route.id = 2;
				route.type = "route";
				// The counter is shared by both loops: with 4 crossing items and 2 way items,
				// crossings get ids 3 to 6 and waypoints get 7 and 8.
				long item_id = 3;
				
				WayDescription wayDescription = route.getGuidanceWayDescription();
				
				render.addDynamicFeature(route);
				
				if(wayDescriptionPanel != null)
					wayDescriptionPanel.setRoute(route);
				
				int itemNum = route.crossingDescription.getNumOfItems();
				for (int i=0; i<itemNum; i++) {
					CrossingDescriptionItem wdi = route.crossingDescription.getItem(i);
					Feature wp = new Feature();
					wp.id = item_id++;
					// A rule id of Integer.MAX_VALUE selects the combined crossing type; every
					// other value gives the plain type.
					if (wdi.ruleId == Integer.MAX_VALUE) {
						wp.type = "route-crossing-combined";
					}
					else wp.type = "route-crossing";
					wp.shape = new DoublePointShape(wdi.longitude, wdi.latitude);
					wp.properties = new ArrayPropertySet();
					String value = "";

					// The int casts drop fractions: a relative distance of 12.7 and an absolute
					// distance of 340.2 give "12m (340m)".
					value += (int)wdi.relativeDistance + "m (" + (int)wdi.absoluteDistance + "m)";
					wp.properties.setProperty("* distance", value);

					value = "";
					value += (int)wdi.relativeTime + "s (" + (int)wdi.absoluteTime + "s)"; 
					wp.properties.setProperty("* time", value);
										
					value = "";
					value += (int)wdi.relativeDirection + " (" + (int)wdi.absoluteDirection + ")";
					wp.properties.setProperty("* direction", value);
					
					if (wdi.typeCode != null && wdi.typeCode.length() > 0) {
						wp.properties.setProperty("* code", wdi.typeCode);
					}

					if (wdi.streetName != null && wdi.streetName.length() > 0) {
						wp.properties.setProperty("* street name", wdi.streetName);
					}

					if (wdi.streetNumber != null && wdi.streetNumber.length() > 0) {
						wp.properties.setProperty("* street number", wdi.streetNumber);
					}
					
					wp.properties.setProperty("* roundabout", wdi.roundaboutNumber);
						
					wp.properties.setProperty("* crossing", wdi.crossingCounter);

					value = "";
					value += wdi.branchNumber + " (" + wdi.branchSize + ")"; 
					wp.properties.setProperty("* branch", value);

					wp.properties.setProperty("* branches", wdi.branchesToString(", "));
					
					// The pattern text depends on the route's way description configuration, not
					// only on the item.
					wp.properties.setProperty("* pattern", wdi.getPattern(route.getWayDescriptionConfig()));

					wp.properties.setProperty("* rule", wdi.ruleId);
									
					render.addDynamicFeature(wp);
				}

				// The same counter variable is reused for the guidance items, which come from the
				// way description read before the route was added.
				itemNum = wayDescription.getNumOfItems();
				for (int i=0; i<itemNum; i++) {
					WayDescriptionItem wdi = wayDescription.getItem(i);
					Feature wp = new Feature();
					wp.id = item_id++;
					wp.type = "route-waypoint";
					wp.shape = new DoublePointShape(wdi.crossing.longitude, wdi.crossing.latitude);
					wp.properties = new ArrayPropertySet();
					wp.properties.setProperty("* type", wdi.typeToString());
					wp.properties.setProperty("* turn", wdi.turnTypeToString());
					wp.properties.setProperty("* dir", wdi.dirToString());
					if (wdi.fromRoadName != null) {
						wp.properties.setProperty("* from road name", wdi.fromRoadName);
					}
					if (wdi.fromRoadNumber != null) {
						wp.properties.setProperty("* from road number", wdi.fromRoadNumber);
					}
					if (wdi.toRoadName != null) {
						wp.properties.setProperty("* to road name", wdi.toRoadName);
					}
					if (wdi.toRoadNumber != null) {
						wp.properties.setProperty("* to road number", wdi.toRoadNumber);
					}
					String text = wdi.getText();
					if(text != null){
						// Each space becomes a line break, so "turn left now" is shown as three
						// lines in the marker's properties.
						text = text.replace(' ', '\n');
						wp.properties.setProperty("* message", text);
					}
					// The rule property is set only for non-negative rule ids.
					if (wdi.crossing.ruleId >= 0) {
						wp.properties.setProperty("* rule", wdi.crossing.ruleId);
					}
					render.addDynamicFeature(wp);
				}
				
				// This runs once, after every feature has been added, so the map is redrawn with
				// all the markers together.
				mapPanel.getMapComponent().requestMapUpdate();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
