/*
 * Finds a postal address near a longitude/latitude pair with the EBMDFiles vicinity loader and
 * hands the result to a listener via asyncExec. run walks the features the loader returns for a
 * fixed set of type codes, takes the first one with a non-empty street name and copies its
 * properties into a PostalAddress. If no feature qualifies, the listener receives null, and any
 * exception also ends in a null result.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * returns the address of a EBMD file
 */
class FindAddressEBMDRunnable implements Runnable
{
	MapComponent mapComponent;
	private double lon;
	private double lat;
	private OnPostalAddressListener listener;

	public FindAddressEBMDRunnable(MapComponent mapComponent,double lon,double lat,OnPostalAddressListener listener)
	{
		this.mapComponent=mapComponent;
		this.lon=lon;
		this.lat=lat;
		this.listener=listener;
	}

	private void callOnPostalAddress(PostalAddress address)
	{
		mapComponent.asyncExec(new OnPostalAddressEBMDRunnable(listener,address));
	}

	@Override
	public void run()
	{
		try
		{
			// Passed to each nextFeature call; its value is not read here.
			DoubleHolder measure = new DoubleHolder();
			String[] typecodes={"31011010",
								"31011020",
								"31011030",
								"31011040",
								"31011050",
								"31011060",
								"31011070",
								"31011080",
								"31011090",
								"31011100",
								"31011110"};
			VicinityFeatureLoader loader = (VicinityFeatureLoader) mapComponent.getFeatureDatabase().getFeatureLoader("EBMDFiles");
			if(loader==null)Debug.error("no feature loader 'EBMDFiles' found");
			VicinityFeatureEnumeration fenum = loader.loadFeaturesInVicinity(typecodes,new WGS84VicinityMeasure(lon,lat));
			Feature f = fenum.nextFeature(measure);
			PostalAddress res = null;
			while(f!=null)
			{
				Object niName	= f.properties.getProperty("Strassenname");//roads
				Object niHausn	= f.properties.getProperty("Strassennummer");//road_number
				Object niStaat	= f.properties.getProperty("Staat");
				Object niLand	= f.properties.getProperty("Land");
				Object niLandk	= f.properties.getProperty("Landkreis");
				Object niGemein	= f.properties.getProperty("Gemeinde");
				Object niBeb	= f.properties.getProperty("Bebautes Gebiet");
				Object niPLZ	= f.properties.getProperty("Postleitzahl");
				// A feature without a street name is skipped, and the search moves on to the next
				// feature.
				if(niName==null ||	niName.toString().length()==0)
				{
					Debug.output(" no street name available");
				}
				else
				{
					/**
					* mapping:
					*
					* township -> "Gemeinde"
					* city  -> "Bebautes Gebiet"
					* county  -> "Landkreis"
					* state  -> "Land"
					* country  -> "Staat"
					*/
					if(niGemein!=null && niGemein.equals(niLandk))niGemein=null;
					// Names repeated at another level are dropped: a township equal to the county
					// was cleared just above, and here a city equal to the county or to the
					// remaining township is cleared. For example, Gemeinde X, Landkreis X and
					// Bebautes Gebiet X leave only county X.
					if(niBeb!=null && niBeb.equals(niLandk))niBeb=null;
					if(niBeb!=null && niBeb.equals(niGemein))niBeb=null;

					// Each property is cast to String, so a non-String value throws
					// ClassCastException and the catch block delivers null.
					res = new PostalAddress();
					res.country= (String)niStaat;
					res.state  = (String)niLand;
					res.county = (String)niLandk;
					res.city   = (String)niBeb;
					res.township=(String)niGemein;
					res.zipcode=(String)niPLZ;
					res.road = (String)niName;
					res.road_number = (String)niHausn;
					// Stops at the first usable feature, so later features are not examined.
					break;
				}
				f = fenum.nextFeature(measure);
			}
			callOnPostalAddress(res);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callOnPostalAddress(null);
		}
	}
	class OnPostalAddressEBMDRunnable implements Runnable
	{
		OnPostalAddressListener listener;
		PostalAddress result;
		public OnPostalAddressEBMDRunnable(OnPostalAddressListener listener,PostalAddress result)
		{
			this.listener=listener;
			this.result=result;
		}
		@Override
		public void run()
		{
			listener.onPostalAddress(result);
		}
	}
}
