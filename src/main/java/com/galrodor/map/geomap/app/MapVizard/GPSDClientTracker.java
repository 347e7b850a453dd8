/*
 * Tracker client holding map-follow settings: position tolerance, smooth motion and trail length.
 * It saves them in an SDFNode and copies them into each GPSDClientTrackerThread it creates.
 * Creating a thread also registers the thread's renderable as a map overlay and starts the thread.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.sdf.SDFNode;

public class GPSDClientTracker extends GPSDClient
{
	/**
	 * Fraction of the view's width and height in which the newest position may sit before the map
	 * is moved.
	 */
	double map_position_tolerance = 0.8;
	boolean smooth_map_motion = true;
	int trail_length = 100;
	MapComponent map_component;

	public GPSDClientTracker(MapComponent map_component)
	{
		super("Tracker");

		this.map_component = map_component;
	}

	@Override
	public void readConfig(SDFNode config) throws Exception
	{
		super.readConfig(config);
		// Defaults equal the field initializers, so a missing key keeps the built-in behaviour.
		map_position_tolerance = config.getDouble("mapPositionTolerance" + configAppendix, 0.8);
		smooth_map_motion = config.getBoolean("smoothMapMotion" + configAppendix, true);
		trail_length = config.getInteger("trailLength" + configAppendix, 100);
	}

	@Override
	public void writeConfig(SDFNode config) throws Exception
	{
		super.writeConfig(config);
		config.setDouble("mapPositionTolerance" + configAppendix, map_position_tolerance);
		config.setBoolean("smoothMapMotion" + configAppendix, smooth_map_motion);
		config.setInteger("trailLength" + configAppendix, trail_length);
	}

	public void setMapPositionTolerance(double tolerance)
	{
		map_position_tolerance = tolerance;
	}

	public double getMapPositionTolerance()
	{
		return map_position_tolerance;
	}

	public void setTrailLength(int length)
	{
		trail_length = length;
	}

	public int getTrailLength()
	{
		return trail_length;
	}

	public void enableSmoothScrolling(boolean value)
	{
		smooth_map_motion = value;
	}

	public boolean isSmoothScrollingEnabled()
	{
		return smooth_map_motion;
	}

	@Override
	public GPSDClientThread createClientThread()
	{
		// Settings are copied when the thread is created; setters called later do not reach a
		// running thread.
		GPSDClientTrackerThread tracker_thread = new GPSDClientTrackerThread(host, port);
		tracker_thread.map_component = map_component;
		tracker_thread.map_position_tolerance = map_position_tolerance;
		tracker_thread.smooth_map_motion = smooth_map_motion;
		tracker_thread.trail_length = trail_length;
		// Registered before start, so the overlay exists before the first fix arrives.
		map_component.addOverlayRenderable(tracker_thread.tracker_renderable);
		tracker_thread.start();
		return tracker_thread;
	}

	@Override
	public void disposeClientThread()
	{}

	@Override
	public void dispose()
	{
		super.dispose();
		map_component = null;
	}
}
