/*
 * Simulates movement along a computed route as a LocationProducer. Progress in route seconds grows
 * from wall-clock time since the first fix, scaled by speed. The crossing descriptions map that
 * progress to a point and direction on the route shape. insertLocation pushes each fix to the
 * listeners. RouteFixRunnable calls it about once per second once the first listener is added, and
 * getLastLocation returns the latest fix.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;

public class RouteSimulator implements LocationProducer {
	MapComponent mapComponent = null;
	Location location = null;
	int locationNum = 0;
	
	protected RouteFeature route = null;
	protected DoublePointBuffer routeGeometry = null;
	protected double routeLength = 0;
	protected double routeTimeSec = 0;
	protected long routeTime = 0;			// in [ms]
	protected long startTime = -1;			// in [ms]
	protected long curTime = 0;
	/**
	 * Playback rate: simulated route seconds per wall-clock second.
	 */
	protected double speed = 1;
	double progress=0;
	protected DoublePoint cur_pos = new DoublePoint();
	protected DoublePoint cur_grad = new DoublePoint();
	
	protected LocationListenerList listener = null;
	long insertTime = 0;
	
	public RouteSimulator(MapComponent mapComponent, RouteFeature route){
		this.mapComponent = mapComponent;
		this.route = route;
		// The last crossing item carries the route's total distance and time, so the route needs
		// at least one crossing item.
		CrossingDescriptionItem last_cross = route.crossingDescription.getItem( route.crossingDescription.getNumOfItems()-1 );
		routeLength = last_cross.absoluteDistance;
		routeTimeSec = last_cross.absoluteTime;
		routeTime = (long)(last_cross.absoluteTime * 1000.0d);
		routeGeometry = (DoublePointBuffer) route.shape;
		
		location = new Location();
	}
	
	public boolean isLocationAvailable(int flags){
		return false;
	}

	public boolean isSensorAvailable(int sensorType){
		return false;
	}
	
	public void addLocationListener(LocationListener listener, int flags){
		boolean loopRunning = this.listener!=null;
		this.listener = LocationListenerList.add(this.listener, listener, flags);
		
		if(listener!=null && !loopRunning){
            // Starts the self-rescheduling RouteFixRunnable loop when the first listener is added.
            // The loop runs while a listener list exists.
            mapComponent.asyncExec(new RouteFixRunnable(this));
		}
	}
	
	public void removeLocationListener(LocationListener listener){
		this.listener = LocationListenerList.remove(this.listener, listener);
	}

	protected void computePosAndAngle(){
		int i;
		double fac, seg_len, cur_len;

		// Finds the first crossing whose absolute time reaches progress; the current fix lies in
		// the span that ends there.
		for(i=0; i<this.route.crossingDescription.getNumOfItems(); i++){
			CrossingDescriptionItem
			cur = this.route.crossingDescription.getItem(i);
			if(cur.absoluteTime>=progress)
				break;
		}

		// At progress 0 the first item already matches, so the span is forced to items 0 and 1;
		// this needs at least two crossing items.
		if(i==0) i = 1;

		CrossingDescriptionItem
		pre = this.route.crossingDescription.getItem(i-1),
		cur = this.route.crossingDescription.getItem(i);

		// Fraction of the span already travelled; for example, crossings at 10 s and 30 s with
		// progress 15 s give 0.25.
		fac = (progress-pre.absoluteTime)/(cur.absoluteTime-pre.absoluteTime);

		// Speed is taken as constant within a span, so the time fraction becomes a length along
		// the span's polyline.
		seg_len = GeometryUtils.getPolylineLength(this.routeGeometry, pre.pointIndex, cur.pointIndex+1);
		cur_len = fac*seg_len;

		GeometryUtils.getPolylinePosition(this.routeGeometry, pre.pointIndex, this.routeGeometry.size, cur_len , this.cur_pos, this.cur_grad);
	}

	public void insertLocation(){
		this.insertTime = System.currentTimeMillis();

		if(this.startTime<0) this.startTime = this.insertTime;
		
		// Example: 4000 ms after the start at speed 1 gives progress 4.0 s; once past
		// routeTimeSec, the fix stays at the route end.
		this.progress = (this.insertTime-this.startTime)*this.speed/1000.0;
		if(this.progress>this.routeTimeSec) this.progress = this.routeTimeSec;

		this.computePosAndAngle();

		this.location.posX = cur_pos.x;
		this.location.posY = cur_pos.y;
		this.location.dirX = cur_grad.x;
		this.location.dirY = cur_grad.y;
		this.location.timeStamp = insertTime;
		this.location.accuracy = 1.0;

		if(this.listener!=null)
			this.listener.onLocationChanged(this.location);
	}

	public boolean getLastLocation(int flags, Location location){
		// only coordinate requests (flag bit 1) are served
		if((flags&LocationProducer.FLAG_LOCATION_FINE)==0)
			return false;
		location.copyFrom(this.location);
		return true;
	}
	
	public void dispose(){
		// Clearing the list makes RouteFixRunnable stop rescheduling on its next run.
		this.listener = null;
	}
}
