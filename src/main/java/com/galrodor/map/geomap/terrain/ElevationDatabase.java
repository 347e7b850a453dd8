/*
 * Base for elevation sources: subclasses answer height and gradient queries either as doubles or
 * as packed shorts, which the getReal methods turn back into values. The load, abort and
 * clearMemory hooks do nothing unless a subclass overrides them. Listeners are held in a buffer
 * guarded by synchronizing on it, without duplicates. fireElevationDatabaseEvent passes each event
 * to them through a synchronized enumeration.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.sdf.Initializable;

public abstract class ElevationDatabase implements Initializable {
	/**
	 * Marks a missing height among double results.
	 */
	public static final double NO_HEIGHT = Double.MAX_VALUE;
	/**
	 * Marks a missing sample in short grids; it is the smallest short value.
	 */
	public static final short NO_HEIGHT_SHORT = -32768;

	/** True if one of the four samples that row, col interpolates between holds the no-data marker. */
	protected static boolean noDataAround(short[][] data, int row, int col)
	{
		// Reads row+1 and col+1, so row and col must lie below the last index of the grid.
		return (data[row][col] == NO_HEIGHT_SHORT) || (data[row+1][col] == NO_HEIGHT_SHORT)
			|| (data[row][col+1] == NO_HEIGHT_SHORT) || (data[row+1][col+1] == NO_HEIGHT_SHORT);
	}

	/** The slope table's entry for grad, counted from the table's middle and clamped to the table. */
	protected static byte atanEntry(byte[] atan_tab, double grad)
	{
		int shift = atan_tab.length/2;
		// For a table of 256 entries, shift is 128: a grad of 300 clamps to 127 and reads index
		// 255, while -5.7 truncates toward zero to -5 and reads index 123.
		return atan_tab[(int)Math.max(-shift, Math.min(shift-1, grad))+shift];
	}
	
	/**
	 * Starts at 1 and is changed only through setPrecision.
	 */
	protected double precision = 1;
	
	ObjectBuffer listeners = new ObjectBuffer();

	public abstract double getHeight(double x, double y);
	public abstract void getHeightField(DoublePointBuffer points, 
									    short heights[]);
	public abstract void getGradientField(DoublePointBuffer points, 
									      short gradients[]);
	public abstract int getHeightField(BoundingBox bounds, 
									   boolean interpolate,
									   DoubleBuffer heights);
	
	public abstract short getHeightShort(DoublePoint point);
	public abstract short getGradientShort(DoublePoint point);
	
	public abstract void getGradient(DoublePoint gradient);
	
	public abstract double getRealHeight(short height);
	public abstract double getRealGradientX(short gradient);
	public abstract double getRealGradientY(short gradient);
	
	/* load blocks until the information is available,
	 * requestLoad only asks for it.
	 */
	public void load(BoundingBox bounds, double desired_precision)
						throws Exception {
	}
	public void requestLoad(BoundingBox bounds, double desired_precision) {
	}
	public void abortLoad() {
	}
		   
	public void clearMemory(BoundingBox bounds, double desired_precision) {
	}
	public void clearMemory() {
	}

	public void addElevationDatabaseListener(ElevationDatabaseListener listener) {
		synchronized(listeners) {
			// Adding the same listener twice keeps a single entry.
			if(listeners.indexOf(listener)<0) {
				listeners.addObject(listener);
			}
		}
	}
	public void removeElevationDatabaseListener(ElevationDatabaseListener listener) {
		synchronized(listeners) {
			listeners.removeObject(listener);
		}
	}
	protected void fireElevationDatabaseEvent(ElevationDatabaseEvent event) {
		ObjectEnumeration enumeration = listeners.getSynchronizedEnumeration();
		for(;;) {
			ElevationDatabaseListener listener = 
				(ElevationDatabaseListener)enumeration.nextObject();
			// The enumeration returns null once all listeners have been called, which ends the
			// loop.
			if(listener==null) return;
			else listener.handleElevationDatabaseEvent(event);
		}
	}
		
	public void dispose() {
	}
	
	public void setPrecision(double precision) {
		this.precision = precision;
	}
}
