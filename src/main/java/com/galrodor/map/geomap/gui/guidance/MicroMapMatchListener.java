/*
 * Handles each finished location match during guidance. The first successful match whose time
 * stamp is not in the future starts micro-map matching once. A failure falls back to GPS
 * regression. A success is stored and checked against the route: it reroutes when no route exists
 * or when the fix lies too far from the route shape, then repaints.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PolylineMatchInfo;

class MicroMapMatchListener implements LocationTaskListener{
	PolylineMatchInfo matchInfo = new PolylineMatchInfo();
	/**
	 * Cleared after the first successful match, so matchMicroMap is requested only once per
	 * listener.
	 */
	boolean first = true;
	GuidanceModule guidanceModule;
	GuidanceAnimationTask animationTask;
	LocationTask locationTask;

	public MicroMapMatchListener(GuidanceModule guidanceModule, GuidanceAnimationTask animationTask, LocationTask locationTask){
		this.guidanceModule = guidanceModule;
		this.animationTask = animationTask;
		this.locationTask = locationTask;
	}
	
	public void finished(boolean success){

		if(!this.guidanceModule.isGuidance())
			return;
		
		long curTime = System.currentTimeMillis();
		if(success && first && curTime>=locationTask.timeStamp){
			first = false;
			this.animationTask.matchMicroMap(this);
		}

		if(!success){
			this.animationTask.matchGPSRegression(false);
		}else{

			this.animationTask.matchLocation = locationTask;

			// check plausability
			if(success && !this.guidanceModule.isCruiseMode() &&
					!this.guidanceModule.isCalculatingRoute())
			{
				if(this.guidanceModule.route == null){
					// Without a route, rerouting is throttled to one attempt per 60000 ms after
					// the last reroute.
					if(this.guidanceModule.lastRerouteTime + 60000L < System.currentTimeMillis())
						this.guidanceModule.reroute();
				}
				else if(locationTask.roadDistance==0.0){
					GeometryUtils.getPolylineDistance((DoublePointBuffer) this.guidanceModule.route.shape, locationTask.posX, locationTask.posY, matchInfo);
					// Great-circle distance between the fix and its nearest point on the route
					// shape, in the units of EARTH_RADIUS.
					double dist = GeometryUtils.EARTH_RADIUS * GeometryUtils.sphereDistanceDeg(locationTask.posX, locationTask.posY, matchInfo.posX, matchInfo.posY);
					if(dist>GuidanceModule.REROUTE_DISTANCE){
						Debug.output("REROUTE (distance too high: " + dist + ")");
						this.guidanceModule.reroute();
					}
				}
			}
			this.animationTask.triggerRepaint();
		}
	}

}
