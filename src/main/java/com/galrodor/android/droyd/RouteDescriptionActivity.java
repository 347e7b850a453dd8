/*
 * Shows the current route from the application's guidance module as a list of way description
 * items, with its own static helpers that format distances, times and decimal separators. onCreate
 * copies the route, measurement system and separator into fields and then builds a header and an
 * adapter that both read those fields; if there is no route or text description it finishes before
 * any of that. The header gives start, target and route totals, and each row gives the item text,
 * icon and the leg up to the next item. Tapping a row returns that item's index as the result and
 * closes the screen.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RouteDescriptionActivity extends ListActivity 
{
    
	/**
	 * English symbols keep '.' as the decimal point so callers can swap in their own separator;
	 * "@@" keeps two significant digits, e.g. 2.345 becomes "2.3", while FORMAT_3 gives "2.35".
	 */
	static DecimalFormat FORMAT_2 = new DecimalFormat("@@", new DecimalFormatSymbols(Locale.ENGLISH));
	static DecimalFormat FORMAT_3 = new DecimalFormat("@@@", new DecimalFormatSymbols(Locale.ENGLISH));
	
	public final static String RESULT_KEY_INDEX = "index";
	public final static int ICON_SMALL 	= 0;
	public final static int ICON_MEDIUM = 1;
	public final static int ICON_LARGE 	= 2;

	
    /**
     * Compared with the NavigationConfig imperial constants in getDistance; any other value is
     * formatted as metric.
     */
    int measurement = 0;
    RouteFeature route = null;
    WayDescription wayDescription = null;
    char decimalSeparator = '.';
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.route_descr);
        
        getListView().setCacheColorHint(Color.TRANSPARENT);
        
        GuidanceModule module = ((DroydApplication)getApplication()).getGuidanceModule();
		
		this.route = module.getRoute();
		
		this.measurement		= module.getMeasurementSystem();
		this.decimalSeparator	= getDecimalSeparator(module);

		// Returning here keeps addRouteHeader and the adapter from dereferencing a null route or
		// wayDescription.
		if((this.route == null) || (this.route.getTextWayDescription() == null))
		{
			finish();
			return;
		}
		
        this.wayDescription = this.route.getTextWayDescription();
				
        // The header goes in before setListAdapter because older ListView versions only accept
        // header views added before an adapter is set.
        addRouteHeader();
        
        setListAdapter(new RouteDescriptionAdapter());
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent data = new Intent();
				
				// the header row shifts list positions by one
				data.putExtra(RESULT_KEY_INDEX, position - 1);
				
				setResult(RESULT_OK, data);
				finish();
			}
        });
    }
    
    private void addRouteHeader()
    {
    	// An empty description gets no header, so the list shows no rows at all.
    	if(this.wayDescription.getNumOfItems() == 0)
    		return;
    	
        // Crossing distance and time are cumulative from the route start, so the last item's
        // values are the route totals.
        WayDescriptionItem lastItem = this.wayDescription.getItem(this.wayDescription.getNumOfItems() - 1);
    	
        LayoutInflater inflater = getLayoutInflater();
        
        View view = inflater.inflate(R.layout.route_descr_header, null);
        
        TextView streetStartText	= (TextView)view.findViewById(R.id.route_header_street_start);
        TextView streetEndText		= (TextView)view.findViewById(R.id.route_header_street_end);
        TextView durationText		= (TextView)view.findViewById(R.id.route_header_description);
        
        streetStartText.setText(this.route.sourceText);
        streetEndText.setText(this.route.targetText);
        
		String dist_str = getDistance(this, this.decimalSeparator, this.measurement, lastItem.crossing.absoluteDistance);
		String time_str = getTime(RouteDescriptionActivity.this, (int)lastItem.crossing.absoluteTime);
		
        durationText.setText(dist_str + " - " + time_str);
        
        // Passing false makes the header unselectable, so clicks on it do not reach the item
        // listener.
        getListView().addHeaderView(view, null, false);
    }
    
    
    public static int getIconId(WayDescriptionItem wd) 
    {
    	return getIconId(wd, ICON_MEDIUM);
    }
    
    /**
     * Builds a drawable name from the item's icon id and reads that static field of R.drawable by
     * reflection. For example, icon id 3 with ICON_SMALL looks up "guide_3_s". Any lookup failure
     * is logged and falls back to guide_route; a size other than small or large gets no suffix.
     */
    public static int getIconId(WayDescriptionItem wd, int size) 
    {
    	String fileName = "guide_" + wd.iconId;
    	
    	if(size == ICON_SMALL)
    		fileName += "_s";
    	
    	if(size == ICON_LARGE)
    		fileName += "_l";
    	
    	Debug.output("load guidance icon: " + wd.iconId + " (" + fileName + ")");
    	
    	int resId;
    	
    	// look up the drawable by name, falling back to the generic route icon
    	try
    	{
        	Field fld = R.drawable.class.getField(fileName);
        	
        	resId = fld.getInt(R.drawable.class);
        }
    	catch(Exception e) 
    	{ 
    		Debug.error("resource '" + fileName + "' not found", e); 
    		resId = R.drawable.guide_route;
    	}
    	
    	return resId;
    }
    
	private static String getDistance(Context context, char decimalSeparator, int measurementSystem, double dist)
	{
		// The cast holds because a unit scale of exactly 1.0 makes appendUnit return a plain
		// String.
		return (String)getDistance(context, decimalSeparator, measurementSystem, dist, 1.0f);
	}

	/**
	 * A scale of 1.0 gives plain concatenation; any other value gives a SpannableString whose unit
	 * part is drawn at a fixed 0.6 relative size.
	 */
	public final static CharSequence appendUnit(String value, String unit, float unitScale)
	{
		if(unitScale == 1.0f)
			return value + unit;

		String text = value + unit;
		SpannableString sText = new SpannableString(text);
		
		int valueLen = value.length();
		sText.setSpan(new RelativeSizeSpan(0.6f), valueLen, text.length(), 0);
		
		return sText;
	}
	
	/**
	 * The distance is in meters, as the 1609.344 meters-per-mile factor shows. Short distances are
	 * rounded down to coarser steps as they grow, and long ones use two or three significant
	 * digits. Metric examples: 37 m gives "35m", 437 m gives "430m", 2345 m gives "2.3km", and
	 * 12345 m gives "12.3km".
	 */
	public static CharSequence getDistance(Context context, char decimalSeparator, int measurementSystem, double dist, float unitScale)
	{
		if(measurementSystem == NavigationConfig.MEASUREMENT_IMPERIAL_YARD)
		{
			// yards and miles
			double miles = dist / 1609.344;
			// Example: 800 m is about 0.497 mi, or 874.9 yd, so the result is "870yd". From 1000
			// yd up to one mile the value is rounded down to hundreds, so 1200 yd shows "1200yd".
			double yards = miles * 1760;
			
			if(yards < 10)
				return (appendUnit(Integer.toString((int)yards), "yd", unitScale));
			else if(yards < 50)
				return (appendUnit(Integer.toString((int)yards/5 * 5), "yd", unitScale));
			else if(yards < 1000)
				return (appendUnit(Integer.toString((int)yards/10 * 10), "yd", unitScale));
			
        	if(miles < 1)
        		return (appendUnit(Integer.toString((int)yards/100 * 100), "yd", unitScale));
        	if(miles < 10)
        		return (appendUnit(FORMAT_2.format(miles).replace('.', decimalSeparator), "mi", unitScale));
        	else
        		return (appendUnit(FORMAT_3.format(miles).replace('.', decimalSeparator), "mi", unitScale));
		}
		else if(measurementSystem == NavigationConfig.MEASUREMENT_IMPERIAL_FOOT)
		{
			// feet and miles
			double miles = dist / 1609.344;
			// Example: 250 m is about 820.2 ft, so the result is "820ft". From 1000 ft up to 5280
			// ft the value is rounded down to hundreds of feet.
			double feet = miles * 5280;
			
			if(feet < 1000)
				return (appendUnit(Integer.toString(((int)feet/10) * 10), "ft", unitScale));
			
        	if(miles < 1)
        		return (appendUnit(Integer.toString(((int)feet/100) * 100), "ft", unitScale));
        	if(miles < 10)
        		return (appendUnit(FORMAT_2.format(miles).replace('.', decimalSeparator), "mi", unitScale));
        	else
        		return (appendUnit(FORMAT_3.format(miles).replace('.', decimalSeparator), "mi", unitScale));
		}
		else
		{
			// meters and kilometers
         	if(dist < 10)
        		return (appendUnit(Integer.toString((int)dist), "m", unitScale));
        	else if(dist < 50)
        		return (appendUnit(Integer.toString((int)dist/5 * 5), "m", unitScale));
        	else if(dist < 1000)
        		return (appendUnit(Integer.toString((int)dist/10 * 10), "m", unitScale));
        	else 
        	{
        		// Between 1000 and 9999 m two significant digits are kept, so 1000 m shows
        		// "1.0km".
        		if(dist < 10000)
        			return (appendUnit(FORMAT_2.format(dist / 1000.d).replace('.', decimalSeparator), "km", unitScale));
        		return (appendUnit(FORMAT_3.format(dist / 1000.d).replace('.', decimalSeparator), "km", unitScale));
        	}
		}
	}
	
	/**
	 * Pads to two digits for minute fields, so 5 becomes "05". A negative value is also prefixed
	 * with "0".
	 */
	public static String format2(int value)
	{
		if(value == 0)
			return "00";
		
		if(value < 10)
			return "0" + value;
		
		return Integer.toString(value);
	}
	
	private static String getTime(Context context, double t)
	{
		return (String)getTime(context, t, 1.0f);
	}
	
	public static CharSequence getTime(Context context, double t, float unitScale)
	{
		// Fractional seconds are cut off. Under ten minutes seconds are kept and above that they
		// are dropped: 45 gives "45sec", 125 gives "2:05min", 1500 gives "25min", and 3725 gives
		// "1:02h".
		int time = (int)t;
		
		if(time < 60)
			return appendUnit(Integer.toString(time), "sec", unitScale);
		else if(time < 60 * 10)
		{
			int d = time / 60;
			int m = time % 60;
			
			return appendUnit(Integer.toString(d) + ":" + format2(m), "min", unitScale);
		}
		else if(time < 3600)
			return appendUnit(Integer.toString(time / 60), "min", unitScale);
		else
		{
			int d = time / 3600;
			int m = (time % 3600) / 60;
			
			return appendUnit(Integer.toString(d) + ":" + format2(m), "h", unitScale);
		}
	}
	
	/**
	 * Unlike getTime, this keeps minutes and seconds for the whole first hour, so 1500 gives
	 * "25:00min" instead of "25min".
	 */
	public static CharSequence getExactTime(Context context, double t, float unitScale)
	{
		int time = (int)t;
		
		if(time < 60)
			return appendUnit(Integer.toString(time), "sec", unitScale);
		else if(time < 3600)
		{
			int d = time / 60;
			int m = time % 60;
			
			return appendUnit(Integer.toString(d) + ":" + format2(m), "min", unitScale);
		}
		else
		{
			int d = time / 3600;
			int m = (time % 3600) / 60;
			
			return appendUnit(Integer.toString(d) + ":" + format2(m), "h", unitScale);
		}
	}
	
	public static char getDecimalSeparator(GuidanceModule guidanceModule)
	{
		// Uses the guidance module's language and region; with no language it defaults to '.', and
		// with no region the language alone picks the symbol.
		String lang = guidanceModule.getLanguage();
		
		if(lang == null)
			return '.';
		
		String region = guidanceModule.getRegion();
		
		if(region == null)
			return new DecimalFormatSymbols(new Locale(lang)).getDecimalSeparator();
				
		return new DecimalFormatSymbols(new Locale(lang, region)).getDecimalSeparator();
	}
	
	public static char getDecimalSeparator(Context context)
	{
		// Takes the separator from the device configuration's locale rather than from the guidance
		// settings.
		Configuration config = context.getResources().getConfiguration();
		
		Locale locale = config.locale;
		
		return new DecimalFormatSymbols(locale).getDecimalSeparator();
	}
	
	public static String getDescription(char decimalSeparator, int measurementSystem, WayDescriptionItem wd)
	{
		return getDistanceDescription(decimalSeparator, measurementSystem, wd, -1);
	}
	
	public static String getDistanceDescription(char decimalSeparator, int measurementSystem, WayDescriptionItem wd, double distance)
	{
		// The distance is written into the shared item before getText reads it and stays there
		// afterwards; getDescription passes -1.
		wd.distanceToManeuver = distance;
		
		return wd.getText(decimalSeparator, measurementSystem);
	}
	
    class RouteDescriptionAdapter extends BaseAdapter 
    {
        public RouteDescriptionAdapter() 
        {
        }
    
        public int getCount() 
        {
            // The count leaves out the header view, because ListView adds it itself.
            return wayDescription.getNumOfItems();
        }
    
        public Object getItem(int position) 
        {
            return wayDescription.getItem(position);
        }
    
        public long getItemId(int position) 
        {
            return position;
        }
    
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// A recycled row is reused as it is, and every view inside it is set again below so no
        	// stale values remain.
        	if(convertView == null)
        	{
        		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        		convertView = inflater.inflate(R.layout.route_descr_row, null);
        	}

        	WayDescriptionItem wd = wayDescription.getItem(position);

            String item_str = getDescription(decimalSeparator, measurement, wd);
            
            
        	TextView descriptionText = (TextView)convertView.findViewById(R.id.description);
        	
        	descriptionText.setText(item_str);
        	
        	TextView distanceText = (TextView)convertView.findViewById(R.id.distance);
        	
        	// distance and time to the next item; the last item has none
        	if(position < wayDescription.getNumOfItems() - 1)
        	{
        		WayDescriptionItem nwd = wayDescription.getItem(position+1);
        		
        		// Subtracting cumulative values gives the leg length; for example, 1650 m minus
        		// 1200 m gives 450, which shows as "450m".
        		String dist_str = getDistance(RouteDescriptionActivity.this, decimalSeparator, measurement, nwd.crossing.absoluteDistance - wd.crossing.absoluteDistance);
				String time_str = getTime(RouteDescriptionActivity.this, nwd.crossing.absoluteTime - wd.crossing.absoluteTime);
				
				distanceText.setText(dist_str + " - " + time_str);
				distanceText.setVisibility(View.VISIBLE);
        	}
        	else
        		distanceText.setVisibility(View.GONE);
        	

			ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
			
			iconView.setImageResource(getIconId(wd));
			
			TextView roundaboutText = (TextView)convertView.findViewById(R.id.roundabout_number);
			// Every row hides the roundabout number here.
			roundaboutText.setVisibility(View.GONE);
			
            return convertView;
        }
    }
    
	/**
	 * Starts the screen without expecting a result, so the chosen index is never delivered to the
	 * caller.
	 */
	public static void showRouteDescription(Activity context)
	{
		Intent intent = new Intent(context, RouteDescriptionActivity.class);
		
		context.startActivity(intent);
	}
   
	/**
	 * The caller gets the chosen index under RESULT_KEY_INDEX in onActivityResult for this request
	 * code.
	 */
	public static void showRouteDescription(Activity context, int requestCode)
	{
		Intent intent = new Intent(context, RouteDescriptionActivity.class);
	
		context.startActivityForResult(intent, requestCode);
	}

}
