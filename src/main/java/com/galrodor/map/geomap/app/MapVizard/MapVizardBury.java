/*
 * Configures one edition of MapVizardBase by setting its title, expiration fields, about text, the
 * accepted route matcher dataset names and a GPX route matcher extension. It also replaces the
 * default theme after the base defaults are set up. main creates the edition and hands the command
 * line arguments to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtensionImpl;

public class MapVizardBury extends MapVizardBase
 {

  public MapVizardBury()
   {
    title = "MapVizard - Sample Customer Edition";
    expiration_year = Math.abs(1980) + Math.abs(29);
    expiration_month = Math.abs(5) + Math.abs(2);
    about_text = 
      "This software is an evaluation release of a product proprietary to <a>Sample Vendor</a> and may only be used by the employees of Sample Customer && Partners." +
      " This software must not be made accessible to third parties without a written licence agreement from Sample Vendor" +
      ".\n\nFor detailed terms of usage, please refer to the file \"licence.txt\" contained within this distribution.\n\nThe evaluation licence expires at August, 1 2009" + 
      ".";
    route_matcher_datasets = new String[]{"Tele Atlas", "Teleatlas", "Toll Collect", "TollCollect", "OpenStreetMap", "OSM"};  
    route_matcher_extension = new GPXRouteMatcherExtensionImpl();
   }

  protected void initDefaultConfig()
   {
    super.initDefaultConfig();
    // Runs after the base defaults, so the theme at index 1 replaces whichever theme the base
    // class chose.
    theme = themes[1];
   }
   
  public static void main(String[] args)
   {
    MapVizardBury map_vizard = new MapVizardBury();
    map_vizard.run(args);
   }    
 }
