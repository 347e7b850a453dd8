/*
 * Delivers the simulator's recorded locations one per run and reschedules itself on the map
 * component so they arrive with their recorded spacing. On the first run it may skip ahead by the
 * start offset and fixes timeOffset, the gap between now and that location's timestamp. Each
 * following location's timestamp is shifted by that gap before delivery. Replay stops once the
 * listener is gone or the locations run out.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

class GPXFixRunnable implements Runnable
{
    /**
     * Long.MIN_VALUE marks that no location has been delivered yet.
     */
    long timeOffset = Long.MIN_VALUE;
    private GPXSimulator simulator;

    public GPXFixRunnable(GPXSimulator simulator)
    {
        this.simulator = simulator;
    }
    
    public void run()
    {
        if ((simulator.listener != null) &&
            (simulator.locationsPos < simulator.locations.size()))
        {
            Location l = (Location)simulator.locations.elementAt(simulator.locationsPos);
            // Example: timestamps 0, 5 s and 12 s with startOffset 10000 ms stop at index 2; if no
            // point is late enough, the last one is used.
            if ((simulator.locationsPos == 0) && (simulator.startOffset > 0))
            {
                long startTime = l.timeStamp;
                for(int idx=1;idx<simulator.locations.size();idx++)
                {
                    l = (Location)simulator.locations.elementAt(idx);
                    simulator.locationsPos = idx;
                    if ((l.timeStamp-startTime) >= simulator.startOffset)
                        break;
                }
            }
            
            long curTime = System.currentTimeMillis();
            
            if (timeOffset == Long.MIN_VALUE)
            {
                timeOffset = curTime - l.timeStamp;
                l.timeStamp = curTime;
            }
            simulator.listener.onLocationChanged(l);
            
            simulator.locationsPos++;
            
            if (simulator.locationsPos < simulator.locations.size())
            {
                l = (Location)simulator.locations.elementAt(simulator.locationsPos);
                // Timestamps are shifted in place in the simulator's list. Example: a first point
                // recorded at 1000 and delivered at 50000 gives offset 49000; a next point
                // recorded at 3000 becomes 52000 and is scheduled 2000 ms later, while late points
                // run at once.
                l.timeStamp += timeOffset;
                long delay = l.timeStamp - curTime;
                if (delay > 0)
                {
                    simulator.mapComponent.asyncExec(this, (int)delay);
                } else
                {
                    simulator.mapComponent.asyncExec(this);
                }
            }
        }
    }
}
