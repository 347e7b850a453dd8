/*
 * Configures a demo edition with a title, expiry and about text but no extension assigned, so
 * every extension field keeps whatever the base provides. main builds it and passes the arguments
 * to run.
 */
package com.galrodor.map.geomap.app.MapVizard;

public class MapVizardPublic extends MapVizardBase
{
	public MapVizardPublic()
	{
		title = "MapVizard - Public Edition";

		// These evaluate to 2010 and 3.
		int year = 1980 + 30;
		int month = 1 + 2;
		expiration_year = new Integer( Math.abs( year ) );
		expiration_month = new Integer( Math.abs( month ) );

		about_text =
			"This software is a demo release of a product "+
			"proprietary to<a>Acme Mapping Ltd</a>. "+
			"For terms of usage, please refer to the file \"licence.txt\" "+
			"contained within this distribution.\n\n"+
			"The demo licence expires at April, 1 2010";
	}
	
	
	// external entry point
	
    public static void main( String[] args )
    {
	    MapVizardPublic map_vizard = new MapVizardPublic();
	    map_vizard.run( args );
    }
    
}
