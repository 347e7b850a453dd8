/*
 * Callback that fireElevationDatabaseEvent invokes on each registered listener with the event.
 */
package com.galrodor.map.geomap.terrain;

public interface ElevationDatabaseListener {
   public void handleElevationDatabaseEvent(ElevationDatabaseEvent event);
}
