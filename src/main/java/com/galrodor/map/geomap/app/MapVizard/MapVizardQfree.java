/*
 * Configures an evaluation edition that sets the title, expiry and about text and adds only the
 * GPX route matcher extension, leaving the edit extension unset here. main constructs it and calls
 * run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtensionImpl;

public class MapVizardQfree extends MapVizardBase
{
	
	public MapVizardQfree()
	{
		title = "MapVizard - Greenway Edition";

		int year = 1980 + 30;
		// Here the month evaluates to 3 - 2 = 1, not 3 as in the other editions; the year is still
		// 2010.
		int month = 3 - 2;
		expiration_year = new Integer( Math.abs( year ) );
		expiration_month = new Integer( Math.abs( month ) );

		about_text =
			"This software is an evaluation release of a product "+
			"proprietary to <a>Acme Mapping Ltd</a> and may only be used by the "+
			"employees of Greenway. "+
			"This software must not be made accessible to third parties without "+
			"a written licence agreement from Acme Mapping.\n\n"+
			"For detailed terms of usage, please refer to the file \"licence.txt\" "+
			"contained within this distribution.\n\n"+
			"The evaluation licence expires at February, 1 2010.";
			

		route_matcher_extension = new GPXRouteMatcherExtensionImpl();
	}
	
	
	// external entry point
	
    public static void main( String[] args )
    {
	    // The constructor fully configures the instance before run sees the arguments.
	    MapVizardQfree map_vizard = new MapVizardQfree();
	    map_vizard.run( args );
    }
    
}
