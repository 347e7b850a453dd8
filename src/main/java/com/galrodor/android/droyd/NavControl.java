/*
 * Drives the navigation panel: it fills time, distance, speed or altitude, current-road and
 * maneuver views from the latest GuidanceData. Every setter stores its value and redraws only the
 * views it affects. setGuidanceData redraws all of them, and a null value clears them. Tapping a
 * field cycles its mode. Cruise mode hides the maneuver text and progress, pins time and distance
 * to their "passed" values, and blocks time and distance cycling. lastManeuverItem remembers which
 * maneuver the icons and text were drawn for, so they are redrawn only when the current maneuver
 * changes. setNavText, when set, takes the place of the maneuver text and the computed progress.
 */
package com.galrodor.android.droyd;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.gui.guidance.GuidanceData;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NavControl
{
	/**
	 * Time field modes; a tap cycles arrival, then remaining, then passed, then arrival again.
	 */
	public static final int TIME_MODE_ARRIVAL = 0;
	public static final int TIME_MODE_REMAIN = 1;
	public static final int TIME_MODE_PASSED = 2;
	
	public static final int DIST_MODE_REMAIN = 0;
	public static final int DIST_MODE_PASSED = 1;
	
	public static final int MEASURE_MODE_SPEED = 0;
	public static final int MEASURE_MODE_ALTITUDE = 1;
	
	
	Context context = null;
	View baseView = null;
	/**
	 * Measurement system from the guidance module; it picks metric or imperial units for speed,
	 * altitude and distances.
	 */
	int measurement = 0;
	char decimalSeparator = '.';
	
	TextView timeHead = null;
	TextView timeText = null;
	TextView distanceHead = null;
	TextView distanceText = null;
	TextView measureHead = null;
	TextView measureText = null;
	
	TextView manText = null;
	TextView manDistText = null;
	boolean hideManDistText = false; //if there should be no place for the following maneuver info by default ==> hide the man dist
	
	TextView nextManDistText = null;
	boolean hideNextManDistText = false;
	TextView curRoad = null;
	ProgressBar progress = null;
	
	/**
	 * 24-hour clock; used only for the estimated arrival time.
	 */
	DateFormat format = new SimpleDateFormat("HH:mm");
	
	/**
	 * While non-null, this replaces the maneuver road name and stops updateManeuver from changing
	 * the progress bar.
	 */
	String navText = null;
	GuidanceData guidanceData = null;
	/**
	 * The maneuver that the icons and road text were last drawn for; setting it to null forces a
	 * full redraw on the next update.
	 */
	WayDescriptionItem lastManeuverItem = null;
	
	int timeMode = TIME_MODE_ARRIVAL;
	int distanceMode = DIST_MODE_REMAIN;
	int measureMode = MEASURE_MODE_SPEED;

	boolean cruiseMode = false;
	
	boolean nextManEnabled = true;
		
	//--------------------------------------------------------------
	// 
	//--------------------------------------------------------------
	
	public NavControl(View baseView)
	{
		this.baseView = baseView;
		context = baseView.getContext();
		
		// Requires the application context to be a DroydApplication; otherwise the cast throws.
		GuidanceModule guidanceModule = ((DroydApplication)context.getApplicationContext()).getGuidanceModule();
    	measurement = guidanceModule.getMeasurementSystem();
    	decimalSeparator = RouteDescriptionActivity.getDecimalSeparator(guidanceModule);

		timeText = (TextView)baseView.findViewById(R.id.time_text);
		timeHead = (TextView)baseView.findViewById(R.id.time_head);
		
		distanceText = (TextView)baseView.findViewById(R.id.distance_text);
		distanceHead = (TextView)baseView.findViewById(R.id.distance_head);
		
		measureText = (TextView)baseView.findViewById(R.id.measure_text);
		measureHead = (TextView)baseView.findViewById(R.id.measure_head);

		manText = (TextView)baseView.findViewById(R.id.nav_text);
		manDistText = (TextView)baseView.findViewById(R.id.nav_maneuver);
		nextManDistText = (TextView)baseView.findViewById(R.id.nav_next_maneuver);
		curRoad = (TextView)baseView.findViewById(R.id.nav_cur_road);
		progress = (ProgressBar)baseView.findViewById(R.id.nav_progress);

		// A view's tag containing "hideIfEmpty" makes that view turn INVISIBLE instead of being
		// blanked when there is nothing to show.
		String diText = (String)manDistText.getTag();
		if(diText != null) hideManDistText = diText.contains("hideIfEmpty");
		
		diText = (String)nextManDistText.getTag();
		if(diText != null) hideNextManDistText = diText.contains("hideIfEmpty");

		View.OnClickListener timeBtnListen = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In cruise mode, taps on the time views do nothing, so the mode stays as
				// setCruiseMode set it.
				if(!cruiseMode)
				{
					if(timeMode == TIME_MODE_ARRIVAL) setTimeMode(TIME_MODE_REMAIN);
					else if(timeMode == TIME_MODE_REMAIN) setTimeMode(TIME_MODE_PASSED); 
					else setTimeMode(TIME_MODE_ARRIVAL);
				}
			}
		};
		timeText.setOnClickListener(timeBtnListen);
		timeHead.setOnClickListener(timeBtnListen);
		
		View.OnClickListener distBtnListen = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!cruiseMode)
				{
					if(distanceMode == DIST_MODE_REMAIN) setDistanceMode(DIST_MODE_PASSED);
					else setDistanceMode(DIST_MODE_REMAIN);
				}
			}
		};
		distanceText.setOnClickListener(distBtnListen);
		distanceHead.setOnClickListener(distBtnListen);
		
		View.OnClickListener measBtnListen = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike time and distance, speed and altitude can be toggled in cruise mode too.
				if(measureMode == MEASURE_MODE_SPEED) setMeasureMode(MEASURE_MODE_ALTITUDE);
				else setMeasureMode(MEASURE_MODE_SPEED);
			}
		};
		measureText.setOnClickListener(measBtnListen);
		measureHead.setOnClickListener(measBtnListen);
		
		View.OnClickListener nextManBtnListen = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enableNextManeuver(!nextManEnabled);
			}
		};
		manDistText.setOnClickListener(nextManBtnListen);
		nextManDistText.setOnClickListener(nextManBtnListen);
		
		// guidanceData is still null here, so this clears every field. The waiting text must come
		// after it, because updateManeuver would otherwise blank manText.
		updateGuidanceData();
		manText.setText(R.string.waiting_for_gps);
	}
	
	public void setCruiseMode(boolean enable)
	{
		cruiseMode = enable;
		// Cruise mode forces elapsed time, covered distance and speed. Leaving it restores arrival
		// time, remaining distance and speed.
		if(enable)
		{
			manText.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
			
			setTimeMode(TIME_MODE_PASSED);
			setDistanceMode(DIST_MODE_PASSED);
			setMeasureMode(MEASURE_MODE_SPEED);
		}
		else
		{
			manText.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
			
			setTimeMode(TIME_MODE_ARRIVAL);
			setDistanceMode(DIST_MODE_REMAIN);
			setMeasureMode(MEASURE_MODE_SPEED);
		}
	}
	
	public void setGuidanceData(GuidanceData data)
	{
		guidanceData = data;
		updateGuidanceData();
	}
	
	protected void updateGuidanceData()
	{
		// Mode-dependent fields come first, then the road and maneuver views. Each one handles a
		// null guidanceData on its own.
		updateTime();
		updateDistance();
		updateMeasure();
		
		updateCurrentRoad();
		updateManeuver();
	}
	
	public void enableNextManeuver(boolean enable)
	{
		nextManEnabled = enable;

        // Visibility changes only when the next-maneuver view is tagged hideIfEmpty. Without that
        // tag, disabling has no visible effect, because updateNextManeuver ignores nextManEnabled
        // in that case. updateNextManeuver needs guidanceData to be non-null, hence the check.
        if(hideNextManDistText)
        {
        	if(nextManEnabled) { if(guidanceData != null) updateNextManeuver(); }
        	else nextManDistText.setVisibility(View.INVISIBLE);
        }
	}
	
	public void setTimeMode(int mode)
	{
		timeMode = mode;
		updateTime();
		
		// The header text is set after the value is recalculated; any mode without a match keeps
		// its old header.
		if(timeMode == TIME_MODE_ARRIVAL) timeHead.setText(R.string.arrival);
		else if(timeMode == TIME_MODE_PASSED) timeHead.setText(R.string.time_passed);
		else if(timeMode == TIME_MODE_REMAIN) timeHead.setText(R.string.time_left);
	}
	
	public void setDistanceMode(int mode)
	{
		distanceMode = mode;
		updateDistance();
		
		if(distanceMode == DIST_MODE_PASSED) distanceHead.setText(R.string.covered);
		else if(distanceMode == DIST_MODE_REMAIN) distanceHead.setText(R.string.distance);
	}
	
	public void setMeasureMode(int mode)
	{
		measureMode = mode;
		updateMeasure();
		
		if(measureMode == MEASURE_MODE_SPEED) measureHead.setText(R.string.speed);
		else if(measureMode == MEASURE_MODE_ALTITUDE) measureHead.setText(R.string.altitude);
	}
	
	protected void updateTime()
	{
		if(guidanceData == null) timeText.setText("");
		else if(timeMode == TIME_MODE_ARRIVAL)
		{
			// remainTime is in seconds. For example, 1800 gives now plus 1,800,000 ms, shown as
			// the clock time 30 minutes from now.
			long timestamp = System.currentTimeMillis() + (long)(guidanceData.remainTime*1000);
			Date estDate = new Date(timestamp);
			timeText.setText(format.format(estDate));
		}
		else if(timeMode == TIME_MODE_REMAIN)
		{
			// A negative remaining time means there is no estimate, so the field is left blank.
			if(guidanceData.remainTime >= 0)
			{
				CharSequence timestr = RouteDescriptionActivity.getTime(context, guidanceData.remainTime, 0.6f);
				timeText.setText(timestr);
			}
			else timeText.setText("");
		}
		else if(timeMode == TIME_MODE_PASSED)
		{
			CharSequence timestr = RouteDescriptionActivity.getExactTime(context, guidanceData.passedTime, 0.6f);
			timeText.setText(timestr);
		}
	}
	
	protected void updateDistance()
	{
		if(guidanceData == null) distanceText.setText("");
		else if(distanceMode == DIST_MODE_REMAIN)
		{
			if(guidanceData.remainDistance >= 0)
			{
				CharSequence diststr = RouteDescriptionActivity.getDistance(context, decimalSeparator,  measurement, guidanceData.remainDistance, 0.6f);
				distanceText.setText(diststr);
			}
			else distanceText.setText("");
		}
		else if(distanceMode == DIST_MODE_PASSED)
		{
			CharSequence diststr = RouteDescriptionActivity.getDistance(context, decimalSeparator,  measurement, guidanceData.passedDistance, 0.6f);
			distanceText.setText(diststr);
		}
	}
	
	protected void updateMeasure()
	{
		if(guidanceData == null) measureText.setText("");
		else if(measureMode == MEASURE_MODE_SPEED)
		{
			CharSequence speedstr;
			
			// Both imperial settings show mph. speed is in m/s, so 10 m/s becomes (int)22.37 = 22
			// mph, or (int)36.0 = 36 km/h for metric. The values are truncated, not rounded.
			if(measurement == NavigationConfig.MEASUREMENT_IMPERIAL_YARD 
					|| measurement == NavigationConfig.MEASUREMENT_IMPERIAL_FOOT) //fallback
			{
				speedstr = RouteDescriptionActivity.appendUnit(Integer.toString((int)(guidanceData.speed*2.23693629)), "mph", 0.6f);
			}
			else speedstr = RouteDescriptionActivity.appendUnit(Integer.toString((int)(guidanceData.speed*3.6)), "km/h", 0.6f);
			
			measureText.setText(speedstr);
		}
		else if(measureMode == MEASURE_MODE_ALTITUDE)
		{
			CharSequence altstr;
			
			// Altitude is in metres. For 100 m, yards are (int)(100/0.9144) = 109, feet are
			// (int)(100/0.3048) = 328, and metric shows 100.
			if(measurement == NavigationConfig.MEASUREMENT_IMPERIAL_YARD)
			{
				altstr = RouteDescriptionActivity.appendUnit(Integer.toString((int)(guidanceData.altitude/0.9144)), "yd", 0.6f);
			}
			else if(measurement == NavigationConfig.MEASUREMENT_IMPERIAL_FOOT)
			{
				altstr = RouteDescriptionActivity.appendUnit(Integer.toString((int)(guidanceData.altitude/0.3048)), "ft", 0.6f);
			}
			else altstr = RouteDescriptionActivity.appendUnit(Integer.toString((int)(guidanceData.altitude)), "m", 0.6f);
			measureText.setText(altstr);
		}
	}
	
	String lastRoad = null;
	
	protected void updateCurrentRoad()
	{
		if(guidanceData == null)
		{
			curRoad.setText("");
			lastRoad = null;
		}
		else if(!(guidanceData.roadName == lastRoad 
				|| (guidanceData.roadName != null && guidanceData.roadName.equals(lastRoad))))
		{			
			if(guidanceData.roadName == null) curRoad.setText("");
			else curRoad.setText(guidanceData.roadName);
			
			lastRoad = guidanceData.roadName;
		}
	}
	
	public void updateManeuver()
	{
		if(!cruiseMode)
		{
			// Nothing is drawn in cruise mode. The maneuver views are filled only when there is
			// both data and a current maneuver.
			if(guidanceData != null && guidanceData.curItem != null)
			{
				if(manDistText.getVisibility() != View.VISIBLE) manDistText.setVisibility(View.VISIBLE);
				
				CharSequence diststr = RouteDescriptionActivity.getDistance(context, decimalSeparator, measurement, guidanceData.manDistance, 0.6f);
				manDistText.setText(diststr);

                if(navText == null)
                {
                    // The bar fills as the maneuver gets closer within 200 units. For example, 150
                    // gives 0.75, which is 75, while 250 gives more than 1 and resets the bar to
                    // 0.
                    double prog = guidanceData.manDistance / 200;
                    if(prog <= 1) progress.setProgress((int)(prog*100)); 
                    else progress.setProgress(0);
                }
				
				// This must run before lastManeuverItem is updated below, because
				// updateNextManeuver compares curItem with it to detect a new maneuver.
				updateNextManeuver();
				//icons											
				if(guidanceData.curItem != lastManeuverItem)
				{
					lastManeuverItem = guidanceData.curItem;
					// The road name is preferred and the road number is the fallback; navText,
					// when set, keeps manText unchanged.
					if(navText == null)
					{
						String manTextstr = guidanceData.curItem.toRoadName;
						if(manTextstr == null) manTextstr = guidanceData.curItem.toRoadNumber;
						manText.setText(manTextstr);
					}
					 
					// The large icon goes above the distance text; the next maneuver uses the
					// small icon on the left.
					int id = RouteDescriptionActivity.getIconId(guidanceData.curItem, RouteDescriptionActivity.ICON_LARGE);
					manDistText.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);	
				}
			}
			else
			{
				// With no maneuver, the views are hidden or blanked according to their tags.
				// Resetting lastManeuverItem makes the next maneuver redraw in full.
				if(navText == null) manText.setText("");
				if(hideManDistText) manDistText.setVisibility(View.INVISIBLE);
				else
				{
					manDistText.setText("");
					manDistText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				if(hideNextManDistText) nextManDistText.setVisibility(View.INVISIBLE);
				else
				{
					nextManDistText.setText("");
					nextManDistText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				lastManeuverItem = null;
			}
		}
	}
	
	protected void updateNextManeuver()
	{
		// Callers must make sure guidanceData is non-null. With no next item, or when it is
		// disabled and tagged hideIfEmpty, the view is cleared only once, while the current
		// maneuver differs from lastManeuverItem.
		if((hideNextManDistText && !nextManEnabled) || guidanceData.nextItem == null)
		{			
			if(guidanceData.curItem != lastManeuverItem)
			{
				if(hideNextManDistText) nextManDistText.setVisibility(View.INVISIBLE);
				else
				{
					nextManDistText.setText("");
					nextManDistText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
		else
		{
			// Visibility and icon are reset only when the view was hidden or the current maneuver
			// changed; the distance is refreshed on every call.
			if(nextManDistText.getVisibility() != View.VISIBLE 
					|| guidanceData.curItem != lastManeuverItem) //when current item changes new maneuver items must be there, so we have to update the icon
			{
				nextManDistText.setVisibility(View.VISIBLE);
				int id = RouteDescriptionActivity.getIconId(guidanceData.nextItem, RouteDescriptionActivity.ICON_SMALL);
				nextManDistText.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
			}
			// The distance to the next maneuver is the distance to the current one plus the
			// current crossing's relative distance. For example, 300 plus 120 gives 420.
			CharSequence disttext = RouteDescriptionActivity.getDistance(context, decimalSeparator, measurement, guidanceData.manDistance + guidanceData.curItem.crossing.relativeDistance, 0.6f);
			nextManDistText.setText(disttext);
		}
	}
	
	public void setNavText(String navText)
	{
		// The text stays until setNavText(null) is called. A null value blanks manText, and the
		// next maneuver update then restores the road name.
		this.navText = navText;
		lastManeuverItem = null; //otherwise the update method wouldn't update the man text
		if(navText != null) manText.setText(navText);
		else manText.setText("");
	}
	
	public void setNavProgress(int prog)
	{
		// Sets the bar directly; while navText is null, updateManeuver may overwrite it with the
		// computed value.
		progress.setProgress(prog);
	}
}
