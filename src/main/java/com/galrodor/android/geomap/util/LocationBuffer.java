package com.galrodor.android.geomap.util;

import android.location.Location;
import android.util.Log;

/**
 * Ring buffer: writePosition is the next slot to fill, and once full the oldest entry is
 * overwritten.
 */
public class LocationBuffer
{
    private static final float DIRECTION_DISTANCE = 5.0f; // meters
    
    private Location[] locations = null;
    private int writePosition = 0;
    
    public LocationBuffer(int size)
    {
        // Size must be positive; with size 0, save throws on the first call.
        locations = new Location[size];
    }
    
    /**
     * Clear buffer.
     */
    public void reset()
    {
        writePosition = 0;
        for( int co = 0; co < locations.length; co++ ) locations[co] = null;
    }
    
    /**
     * Add location to the buffer.
     * 
     * @param loc
     *         The location data (provided by Location Manager).
     */
    public void save(Location loc)
    {
        locations[writePosition] = loc;
        writePosition ++;
        if( writePosition >= locations.length ) writePosition = 0;
    }
    
    /**
     * Returns bearing from an earlier location to the latest one. Walks back from the
     * latest location and uses the first earlier one that is more than
     * DIRECTION_DISTANCE away.
     * 
     * @return
     *      The bearing.
     */
    public double getBearing() throws Exception
    {
        Location lastLoc = null;
       
        Log.v("LocationBuffer", "pos: " + writePosition);
        
        for( int co = 1; co <= locations.length; co++ )
        {
            // Walks from newest to oldest. E.g. size 4, writePosition 1 visits slots 0, 3, 2, 1.
            int pos = (writePosition - co + locations.length) % locations.length;
            Location loc = locations[pos];
            
            if( loc != null )
            {
                if( lastLoc == null )
                {
                    lastLoc = loc;
                }
                else
                {
                    // Fixes within 5 m of the newest are skipped. The bearing runs from the older
                    // fix toward the newest.
                    if( loc.distanceTo(lastLoc) > DIRECTION_DISTANCE )
                    {
                        double lon1 = loc.getLongitude();
                        double lat1 = loc.getLatitude();
                        double lon2 = lastLoc.getLongitude();
                        double lat2 = lastLoc.getLatitude();
                        // These differences feed only the log line below.
                        double dlon = lon2 - lon1;
                        double dlat = lat2 - lat1;
                        
                        double bearing = loc.bearingTo(lastLoc);
                       
                        Log.v("LocationBuffer", "getBearing()=" + bearing
                                + " # " + lon1 + "," + lat1 + " -> " + lon2 + "," + lat2
                                + "  (" + dlon + "," + dlat + ")" );
                        return bearing;
                    }
                }
            }
        }
       
        // Thrown when fewer than two fixes are stored or none lies more than 5 m from the newest.
        throw new Exception("no direction available");
    }
}
