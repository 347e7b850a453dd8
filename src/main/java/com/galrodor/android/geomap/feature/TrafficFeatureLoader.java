/*
 * Reads traffic reports from a fixed content provider path and turns each row into two features, a
 * point symbol and a polyline segment, which are added to the inherited feature collection. The
 * constructor builds the report URI and loads immediately, printing and swallowing any failure.
 * The request, abort and clear methods do nothing, and getBoundingBox reports no extent.
 */
package com.galrodor.android.geomap.feature;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

public class TrafficFeatureLoader extends FeatureLoader {

	
	private static final String TRAFFIC_PROVIDER_NAME = "com.galrodor.android.trafficdroyd.content";
	/**
	 * Column indexes copied as properties: segments keep four of them, while symbols keep every
	 * index from 0 through 12, so each row is read up to index 12.
	 */
	private static final int [] TRAFFIC_SEGMENT_PROPERTIES = {0,3,4,12};
	private static final int [] TRAFFIC_SYMBOL_PROPERTIES = {0,1,2,3,4,5,6,7,8,9,10,11,12};
	
	private static final String DELIMITER_COORDINATES = ",";
	private static final String TRAFFIC_FEATURE_TYPE_SYMBOL = "lmst_sym";
	private static final String TRAFFIC_FEATURE_TYPE_SEGMENT = "lmst_seg";
	
	private ContentResolver contentResolver;
	private Uri.Builder builder;
	
	public TrafficFeatureLoader(String name, Context context) {
		super(name);
		Uri uri = Uri.parse("content://"+TRAFFIC_PROVIDER_NAME);
		this.contentResolver = context.getContentResolver();
		this.builder=uri.buildUpon();
		builder.appendPath("report");
		
		try {
            load();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	private Feature getSymbolFeature(Cursor cursor){
		Feature symbolFeature = new Feature();
		symbolFeature.type = TRAFFIC_FEATURE_TYPE_SYMBOL;
		// The symbol id is the zero-based cursor row, while the segment built from the same row
		// uses that row plus one.
		symbolFeature.id = cursor.getPosition();
		
		ArrayPropertySet apsSymbol = new ArrayPropertySet();
		String columnString=null;
		String valueString = null;
		for(int j=0;j<TRAFFIC_SYMBOL_PROPERTIES.length;j++){
			columnString = cursor.getColumnName(TRAFFIC_SYMBOL_PROPERTIES[j]);
			valueString = cursor.getString(TRAFFIC_SYMBOL_PROPERTIES[j]);
			apsSymbol.setProperty(columnString, valueString);
		}
		symbolFeature.properties = apsSymbol;
		// symbol is placed at the first coordinate of the segment
		DoublePointShape dps = new DoublePointShape(Double.parseDouble(cursor.getString(9).split(DELIMITER_COORDINATES)[0]),Double.parseDouble(cursor.getString(10).split(DELIMITER_COORDINATES)[0]));
		symbolFeature.shape = dps;
		return symbolFeature;
	}
	
	private Feature getSegmentFeature(Cursor cursor){
		Feature segmentFeature = new Feature();
		segmentFeature.type = TRAFFIC_FEATURE_TYPE_SEGMENT;
		segmentFeature.id = cursor.getPosition()+1;
		
		ArrayPropertySet apsSegment = new ArrayPropertySet(); 
		String columnString=null;
		String valueString = null;
		
		for(int j=0;j<TRAFFIC_SEGMENT_PROPERTIES.length;j++){
			columnString = cursor.getColumnName(TRAFFIC_SEGMENT_PROPERTIES[j]);
			valueString = cursor.getString(TRAFFIC_SEGMENT_PROPERTIES[j]);
			apsSegment.setProperty(columnString, valueString);
		}
		segmentFeature.properties = apsSegment;
		
		// Columns 9 and 10 are split on commas and paired by index, so "1.5,2.5" and "3,4" give
		// the points (1.5, 3) and (2.5, 4).
		String[] long_coords = cursor.getString(9).split(DELIMITER_COORDINATES);
		String[] lat_coords = cursor.getString(10).split(DELIMITER_COORDINATES);
		DoubleGeometryShape dgs = new DoubleGeometryShape();
		// If the two lists differ in length no point is added and the segment keeps an empty shape
		// instead of failing.
		if(long_coords.length == lat_coords.length){
		for(int k=0; k<long_coords.length;k++){
			dgs.addPoint(Double.parseDouble(long_coords[k]), Double.parseDouble(lat_coords[k]));
			}
		}
		segmentFeature.shape = dgs;
		return segmentFeature;
	}
	
	public void load() throws Exception {
		Uri uri = this.builder.build();
		Cursor c = contentResolver.query(uri, null, null, null, null);
		// With a null cursor load returns quietly and adds nothing.
		if(c != null){
			FeatureCollection fc = getFeatureCollection();
			Feature symbolFeature   = null;
			Feature segmentFeature	= null;
			int c_count = 0;
			try {
			while(c.moveToNext()){
				symbolFeature = getSymbolFeature(c);
				segmentFeature = getSegmentFeature(c); 
				// Both features are built before either is added, so a row whose coordinates fail
				// to parse adds neither, though features from earlier rows stay in the collection.
				fc.addFeature(symbolFeature);
				fc.addFeature(segmentFeature);
				c_count++;
			}
			} finally {
				// Closing in finally releases the cursor even when parsing throws partway through
				// the rows.
				c.close();
			}
		}
		
	}
	
	@Override
	public void clear() {
	}

	@Override
	public void clearUpTo(FeatureSelector[] argSelectors) {
	}

	@Override
	public void abortRequests(FeatureLoadBlock block) {
	}

	@Override
	public void abortAllRequests() {
	}

	@Override
	public boolean getBoundingBox(BoundingBox bb) {
		// No extent is tracked for these features, so callers are told none is available.
		return false;
	}

	@Override
	public void getLoadStatus(LoadStatus status) {
	}

	@Override
	public void load(FeatureLoadBlock block) throws Exception {
	}

	@Override
	public void requestLoading(FeatureLoadBlock request_block,
			RequestListener listener) {
	}

}
