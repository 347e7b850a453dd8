package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;

/**
 * One instance is refilled every frame; remainDistance, remainTime and manDistance are -1 and
 * items null when no route item matches. passedTime is in seconds.
 */
public class GuidanceData
{
	/** passsed distance in route guidance */
	public double passedDistance;

	/** passed time in route guidance */
	public double passedTime;
	
	/** current move speed */
	public double speed;

	/** current altitude */
	public double altitude;
	
	/** roads name the vehicle now moves on */
	public String roadName;
	
	/** remaining route distance */
	public double remainDistance;
	
	/** remaining route time */
	public double remainTime;
	
	/** current way description item vehicle now moves on */
	public WayDescriptionItem curItem;
	
	/** next way description item */
	public WayDescriptionItem nextItem;
	
	/** distance remaining vehicle has to move on curItem */
	public double manDistance;
}
