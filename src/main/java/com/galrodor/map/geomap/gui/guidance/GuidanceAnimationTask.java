/*
 * Buffers the latest GPS fixes and, between map repaints, turns them into a matched position that
 * drives guidance data and the map view. onLocationChanged moves each fix's timestamp onto the
 * system clock and keeps the newest three in a sliding window. After each repaint, afterMapUpdate
 * records the frame time and, while guidance runs, schedules a DelayedMatcher. The matching
 * methods (raw GPS, regression over time, regression along the route, or an asynchronous micro map
 * lookup) set matchLocation and request a repaint. beforeMapUpdate then uses matchLocation to fill
 * GuidanceData and to move, rotate and zoom the map transformation. updateRoute must run whenever
 * the module's route changes, because the route fields are cached here.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PolylineMatchInfo;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * a task that is run after each map repaint to handle position matching 
 */
class GuidanceAnimationTask implements MapUpdateListener, LocationListener
{
	/** the guidance module this task is used in */
	GuidanceModule guidanceModule = null;
	
	/** current guidance informations */
	GuidanceData gData = new GuidanceData();
	
	/** route item the car currently drive is on */
	int curItemIndex = -1;
	
	/** max estimated driving distance on prev item (that is calculated from way point indices only) */ 
	double prevLength = 0;
	/** max estimated driving distance on next item (that is calculated from way point indices only) */
	double nextLength = 0;

	/** last location fed to the guidance */
	Location lastLocation = new Location();
	
	/** the current guided route */
	RouteFeature route = null;
	/** guided polyline if search succeeded */
	DoublePointBuffer routePolyline = null;

	/** route length in degrees </br> is 0 if no route is in use */
	double routeLength = 0;
	
	/** time the location matching started */
	long matchStartTime = 0;
	/** duration for frame creation, can be used to predict current location */
	long lastFrameTime = 0;
	
	/** timestamp diff between system time and gps times */
	long gpsTimeDiff = Long.MAX_VALUE;
	/** last fixed gps time stamp */
	long lastFixedTimeStamp = 0;
	
	/** last time a reload was triggered, this is used to throttle the reload rate a bit */
	long lastReload = 0;
	
	/** last known locations, used for regression location matching */ 
	Location[] lastLocations = new Location[3];
	/**
	 * Number of filled slots in lastLocations; once all three are filled it stays at 3, and the
	 * newest fix is always at lastLocationsNum-1.
	 */
	int        lastLocationsNum = 0;
	
	/** current map match position */
	Location matchLocation = null;

	/** index of current speed zoom table entry */	
	int speedZoomIndex = 0;
	
	/**
	 * Reused by matchGPSRegression(boolean) for the reroute check; matchRoute and matchRouteOnly
	 * declare local instances that shadow it.
	 */
	PolylineMatchInfo matchInfo = new PolylineMatchInfo();
	
	/**
	 * Route fields stay empty until updateRoute is called.
	 */
	public GuidanceAnimationTask(GuidanceModule module)
	{
		this.guidanceModule = module;
	}
	
	/**
	 * update route information
	 */
	public void updateRoute()
	{
		this.route = guidanceModule.route;
		// Resetting to -1 forces matchRoute to recompute prevLength and nextLength for the new
		// route, even when the new item index equals the old one.
		this.curItemIndex = -1;
		this.prevLength = 0;
		this.nextLength = 0;

		if (this.route != null)
		{
			this.routePolyline = (DoublePointBuffer)route.shape;
			// routeLength is the divisor matchRoute uses to turn the matched distance along the
			// polyline into the fraction of the route left.
			this.routeLength = GeometryUtils.getPolylineLength(routePolyline);
		}
		else
		{
			this.routePolyline = null;
			this.routeLength = 0;
		}
	}
	
	
	/**
	 * shift gps time stamps to system time, keeping successive time stamps at least 10ms apart
	 */
	protected boolean fixGPSTimeStamp(Location location)
	{
		long diff;
		long newTimeStamp;

		// gpsTimeDiff keeps the smallest delay seen between the system clock and GPS time.
		// Example: a fix stamped 9000 arriving at 10000 gives 1000; a later fix stamped 9500
		// arriving at 10700 gives 1200, the offset stays 1000 and the stamp becomes 10500.
		diff = System.currentTimeMillis() - location.timeStamp;
		if (diff < this.gpsTimeDiff)
			this.gpsTimeDiff = diff;
		newTimeStamp = location.timeStamp + this.gpsTimeDiff;
		
		// If the shifted stamp is under 10 ms after the previous one, the offset is reset to this
		// fix's own delay. Example: after 10500, a fix stamped 9505 arriving at 10700 would give
		// 10505, so the offset becomes 1195 and the stamp 10700.
		if (newTimeStamp < this.lastFixedTimeStamp + 10)
		{
			this.gpsTimeDiff = diff; 
			this.lastFixedTimeStamp = 0;
			
			newTimeStamp = location.timeStamp + this.gpsTimeDiff;
		}
		
		this.lastFixedTimeStamp = newTimeStamp;
		location.timeStamp = newTimeStamp;
		// Always returns true, so onLocationChanged always stores the fix.
		return true;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// The overlay and the GPX logger receive the fix as passed in; only the new Location
		// stored in the window gets the shifted timestamp.
		this.guidanceModule.locationOverlay.addGPSLocation(location);
		
		Location locationCopy = new Location(location);
		if (fixGPSTimeStamp(locationCopy))
		{ // TODO: check for invalid GPS fix
			// When the window is full, every entry moves down one slot, dropping the oldest, so
			// the array stays ordered from oldest to newest.
			if (lastLocationsNum >= lastLocations.length)
			{
				for (int i=0; i<lastLocations.length-1; i++)
					lastLocations[i] = lastLocations[i+1];
				lastLocations[lastLocations.length-1] = locationCopy; 
			}
			else
				lastLocations[lastLocationsNum++] = locationCopy;
			
			if (this.guidanceModule.gpxLogger != null)
			{
				this.guidanceModule.gpxLogger.addLocation(location);
			}
			
			this.guidanceModule.mapComponent.addLocation(locationCopy);
		}
	}

	@Override
	public void onSensorChanged(SensorData sensorData)
	{
	}
	
	protected void matchRoute()
	{
		PolylineMatchInfo matchInfo = new PolylineMatchInfo();
		
		// Projects the matched position onto the route; prevIndex is the polyline point before the
		// projection and fullMatchDistance the distance along the polyline, in the same units as
		// routeLength.
		GeometryUtils.getPolylineDistance(routePolyline, matchLocation.posX, matchLocation.posY, matchInfo);

		WayDescription routeDesc = route.getGuidanceWayDescription();
		int cur_index = matchInfo.prevIndex;

		// The last item's crossing distance is used as the total route distance when scaling the
		// remaining distance.
		WayDescriptionItem lastRouteItem = routeDesc.getItem(routeDesc.getNumOfItems() - 1);

		// search route segment the car is on
		int itemIndex = routeDesc.getItemIndexByPointIndex(cur_index);
		WayDescriptionItem curItem = (itemIndex >= 0) ? routeDesc.getItem(itemIndex) : null;
		// nextItem is null on the last item, and prevItem is null on the first.
		WayDescriptionItem nextItem = (itemIndex >= 0)  && (itemIndex+1 < route.getGuidanceWayDescription().getNumOfItems()) ? routeDesc.getItem(itemIndex + 1) : null;
		WayDescriptionItem prevItem = (itemIndex >= 1) ? routeDesc.getItem(itemIndex-1) : null;

		// check curItmeIndex value, not only prevIndex may have changed but total route too (reroute in other direction)
		if (itemIndex != curItemIndex)
		{
			curItemIndex = itemIndex;
			if (curItem != null)
			{
				if (prevItem != null)
					prevLength = GeometryUtils.getPolylineLength((DoublePointBuffer)route.shape, 0, prevItem.crossing.pointIndex+1);
				else
					prevLength = 0;
				// The current item spans the polyline from the previous item's crossing point
				// (prevLength) to its own crossing point (nextLength); both are recomputed only
				// when the item index changes.
				nextLength = GeometryUtils.getPolylineLength((DoublePointBuffer)route.shape, 0, curItem.crossing.pointIndex+1);
			}
		}
		
		if (curItem != null && guidanceModule.listener != null)
		{
			// remaining fraction of the current item
			double fac = 1 - (matchInfo.fullMatchDistance - prevLength)/(nextLength - prevLength);
			// fac is the fraction of the current item still ahead, and it scales that item's
			// crossing distance. Example: prevLength 0.010, nextLength 0.030 and a match at 0.025
			// give fac 0.25; with crossings at 800 and 1600 manDistance is 200.
			double manDistance = 0;
			if (prevItem != null)
				manDistance = (curItem.crossing.absoluteDistance - prevItem.crossing.absoluteDistance) * fac;
			else // prevItem == null
				manDistance = curItem.crossing.absoluteDistance * fac; 

			// Fraction of the route left by polyline length. Example: routeLength 0.1 and a match
			// at 0.04 give 0.6, so a final crossing distance of 5000 gives 3000 remaining.
			double routePos = 1 - matchInfo.fullMatchDistance/routeLength;
			
			gData.remainDistance = lastRouteItem.crossing.absoluteDistance * routePos;
			if (matchLocation instanceof LocationTask)
				gData.remainTime = ((LocationTask)matchLocation).remainTime;
			else
				gData.remainTime = 0;
			gData.curItem = curItem;
			gData.nextItem = nextItem;
			gData.manDistance = manDistance;
		}
	}
	
	protected void setupGuidanceData()
	{
		String curRoadName = null;
		if (matchLocation instanceof LocationTask)
		{
			LocationTask locTask = (LocationTask)matchLocation;

			curRoadName = locTask.streetName;
			// Falls back to the street number when the task carries no street name.
			if (curRoadName == null)
				curRoadName = locTask.streetNumber;
		}
		
		gData.passedDistance = guidanceModule.guidanceDistance;
		gData.passedTime = (System.currentTimeMillis() - guidanceModule.guidanceStartTime)/1000.0;
		gData.speed = matchLocation.speed;
		gData.altitude = matchLocation.altitude;
		gData.roadName = curRoadName;
		// The route fields are reset to -1 or null each frame; matchRoute overwrites them only
		// when a current item is found, so the listener sees these markers when off route or
		// without a route.
		gData.remainDistance = -1;
		gData.remainTime = -1;
		gData.curItem = null;
		gData.nextItem = null;
		gData.manDistance = -1;
		
		if (route != null)
			matchRoute();
		
		if (gData.curItem != null)
			this.guidanceModule.checkManeuverMessage(gData);
		
		// No null check on the listener here; beforeMapUpdate calls this method only when a
		// listener is set.
		this.guidanceModule.listener.onGuidanceData(gData);
	}
	
	protected void setupMapPosition()
	{
		// Changes are made on a clone and applied by one setTransformation call at the end.
		DrawPointTransformation transform = guidanceModule.mapComponent.getMapRenderable().getTransformation().cloneTransform();

		double dirX = this.matchLocation.dirX;
		double dirY = this.matchLocation.dirY;
		double posX = this.matchLocation.posX;
		double posY = this.matchLocation.posY;
		
		double minDist = 0;
		// For a LocationTask the map turns to its view direction instead of the travel direction,
		// and minDist becomes the distance in metres to its next point.
		if (matchLocation instanceof LocationTask)
		{
			LocationTask locTask = (LocationTask)matchLocation;
			dirX = locTask.viewDirX;
			dirY = locTask.viewDirY;

			double nextX = locTask.nextX;
			double nextY = locTask.nextY;
			
			minDist = GeometryUtils.sphereDistanceDeg(this.matchLocation.posX, this.matchLocation.posY, nextX, nextY) * GeometryUtils.EARTH_RADIUS;
		}

		double scale;	// meters that fit in 1.0 units
		double slope = Double.MAX_VALUE;

		{ // emulate zoom curve
			// The table is read as pairs of speed in km/h and metric size, interpolated linearly
			// between the pair below and the first pair whose speed reaches the current speed.
			// Example: with pairs (0, 100) and (50, 300), 25 km/h gives 200. Above the last speed,
			// scale stays at t[1].
			double[] t = GuidanceModule.SPEED_SCALE_TABLE; 
			
			double kmh = (this.matchLocation.speed * 3.6); 
			
			scale = t[1];
			for (int tidx=2; tidx < t.length; tidx += 2)
			{
				if (t[tidx] >= kmh)
				{
					scale = (kmh - t[tidx-2])/(t[tidx] - t[tidx-2]);
					slope = (t[tidx+1] - t[tidx-1]) * scale + t[tidx-1];
					scale = slope;
					break;
				}
			}

			// Keeps the next point in view: the scale never drops below 1.3 times its distance.
			if (scale < 1.3*minDist)
				scale = 1.3*minDist;
			
			double oldScale = transform.getMetricSize();
			// Limits zoom change per frame by a factor of 1 + frameTime/5000; a 500 ms frame
			// allows 10% either way. Before any frame has been timed, the old scale is kept.
			if (this.lastFrameTime > 0)
			{
				double scaleFac = 1 + this.lastFrameTime/5000.0;
				if (scale < oldScale/scaleFac)
					scale = oldScale/scaleFac;
				else if (scale > oldScale*scaleFac)
					scale = oldScale*scaleFac;
			}
			else
				scale = oldScale;
			
		}
		
		transform.setPosition(matchLocation.posX, matchLocation.posY);
		transform.setRotation(dirX, dirY);
		transform.setMetricSize(scale);
		guidanceModule.mapComponent.getMapRenderable().setTransformation(transform);
	}
	
	@Override
	public void beforeMapUpdate()
	{
		if (this.matchLocation != null)
		{
			long curTime = System.currentTimeMillis();

			// Runs only once a matcher has set matchLocation.
			guidanceModule.updateGuidanceDistance(this.matchLocation);
			guidanceModule.locationOverlay.updateLocation(matchLocation);

			if (guidanceModule.listener != null)
				setupGuidanceData();
			
			setupMapPosition();

			// trigger reload if there are not reloads for 3 seconds and current tasks are idle
			if (curTime - lastReload >= 3000)
			{
				// Loading is requested only while the feature database worker is idle, and
				// lastReload advances only then, so a busy worker causes a retry on a later frame.
				if (guidanceModule.mapComponent.getFeatureDatabase().getWorkerThread().isIdle())
				{
					this.guidanceModule.mapComponent.requestLoading();
					lastReload = curTime;
				}
			}
		}
	}
	
	Location getLastLocation()
	{
		// Newest buffered fix, or null before any fix arrives.
		return lastLocationsNum == 0 ? null : lastLocations[lastLocationsNum-1];
	}
	
	@Override
	public void afterMapUpdate()
	{
		long curTime = System.currentTimeMillis();
		if (this.matchStartTime > 0)
		{
			// Time from the start of the last matching to the end of this repaint; matchers add it
			// to the current time to predict when the next frame will show.
			this.lastFrameTime = (curTime - matchStartTime);
		}
		
		if (this.guidanceModule.isGuidance())
		{
			delayedMatching();
		}
	}

	protected void matchGPSOnly()
	{
		this.matchStartTime = System.currentTimeMillis();

		this.matchLocation = getLastLocation();

		if (route != null && this.matchLocation != null)
		{ // check valid route matching
			double dist = -1;

			dist = GeometryUtils.getPolylineDistance(routePolyline, this.matchLocation.posX, this.matchLocation.posY, null);
			// Compares the raw fix's distance from the route, in polyline units, with 0.0002, and
			// starts a reroute only if none is already being calculated.
			if (dist > 0.0002)
			{
				if (!guidanceModule.isCalculatingRoute())
				{
					guidanceModule.reroute();
				}
			}
		}
		
		triggerRepaint();
	}
	
	protected void matchGPSRegression(boolean allowReroute)
	{
		this.matchStartTime = System.currentTimeMillis();

		this.matchLocation = getLastLocation();
		// Without a location producer nothing is matched and no repaint is requested;
		// matchLocation stays the newest raw fix.
		if (this.guidanceModule.locationProducer != null)
		{
			// do linear regression
			Location location;
			if (lastLocationsNum != 0)
			{
				location = new Location();
				// If every fix is older than 5 s the regression fails and the newest raw fix is
				// kept.
				if (linearRegression(lastLocations, 0, lastLocationsNum, location))
					this.matchLocation = location;
				if (allowReroute && route != null)
				{
					Location l = lastLocations[lastLocationsNum-1];
					GeometryUtils.getPolylineDistance(this.routePolyline, l.posX, l.posY, matchInfo);
					// Unlike matchGPSOnly, this check uses the distance in metres from the newest
					// raw fix to its projection on the route.
					double meterDist = GeometryUtils.sphereDistanceDeg(l.posX, l.posY, matchInfo.posX, matchInfo.posY)*GeometryUtils.EARTH_RADIUS;
					if (meterDist > GuidanceModule.REROUTE_DISTANCE)
					{
						if (!guidanceModule.isCalculatingRoute())
							guidanceModule.reroute();
					}
				}
			}
			
			triggerRepaint();
		}
	}

	/**
	 * Fills the task with the regression result, using the travel direction as view direction;
	 * returns false when no fix exists or all fixes are older than 5 s.
	 */
	protected boolean matchGPSRegression(LocationTask locationTask)
	{
		// do linear regression
		Location location;
		boolean matchResult;
		
		if (lastLocationsNum == 0)
			matchResult = false;
		else
		{
			location = new Location();
			if (linearRegression(lastLocations, 0, lastLocationsNum, location))
			{
				locationTask.posX = location.posX;
				locationTask.posY = location.posY;
				locationTask.dirX = location.dirX;
				locationTask.dirY = location.dirY;
				locationTask.viewDirX = location.dirX;
				locationTask.viewDirY = location.dirY;
				matchResult = true;
			}
			else
				matchResult = false;
		}

		return matchResult;
	}
	
	/** linear regression so &tilde;(xi) =~ yi - trying to minimize curve to point distance */
	protected double linearRegression(double[] xy, double x, DoubleHolder gradient)
	{
		// Least squares fit over (x, y) pairs evaluated at x. With no pair it returns 0, with one
		// pair that pair's y, and when all x are equal 0 without setting gradient. Example:
		// (-2,1), (-1,2), (0,3) give slope 1 and intercept 3, so x=0 returns 3.
		if (xy.length < 2)
			return 0;
		if (xy.length < 4)
			return xy[1];
		
		int n = xy.length/2;
		
		double sx, sy, sxx, sxy, b, a;
		sx = sy = sxx = sxy = 0;
		for (int i=0; i < xy.length; i += 2)
		{
			double curx = xy[i]; 
			double cury = xy[i+1];
			sx  += curx;
			sy  += cury;
			sxx += curx*curx;
			sxy += curx*cury;
		}

		b = sxx - sx*sx/n;
		if (b == 0)
			return 0;
		
		b = (sxy - sx*sy/n)/b;
		a = sy/n - b*sx/n;
		
		if (gradient != null)
			gradient.value = b;
		
		return b*x + a;
	}
	
	/** calculate regression from lastLocations, the target location result will be written into location */
	protected boolean linearRegression(Location[] lastLocations, int startIndex, int endIndex, Location location)
	{
		// remove any location older than 5 seconds
		while (startIndex < endIndex && ((matchStartTime + lastFrameTime) - lastLocations[startIndex].timeStamp) > 5000)
			startIndex++;

		// Fixes older than 5 s before the predicted display time are skipped from the front; the
		// window is ordered by time, so skipping stops at the first newer fix.
		if (startIndex >= endIndex)
			return false;
		
		DoubleHolder gradient = new DoubleHolder();
		
		double[] xy = new double[(endIndex-startIndex)*2];
		double dx, dy;
		long timeStamp;

		// x values are times in ms relative to the predicted display time, so evaluating at 0
		// extrapolates each coordinate to that moment and the gradient is its change per ms.
		timeStamp = matchStartTime + lastFrameTime;
		location.timeStamp = timeStamp;
		// calculate position over time
		for (int i = startIndex; i < endIndex; i++)
			xy[(i-startIndex)*2    ] = lastLocations[i].timeStamp - timeStamp; 
		for (int i = startIndex; i < endIndex; i++)
			xy[(i-startIndex)*2 + 1] = lastLocations[i].posX;
		location.posX = linearRegression(xy, 0, gradient);
		location.dirX = gradient.value;

		for (int i = startIndex; i < endIndex; i++)
			xy[(i-startIndex)*2 + 1] = lastLocations[i].posY;
		location.posY = linearRegression(xy, 0, gradient);
		location.dirY = gradient.value;

		dx = location.posX + 1000*location.dirX;
		dy = location.posY + 1000*location.dirY;
		// The distance covered in 1000 ms along the gradient gives metres per second, which
		// setupMapPosition turns into km/h by multiplying by 3.6.
		location.speed = GeometryUtils.sphereDistanceDeg(location.posX, location.posY, dx, dy) * GeometryUtils.EARTH_RADIUS;
		
		return true;
	}

	protected void matchRouteOnly()
	{
		// Without a route, plain regression with reroute checks is used.
		if (route == null)
			matchGPSRegression(true);
		else
		{
			this.matchStartTime = System.currentTimeMillis();
			
			this.matchLocation = getLastLocation();

			// do linear regression
			if (this.lastLocationsNum != 0)
			{
				double[] xy = new double[this.lastLocationsNum*2];
				PolylineMatchInfo matchInfo = new PolylineMatchInfo();
				double dist = 0;
				double l;
				int i;
				long timeStamp;

				// calculate route distance over time
				timeStamp = this.matchStartTime + this.lastFrameTime;
				// Regresses the distance along the route over time rather than x and y, so the
				// match always lies on the route.
				for (i = 0; i < lastLocationsNum; i++)
				{
					xy[i*2    ] = this.lastLocations[i].timeStamp - timeStamp; 
					dist = GeometryUtils.getPolylineDistance(this.routePolyline, this.lastLocations[i].posX, this.lastLocations[i].posY, matchInfo);

					xy[i*2 + 1] = matchInfo.fullMatchDistance;
				}
				 
			    // dist holds the distance of the newest fix only, since it is the last one in the
			    // loop.
			    if (dist > 0.0002 && !guidanceModule.isCalculatingRoute())
				{
					guidanceModule.reroute();
			
					triggerRepaint();
					
					return;
				}

				this.matchLocation = new Location();
				this.matchLocation.timeStamp = timeStamp;
				// Speed and altitude come from the newest fix, not from the regression.
				this.matchLocation.speed = this.lastLocations[this.lastLocationsNum-1].speed;
				this.matchLocation.altitude = this.lastLocations[this.lastLocationsNum-1].altitude;

				l = linearRegression(xy, 0, null);
				GeometryUtils.getPolylinePosition(this.routePolyline, l, matchInfo);
				this.matchLocation.posX = matchInfo.posX;
				this.matchLocation.posY = matchInfo.posY;

				DoublePoint p = new DoublePoint();
				// Direction points toward the route position 0.0003 further along; if both
				// positions coincide the direction is left unset.
				GeometryUtils.getPolylinePosition(this.routePolyline, matchInfo.fullMatchDistance + 0.0003, p, null);
				double dx = p.x - matchInfo.posX;
				double dy = p.y - matchInfo.posY;
				
				if (dx != 0 || dy != 0)
				{
					this.matchLocation.dirX = dx; 
					this.matchLocation.dirY = dy;
				}
			}
			
			triggerRepaint();
		}
	}

	/** request a map update while guidance is running */
	protected void triggerRepaint()
	{
		// Repaints are requested only while guidance is active and the module is running.
		if (guidanceModule.isGuidance() && guidanceModule.running)
			guidanceModule.mapComponent.requestMapUpdate(this);
	}

	
	protected void delayedMatching()
	{
		if (this.guidanceModule.isGuidance())
		{
			// Schedules a DelayedMatcher through the map component's asyncExec with a delay
			// argument of 100.
			this.guidanceModule.mapComponent.asyncExec(new DelayedMatcher(this.guidanceModule, this), 100);
		}
	}
	
	
	protected void matchMicroMap()
	{
		LocationTask locationTask = new LocationTask();
		MicroMapMatchListener listener = new MicroMapMatchListener(this.guidanceModule, this, locationTask);
		
		matchMicroMap(listener);
	}
	
	protected void matchMicroMap(MicroMapMatchListener listener)
	{
		this.matchStartTime = System.currentTimeMillis();
		// The task is stamped with the predicted display time, and the map component reports the
		// result to the listener asynchronously.
		listener.locationTask.timeStamp = this.matchStartTime + this.lastFrameTime;
		this.guidanceModule.mapComponent.getLocation(listener.locationTask, listener);
	}
	
}
