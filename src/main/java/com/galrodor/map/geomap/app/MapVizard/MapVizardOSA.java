/*
 * Configures an internal edition by setting the inherited title and about text and plugging in
 * three extensions: editing, GPX route matching and native EBMD loading. Unlike the evaluation
 * editions, it sets no expiry fields and keeps the base default config.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.ext.EditExtensionImpl;
import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtensionImpl;
import com.galrodor.map.geomap.app.MapVizard.ext.NativeEBMDLoaderExtensionImpl;

public class MapVizardOSA extends MapVizardBase
{
	
	public MapVizardOSA()
	{
		title = "MapVizard - Acme Mapping Edition";

		about_text =
			"This software is an internal release of a product "+
			"proprietary to <a>Acme Mapping Ltd</a> and must only be used by the "+
			"employees of Acme Mapping. "+
			"This software must not be made accessible to third parties without "+
			"a written licence agreement from Acme Mapping.";
		

		edit_extension = new EditExtensionImpl();
		route_matcher_extension = new GPXRouteMatcherExtensionImpl();
		native_ebmd_loader_extension = new NativeEBMDLoaderExtensionImpl();
	} 
	

	
	// external entry point
	
    public static void main( String[] args )
    {
	    // Construction, including the extension assignments, completes before run receives the
	    // arguments.
	    MapVizardOSA map_vizard = new MapVizardOSA();
	    map_vizard.run( args );
    }
    
}
