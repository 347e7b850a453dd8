/*
 * Application-wide setup for the map app: it adds the in-memory log to crash reports and gives the
 * map a location producer fed by all location providers and the orientation sensor. In debug
 * builds it can attach a test location provider read from a properties file. It also turns a tiled
 * traffic loader and the elevation database on and off, and creates the pin database on first use.
 * The baseFolder field is the root for the test config, the GPX log directory and the pin
 * database. cleanup disposes the owned objects and clears their fields so they can be built again.
 */
package com.galrodor.android.droyd;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.galrodor.android.geomap.MapApplication;
import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.reporting.ReportBuilder;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.android.util.TestLocationProvider;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.http.MosaicServerLoaderHTTP;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.locator.HttpResourceLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DroydApplication extends MapApplication implements ReportBuilder.ExtraReportContentCreator
{
    public static Class<?> MAP_ACTIVITY_CLASS = com.galrodor.android.droyd.DroydMapActivity.class;

	/**
	 * Read only when the test provider, guidance module and pin database are created, so it has to
	 * be set before any of those are built.
	 */
	protected File baseFolder = null;
	/**
	 * Stays null unless createTestProvider finds a debug build with a config file; owned here and
	 * disposed in cleanup or resetTestProvider.
	 */
	protected TestLocationProvider testProvider = null;
	protected PinDatabase pinDatabase = null;

	@Override
    public void onCreate()
    { 
		super.onCreate();
		
        // Registering for both hooks makes addExtraReportContent run for every report, crash
        // reports included.
        ReportBuilder.setExtraReportContentCreator(this);
        ReportBuilder.registerCrashListener(this);
    }

	
	//-------------------------------------------------------------------------------------
	// "log file"
	//-------------------------------------------------------------------------------------
	
	//ReportBuilder.ExtraReportContentCreator
	@Override
	public void addExtraReportContent(PrintWriter writer)
	{
		writer.println("*** Log file ***");  
		// If reading the memory log throws an IOException, the stack trace is printed and nothing
		// else happens; the header above and the blank line below are still written, so the report
		// keeps its layout.
		try { logWriter.getMemoryLogs(writer); } 
		catch (IOException e) { e.printStackTrace(); }
		writer.println(); 
	}
    
	//-------------------------------------------------------------------------------------
	
    @Override
    protected LocationProducerAndroid createLocationProducer()
    {
    	LocationProducerAndroid locationProducer = new LocationProducerAndroid();
    	
    	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Subscribes to every provider group that MultiLocationListener defines rather than to a
		// single provider.
		locationProducer.setLocationManager(lm, MultiLocationListener.LOCATION_PROVIDERS_ALL);
		
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// A one-element array: the orientation sensor is the only sensor given to the producer.
		Sensor[] sensors = new Sensor[]{ sm.getDefaultSensor(Sensor.TYPE_ORIENTATION) };
		locationProducer.setSensorManager(sm, sensors);
		
		return locationProducer;
    }

    protected void createTestProvider()
    {
    	// A test provider is created only when the build is debuggable,
    	// baseFolder/location.properties exists and the location service is available. If any of
    	// these fails, or the config read throws, testProvider stays null.
    	if(AndroidUtils.isDebug(this))
		{
    		File cfgFile = new File(baseFolder, "location.properties");
			if(cfgFile.exists())
			{ 
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				if(locationManager != null)
					try { testProvider = new TestLocationProvider(cfgFile, locationManager); } 
					catch(IOException e) { e.printStackTrace(); }
			}
		}
    }
    
	@Override
	public void cleanup()
	{
		// Base cleanup runs first. Clearing the fields afterwards lets getPinDatabase and
		// createTestProvider build new instances if the application is used again.
		super.cleanup();
        if(pinDatabase != null)
        {
         	pinDatabase.dispose();
        	pinDatabase = null;
        }
        if(testProvider != null)
        {
        	testProvider.dispose();
        	testProvider = null;
        }
	}

	public void resetTestProvider()
	{
		// The old provider is disposed before a new one is read from the current config file, so
		// edits to location.properties take effect. If the file is now missing, testProvider ends
		// up null.
		if(testProvider != null) testProvider.dispose();
		testProvider = null;
		createTestProvider();
	}
	
	
	//-------------------------------------------------------------------------------------
	//
	//-------------------------------------------------------------------------------------
	public void enableTrafficLoader(boolean on)
	{
		if(on)
		{
			Debug.output("enable traffic loader");
			
			try
			{
				// Settings for the mosaic loader: the server URL, the source layer name, and tiled
				// requests turned on.
				SDFNode traffic_config = new SDFNode();
				traffic_config.setString("url", "http://service.vendor.example/mosaic/");
				traffic_config.setString("source", "Traffic");
				traffic_config.setBoolean("enableTiledRequests", true);

				HttpResourceLocator http_locator = new HttpResourceLocator("http://service.vendor.example", "TravelDroyd");
				
				MosaicServerLoaderHTTP traffic_loader = new MosaicServerLoaderHTTP("traffic");
				traffic_loader.init(traffic_config, http_locator);
				
				// The loader is named "traffic", and the disable branch removes it by that same
				// name, so the two strings must stay identical.
				getMapComponent().getFeatureDatabase().replaceFeatureLoader(traffic_loader);
            }
            catch(Exception e)
            {
            	// Any exception, whether from init or from registering the loader, is only logged
            	// as a warning and is not passed to the caller.
            	Debug.warning("enabling traffic loader failed", e);
            }
			
		}
		else
		{
			Debug.output("disable traffic loader");
			getMapComponent().getFeatureDatabase().removeFeatureLoader("traffic");
		}
	}
	
	public boolean isMapEmpty()
    {
        MapComponentAndroid comp = getMapComponent();
        ObjectEnumeration loaders = comp.getFeatureDatabase().getFeatureLoaders();
        Object o;
        // Walks every loader and compares each to pinDatabase by identity. The first loader that
        // is anything else makes the map non-empty. No loaders, or only the pin database, count as
        // empty. If pinDatabase has not been created yet, any loader at all makes the map
        // non-empty.
        while((o=loaders.nextObject()) != null)
        {
            //if its just the pin db its still empty
            if(o != pinDatabase) return false;
        }
        return true;
    }
    
    public void enableElevation(boolean enable)
    {
        // Does nothing if the requested state already holds. Enabled means the map component has
        // an elevation database, so disabling simply clears it.
        if(enable != isElevationEnabled())
        {
            if(enable) updateElevation();
            else getMapComponent().setElevationDatabase(null);
        }
    }
    
    public boolean isElevationEnabled()
    {
        return getMapComponent().getElevationDatabase() != null;
    }
    

	public void updateData() { }
	public void updateElevation() { }
	
	@Override
	protected GuidanceModule createGuidanceModule()
	{
		GuidanceModule guidance = super.createGuidanceModule();
		// GPX logs go to the gpx subfolder of baseFolder.
		guidance.setGPXLogDir(new File(baseFolder, "gpx"));
		return guidance;
	}
	
	
	protected PinDatabase createPinDatabase()
    {
        return new PinDatabase(baseFolder);
    }
 
    public PinDatabase getPinDatabase()
    {
        // Created on the first request and reused until cleanup disposes it.
        if(pinDatabase == null) pinDatabase = createPinDatabase();
        return pinDatabase;
    }
}
