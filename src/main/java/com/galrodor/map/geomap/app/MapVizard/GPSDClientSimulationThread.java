/*
 * Feeds simulated track points to a GuidanceModule built on a map component, acting as that
 * module's location source. The owner sets navigation config, origin and destination markers, then
 * calls startGuidance(), which attaches this thread as the location producer, applies vehicle,
 * optimisation and verbosity settings, calculates the route and starts guidance. Each track point
 * passed to appendTrackPoint is stored and forwarded to the registered location listeners. quit()
 * stops the thread, removes the route and both markers, then detaches and resets the guidance
 * module.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.guidance.GuidanceData;
import com.galrodor.map.geomap.gui.guidance.GuidanceListener;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.gui.guidance.LocationListener;
import com.galrodor.map.geomap.gui.guidance.LocationListenerList;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;
import com.galrodor.map.geomap.gui.guidance.StringMarker;

class GPSDClientSimulationThread extends GPSDClientThread implements LocationProducer
	{
	/**
	 * Head of the listener chain; LocationListenerList.add and remove return the new head, so the
	 * field is reassigned on every change.
	 */
	LocationListenerList listener		= null;
	GPSLocation lastLocation			= null;

	StringMarker markerOrigin			= null;
	StringMarker markerDestination		= null;
	NavigationConfig navConfig			= null;

	GuidanceModule guidanceModule		= null;

	public GPSDClientSimulationThread(String host, int port, String filename, boolean loop, MapComponent mapComponent)
		{
		super(host, port, filename, loop);
		setName("GPSDClientSimulationThread");

		guidanceModule = new GuidanceModule(mapComponent);
		// Route and maneuver events are only written to debug output; createManeuverLabel returns
		// null for every maneuver.
		guidanceModule.setGuidanceListener(new GuidanceListener() {

			public void onRouteCalcStart(RoutingTask routing_task)
				{
				}

			public void onRouteCalcProgress(float progress)
				{
				Debug.output("calculating route: " + progress);
				}

			public void onRouteCalcFail()
				{
				Debug.output("calculating route failed");
				}

			public void onRouteCalcDone()
				{
				Debug.output("calculating route done");
				}

			public void onRouteCalcAbort()
				{
				Debug.output("calculating route abort");
				}

			public void onRouteClear()
				{
				Debug.output("route cleared");
				}

			public void onManeuverMessage(WayDescriptionItem maneuver, double distance)
				{
				Debug.output("Maneuver: " + maneuver.getText());
				}

			public String createManeuverLabel(WayDescriptionItem maneuver)
				{
				return null;
				}

			public void onGuidanceStop()
				{
				}

			public void onGuidanceStart()
				{
				}

			public void onGuidanceData(GuidanceData guidance_data)
				{
				}

			});
		}

	void setNavigationConfig(NavigationConfig navConfig)
		{
		this.navConfig = navConfig;
		}

	/**
	 * The marker is kept so quit() can remove it from the module.
	 */
	void setDestination(String description, double longitude, double latitude)
		{
		markerDestination = guidanceModule.addUserMarker(description, longitude, latitude);
		guidanceModule.setRouteEndMarker(markerDestination);
		}

	void setOrigin(String description, double longitude, double latitude)
		{
		markerOrigin = guidanceModule.addUserMarker(description, longitude, latitude);
		guidanceModule.setRouteStartMarker(markerOrigin);
		}

	/**
	 * Reports no location of any mask as available.
	 */
	public boolean isLocationAvailable(int location_mask)
		{
		return false;
		}

	/**
	 * Reports no sensor of any mask as available.
	 */
	public boolean isSensorAvailable(int sensor_mask)
		{
		return false;
		}

	void startGuidance()
		{
		guidanceModule.setLocationProducer(this);
		// Without a NavigationConfig the route defaults to a car, fastest optimisation and maximum
		// guidance verbosity.
		if( navConfig == null )
			{
			guidanceModule.setVehicleType(NavigationConfig.VEHICLE_CAR);
			guidanceModule.setOptimizationType(NavigationConfig.OPT_FASTEST);
			guidanceModule.setGuidanceVerbosity(Integer.MAX_VALUE);
			}
		else
			{
			guidanceModule.setVehicleType(navConfig.vehicleType);
			guidanceModule.setOptimizationType(navConfig.optType);
			guidanceModule.setGuidanceVerbosity(navConfig.guidanceVerbosity);
			}

		// Routing must precede starting guidance, since guidance follows the calculated route.
		guidanceModule.calculateRoute();
		guidanceModule.startGuidance();
		}

	/**
	 * Tears the module down fully: guidance stopped, state reset, producer and listener detached,
	 * user markers cleared and the location overlay hidden.
	 */
	void stopGuidance()
		{
		guidanceModule.stopGuidance();
		guidanceModule.reset();
		guidanceModule.setLocationProducer(null);
		guidanceModule.setGuidanceListener(null);

		guidanceModule.clearUserMarkers();

		guidanceModule.enableLocationOverlay(false);
		}

	/**
	 * Stores the point before notifying listeners, so a listener that queries this producer sees
	 * the newest location.
	 */
	protected void appendTrackPoint(GPSLocation point)
		{
		lastLocation = point;
		listener.onLocationChanged(point.toLocation());
		}

	/**
	 * The worker is stopped first, then the route and any markers set earlier are removed before
	 * the module is torn down.
	 */
	public void quit()
		{
		super.quit();
		guidanceModule.removeRoute();
		if( markerOrigin != null )
			guidanceModule.removeMarker(markerOrigin);
		if( markerDestination != null )
			guidanceModule.removeMarker(markerDestination);
		stopGuidance();
		}

	// LocationProducer
	public void addLocationListener(LocationListener listener, int flags)
		{
		this.listener = LocationListenerList.add(this.listener, listener, flags);
		}

	public void removeLocationListener(LocationListener listener)
		{
		this.listener = LocationListenerList.remove(this.listener, listener);
		}

	public boolean getLastLocation(int flags, Location into)
		{
		boolean result = false;

		if( lastLocation != null && false )
			{
			lastLocation.copyToLocation(into);
			result = true;
			}

		return result;
		}

	public void dispose()
		{
		}

	}
