/*
 * Configures a gpsd client that simulates driving a route between an optional origin and a
 * required destination instead of reading a live receiver. Coordinates are held until
 * setEnabled(true) calls createClientThread, which hands them with host, port, file name and loop
 * flag to a GPSDClientSimulationThread, starts guidance on it and starts it. Only the loop flag is
 * added to the stored configuration, under keys suffixed with "Simulation".
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.sdf.SDFNode;

public class GPSDClientSimulation extends GPSDClient
	{
	public static final int GPSD_DEFAULT_PORT = 2947;
	/**
	 * Double.MAX_VALUE marks a coordinate that has not been set.
	 */
	double originLongitude = Double.MAX_VALUE;
	double originLatitude	= Double.MAX_VALUE;
	double destinationLongitude = Double.MAX_VALUE;
	double destinationLatitude	= Double.MAX_VALUE;
	boolean loop = false;
	String filename = null;
	NavigationConfig navConfig = null;
	MapComponent mapComponent;

	public GPSDClientSimulation(MapComponent mapComponent)
		{
		super("Simulation");
		this.mapComponent = mapComponent;
		}

	public void setOrigin(double longitude, double latitude)
		{
		this.originLongitude = longitude;
		this.originLatitude	 = latitude;
		}

	public void setDestination(double longitude, double latitude)
		{
		this.destinationLongitude = longitude;
		this.destinationLatitude  = latitude;
		}

	@Override
	public void readConfig(SDFNode sdf_node) throws Exception
		{
		super.readConfig(sdf_node);
		loop = sdf_node.getBoolean("loop" + configAppendix, false);
		}

	public void setFilename(String filename)
		{
		this.filename = filename;
		}

	@Override
	public void writeConfig(SDFNode sdf_node) throws Exception
		{
		super.writeConfig(sdf_node);
		sdf_node.setBoolean("loop" + configAppendix, loop);
		}

	/**
	 * Without a destination no thread is created and null is returned, so the client stays
	 * disabled.
	 */
	@Override
	public GPSDClientThread createClientThread()
		{
		GPSDClientSimulationThread simThread = null;

		if( destinationLongitude != Double.MAX_VALUE && destinationLatitude != Double.MAX_VALUE )
			{
			simThread = new GPSDClientSimulationThread(host, port, filename, loop, mapComponent);
			simThread.setNavigationConfig(navConfig);
			// The origin is optional; without it only the destination marker is set.
			if( originLongitude != Double.MAX_VALUE && originLatitude != Double.MAX_VALUE )
				simThread.setOrigin("Origin", originLongitude, originLatitude);
			simThread.setDestination("Destination", destinationLongitude, destinationLatitude);
			// The route is calculated and guidance started before the thread runs, so the first
			// simulated points already have a route to follow.
			simThread.startGuidance();
			simThread.start();
			}

		return simThread;
		}

	@Override
	public void disposeClientThread()
		{
		}

	@Override
	public void dispose()
		{
		super.dispose();
		mapComponent = null;
		}

	}
