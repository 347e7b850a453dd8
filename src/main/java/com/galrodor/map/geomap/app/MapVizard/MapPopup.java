/*
 * Holds only a map panel reference and has no behaviour.
 */
package com.galrodor.map.geomap.app.MapVizard;

public class MapPopup {
  MapPanel map_panel = null;
}
