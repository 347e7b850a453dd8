package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;

/**
 * onGuidanceData runs in beforeMapUpdate before each guidance repaint and always receives the same
 * GuidanceData instance, refilled each time, so values needed later must be copied out.
 */
public interface GuidanceListener
{
	/** a data has been calculated */
	public void onGuidanceData(GuidanceData data);
	
	/** start of guidance */
	public void onGuidanceStart();

	/** stop of guidance */
	public void onGuidanceStop();
	
	/** a maneuver message has been detected */
	public void onManeuverMessage(WayDescriptionItem item, double distance);

	/** clear drawing and other resources used for current route rendering */
	public void onRouteClear();

	/** calculation of route has started */
	public void onRouteCalcStart(RoutingTask routeTask);

	/** calculation of the route has gone to some specified percentage */
	public void onRouteCalcProgress(float progress);
	
	/** calculation has aborted */
	public void onRouteCalcAbort();

	/** calculation of route has succeeded */
	public void onRouteCalcDone();

	/** calculation of route finally failed */
	public void onRouteCalcFail();
	
	/** create a label text for the maneuver of the given item */
	public String createManeuverLabel(WayDescriptionItem item);
	
}
