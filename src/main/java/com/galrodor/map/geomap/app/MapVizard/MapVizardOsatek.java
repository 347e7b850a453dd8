/*
 * Configures another branded evaluation edition with the same expiry values, edit extension and
 * theme override as its sibling editions. The constructor sets the inherited fields,
 * initDefaultConfig picks the theme after the base defaults, and main calls run.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.EditExtensionImpl;

public class MapVizardOsatek extends MapVizardBase
{
	public MapVizardOsatek()
	{
		title = "MapVizard - Redstone Edition";

		// These evaluate to 2010 and 3, and Math.abs leaves both positive values unchanged.
		int year = 1980 + 30;
		int month = 1 + 2;
		expiration_year = new Integer( Math.abs( year ) );
		expiration_month = new Integer( Math.abs( month ) );

		about_text =
			"This software is an evaluation release of a product "+
			"proprietary to <a>Acme Mapping Ltd</a> and may only be used by the "+
			"employees of Redstone. "+
			"This software must not be made accessible to third parties without "+
			"a written licence agreement from Acme Mapping.\n\n"+
			"For detailed terms of usage, please refer to the file \"licence.txt\" "+
			"contained within this distribution.\n\n"+
			"The evaluation licence expires at April, 1 2010.";


		edit_extension = new EditExtensionImpl();
	} 
	
	protected void initDefaultConfig( )
	{
		super.initDefaultConfig();
		// Assigning after the super call means this theme wins over any theme set by the base.
		theme = themes[ 5 ];
	}
		
	
	// external entry point
	
    public static void main( String[] args )
    {
	    MapVizardOsatek map_vizard = new MapVizardOsatek();
	    map_vizard.run( args );
    }
    
}
