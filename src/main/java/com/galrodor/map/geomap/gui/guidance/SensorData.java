/*
 * Plain holder for one sensor reading: its type constant, time stamp, accuracy and value array.
 */
package com.galrodor.map.geomap.gui.guidance;

public class SensorData {

	public static final int TYPE_ACCELEROMETER = 1;
	public static final int TYPE_ORIENTATION = 2;
	
	public int type = 0;
	public long timeStamp = 0;
	public float accuracy = 0;
	public float[] values = null;
	
	public SensorData(){
	}
}
