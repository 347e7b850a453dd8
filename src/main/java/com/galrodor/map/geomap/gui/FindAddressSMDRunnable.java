/*
 * Builds a postal address for a longitude/latitude pair from nearest-feature searches and hands it
 * to a listener via asyncExec. createFeatureRecords prepares one record per address part, each
 * with its own type codes, NearestFeatureTool fills all of them in one call, and run reads one
 * property from each record's results into a PostalAddress. An address with no fields set is
 * delivered as null, as is the result after any exception.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureRecord;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureTool;

/**
 * returns the address of a SMD files
 */
class FindAddressSMDRunnable implements Runnable
{
	MapComponent mapComponent;
	private double lon;
	private double lat;
	private OnPostalAddressListener listener;

	public FindAddressSMDRunnable(MapComponent mapComponent,double lon,double lat,OnPostalAddressListener listener)
	{
		this.mapComponent=mapComponent;
		this.lon=lon;
		this.lat=lat;
		this.listener=listener;
	}

	private void callOnPostalAddress(PostalAddress address)
	{
		mapComponent.asyncExec(new OnPostalAddressSMDRunnable(listener,address));
	}
	private NearestFeatureRecord[] createFeatureRecords()
	{
		// Records 0 to 5 ask for a single result each, for country, state, county, district,
		// township and zipcode in that order; record 6 asks for two results, so that a second
		// street can serve as the crossing road.
		NearestFeatureRecord[] records = new NearestFeatureRecord[7];
		records[0] = new NearestFeatureRecord(null,1);
		records[0].typecodes=new String[]{"71010100"};
		records[1] = new NearestFeatureRecord(null,1);
		records[1].typecodes=new String[]{"71010200"};
		records[2] = new NearestFeatureRecord(null,1);
		records[2].typecodes=new String[]{"71010400"};
		records[3] = new NearestFeatureRecord(null,1);
		records[3].typecodes=new String[]{"71010600"};
		records[4] = new NearestFeatureRecord(null,1);
		records[4].typecodes=new String[]{"71010920"};
		records[5] = new NearestFeatureRecord(null,1);
		records[5].typecodes=new String[]{"71011100"};
		records[6] = new NearestFeatureRecord(null,2);
		records[6].typecodes=new String[]{	"31011010",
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
		return records;
	}
	/**
	 * Returns null instead of reading the feature array when the record has fewer than index+1
	 * results, for example index 1 with result_num 1.
	 */
	private String getProperty(NearestFeatureRecord r,int index,String propname)
	{
		if(index<r.result_num)
			return (String) r.feature[index].properties.getProperty(propname);
		else 
			return null;
	}
	@Override
	public void run()
	{
		try
		{
			NearestFeatureRecord[] records = createFeatureRecords();
			FeatureDatabase fdb = mapComponent.getFeatureDatabase();
			NearestFeatureTool tool = new NearestFeatureTool(fdb);
			tool.getNearestFeatures(lon,lat,200,records);
			PostalAddress p =new PostalAddress();
			p.country	=getProperty(records[0],0,"Staat");
			p.state	=getProperty(records[1],0,"Land");
			p.county	=getProperty(records[2],0,"Landkreis");
			p.district=getProperty(records[3],0,"Bezirk");
			//consider units without a district
			if(p.district==null)p.district=getProperty(records[4],0,"Gemeinde");
			// When no "Bezirk" was found, the district falls back to the "Gemeinde" of the township
			// record. A township with the same name is then dropped as a duplicate.
			p.township	=getProperty(records[4],0,"Gemeinde");
			if(p.district!=null && p.township!=null && p.district.equals(p.township))
				p.township=null;
			p.zipcode	=getProperty(records[5],0,"Postleitzahl");
			p.road =getProperty(records[6],0,"Strassenname");
			// A second street counts as the crossing road only when the record holds two results
			// and the second lies at a distance below 20; for example, distances 4 and 12 give a
			// crossing road, while 4 and 25 do not.
			if(records[6].result_num>=2)
			{
				if(records[6].distance[1]<20)
				{
					p.crossing_road =getProperty(records[6],1,"Strassenname");
				}
			}
			// A second result with the same street name as the first is not a crossing, so it is
			// cleared.
			if(p.road!=null && p.crossing_road!=null && p.road.equals(p.crossing_road))
				p.crossing_road=null;
			if(p.isEmpty())
				callOnPostalAddress(null);
			else
				callOnPostalAddress(p);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callOnPostalAddress(null);
		}
	}
	class OnPostalAddressSMDRunnable implements Runnable
	{
		OnPostalAddressListener listener;
		PostalAddress result;
		public OnPostalAddressSMDRunnable(OnPostalAddressListener listener,PostalAddress result)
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
