/*
 * Holds the app-wide map component, guidance module and location producer, and installs the shared
 * log writer at startup. Each getter builds its object on first call through an overridable create
 * method and keeps it until cleanup. getGuidanceModule pulls in the other two, so calling it alone
 * creates all three. cleanup disposes guidance first, then turns location off, then disposes the
 * map, and nulls each field so the getters can rebuild them.
 */
package com.galrodor.android.geomap;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.geomap.util.AndroidLogWriter;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;

public class MapApplication extends Application
{
	protected AndroidLogWriter logWriter = null;
	protected MapComponentAndroid mapComponent = null;
	protected GuidanceModule guidanceModule = null;
	protected LocationProducerAndroid locationProducer = null;
	
	public void onCreate()
	{
		super.onCreate();

		// initialize the logWriter
		logWriter = new AndroidLogWriter();
		// The memory log is always on; output also goes to the Android log only when
		// AndroidUtils.isDebug is true, and Debug then routes its output through this writer.
		logWriter.enableMemoryLog(50000);
		logWriter.enableAndroidLog(AndroidUtils.isDebug(this));
		Debug.setWriter(logWriter);
	}

	public void onTerminate()
	{
		cleanup();
	}
	
	/**
	 * Guidance is released before the location producer and the map component it was built from.
	 */
	public void cleanup()
	{
		if (guidanceModule != null)
		{
			guidanceModule.dispose();
			guidanceModule = null;
		}
		if (locationProducer != null)
		{
			locationProducer.enable(false);
			locationProducer = null;
		}
		if (mapComponent != null)
		{
			System.out.println("******** dispose");
			mapComponent.dispose();
			System.out.println("******** done");
			mapComponent = null;
		}
	}

	protected MapComponentAndroid createMapComponent()
	{
		return new MapComponentAndroid();
	}
	
	protected GuidanceModule createGuidanceModule()
	{
		return new GuidanceModule(getMapComponent());
	}
	
	protected LocationProducerAndroid createLocationProducer()
	{
		LocationProducerAndroid locationProducer = new LocationProducerAndroid();

		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Listens on all location providers and on the default orientation sensor.
		locationProducer.setLocationManager(lm,
											MultiLocationListener.LOCATION_PROVIDERS_ALL);
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		Sensor[] sensors = new Sensor[]
		{
			sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)
		}
		;
		locationProducer.setSensorManager(sm, sensors);
		
		return locationProducer;
	}
	
	public MapComponentAndroid getMapComponent()
	{
		if (mapComponent == null)
		{
			mapComponent = createMapComponent();
		}
		return mapComponent;
	}

	public GuidanceModule getGuidanceModule()
	{
		if (guidanceModule == null)
		{
			guidanceModule = createGuidanceModule();
			// The location producer is attached only once, when the module is first created.
			guidanceModule.setLocationProducer(getLocationProducer());
		}
		return guidanceModule;
	}
	
	public LocationProducerAndroid getLocationProducer()
	{
		if (locationProducer == null)
		{
			locationProducer = createLocationProducer();
		}
		return locationProducer;
	}
}
