package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * 
 * Handling of basic GPS and Orientation Tracking functionality.
 * 
 * If tracing of GPS position or Orientation is enables the View is updated automatically.
 * 
 *
 */
public class SimpleTracking implements LocationListener {

	protected static final int COMPASS_DELAY = 2000;		// update every 2000 ms max.
	protected static final float COMPASS_OFFSET = 10;		//Differiere Kompasswert um 10 Grad
	protected static final double LOCATION_OFFSET = 0.5;	// offset of 0.5 to maximum of view to which location reposition is applied

	MapComponent mapComponent = null;
	GuidanceModule guidanceModule = null;
	/** true if the tracking listener is to be activated (e.g. after start or before stop) **/
	boolean started = false;
	/** if not running - tracing is disabled but overlays still show positions if available **/
	boolean running = false;
	/** if true the view repositions to the current GPS position **/
	boolean tracePosition = true;
	/** if true the view rotate to the current orientation **/
	boolean traceOrientation = true;
	/** just for temporary use in onLocationChanged() **/
	DoublePoint p = new DoublePoint();
	/** time stamp of last sensor update to control delay **/
	protected long lastSensorUpdate = 0;
	
	/** last known position - ( Double.MAX_VALUE is position is not available ) **/
	double lastPosX = Double.MAX_VALUE;
	double lastPosY = Double.MAX_VALUE;
	
	/**
	 * Constructor
	 * with defaults tracePosition=true and traceOrientation.
	 */ 
	public SimpleTracking(GuidanceModule guidanceModule){
		this.guidanceModule = guidanceModule;
		this.mapComponent = guidanceModule.mapComponent;
	}
	
	/**
	 * Start tracing using the default settings.
	 * Last stored trace settings are restored.
	 */
	public void start(){
		this.start( this.tracePosition, this.traceOrientation );
	}
	
	/**
	 * Start tracing.
	 * 
	 * If the arguments differ compared to the last settings tracing is restarted
	 * using the new parameters. 
	 * 
	 * @param tracePosition 	true if the view repositions to the current GPS position
	 * @param traceOrientation 	true if the view rotate to the current orientation
	 */
	public void start( boolean tracePosition , boolean traceOrientation){
		// don't restart tracing if the current settings are the same as the new settings
		if(!this.started || (this.tracePosition!=tracePosition || this.traceOrientation!=traceOrientation)){
			this.tracePosition = tracePosition;
			this.traceOrientation = traceOrientation;
			this.started = true;
			// The overlay and accuracy display are enabled even when not running. The listener is
			// registered only once running is also true.
			this.guidanceModule.enableLocationOverlay(true);
			this.guidanceModule.showAccuracy(true);
			this.updateListener();
		}
	}
	
	/**
	 * Registers only when both started and running are true, otherwise unregisters. It is called
	 * after every change of either flag.
	 */
	protected void updateListener(){
		if( this.started && this.running ){
			// coordinates and direction; orientation (bit 4) when traced
			int flags = LocationProducer.FLAG_LOCATION_FINE | LocationProducer.FLAG_LOCATION_ROUGH;
			if( this.traceOrientation ) flags |= LocationProducer.FLAG_SENSOR;
			Location lastLocation = new Location();
			// Applies the last known fix right away so the overlay and view do not wait for the
			// next callback.
			if( this.guidanceModule.locationProducer.getLastLocation(flags, lastLocation) ){
				// call init functionality - this also center the view if position tracking is to be done
				this.onLocationChanged( lastLocation );
				// onLocationChanged recentres only near the view border, so centring on start is
				// forced here.
				if( this.tracePosition ){
					MapNavigator navigator = this.mapComponent.getMapNavigator();
					DrawPointTransformation transform = navigator.getTransformation();
					transform.setPosition(lastLocation.posX, lastLocation.posY);
					navigator.setTransformation(transform);
				}
			}
			// register ourself as listener if started and running 
			this.guidanceModule.locationProducer.addLocationListener(this, flags);
		}else{
			// unregister as listener if not started or not running
			this.guidanceModule.locationProducer.removeLocationListener(this);
		}
	}
	
	/**
	 * Enable/disable tracking functionality.
	 * 
	 * If tracking is off the position marker is still shown if available.
	 * 
	 * @param value 	true if tracking is turned on, false otherwise
	 */
	public void setRunning( boolean value ){
		// Setting the current value again does nothing.
		if( this.running != value ){
			this.running = value;
			this.updateListener();			
		}
	}
	
	/**
	 * Stop tracing.
	 */
	public void stop(){
		if(this.started){
			this.guidanceModule.enableLocationOverlay(false);
			this.started = false;
			this.updateListener();
		}
	}
	
	/**
	 * Received Location callback 
	 */
	public void onLocationChanged(Location location) {
		if( this.running ){
			this.guidanceModule.locationOverlay.updateLocation(location);
			this.guidanceModule.locationOverlay.addGPSLocation(location);
			
		    // store last position to update the orientation callback accordingly
			this.lastPosX = location.posX;
			this.lastPosY = location.posY;
			
			if( this.tracePosition ){
				MapNavigator navigator = this.mapComponent.getMapNavigator();
				DrawPointTransformation transform = navigator.getTransformation();
				
				// check if the position in the view differs more than 1/2 from the border.
				// then go back to the view with the GPS position at the center .
				this.p.x = location.posX;
				this.p.y = location.posY;
				double rel_dx = Double.MAX_VALUE;		// value != 0 ensures that the repositioning is done if no target bbox is available
				double rel_dy = Double.MAX_VALUE;		// ( Paranoia - should never happen since we have a valid target bounding box! )
				if( transform.isValid() && transform.transform(this.p) ){
					BoundingBox bb = transform.getTargetBoundingBox();
					double dx_half = bb.dx / 2.0;
					double dy_half = bb.dy / 2.0;
					// Offset from the view centre in half-widths: 0 at the centre, ±1 at the edge.
					// With bb.x 0, dx 200 and p.x 150 it is 0.5, which reaches LOCATION_OFFSET and
					// recentres.
					rel_dx = ( this.p.x - ( bb.x + dx_half) ) / dx_half;
					rel_dy = ( this.p.y - ( bb.y + dy_half) ) / dy_half;
				}
				if( Math.abs(rel_dx) >= SimpleTracking.LOCATION_OFFSET ||
						Math.abs(rel_dy) >= SimpleTracking.LOCATION_OFFSET){
					transform.setPosition(location.posX, location.posY);
					navigator.setTransformation(transform);
				}
			}
		}

	}

	/**
	 * Received Sensor callback
	 * used for the orientation of the view.
	 */
	public void onSensorChanged(SensorData sensorData) {
		if( this.running && sensorData.type == SensorData.TYPE_ORIENTATION ){
				
			// Delay the updates of the compass on the map if we turned fast the last want.
			long cur_time = System.currentTimeMillis();
			// lastSensorUpdate is set before the rotation check. A reading below the threshold
			// still starts a new 2000 ms wait.
			if( cur_time - this.lastSensorUpdate >= COMPASS_DELAY ){
					this.lastSensorUpdate = cur_time;
					
					// sensorData.values[0]: Richtung Nord 0 Grad
					// sensorData.values[1]: Schräglage
					// sensorData.values[2]: Kippe vorne/hinten
	
					// Rechts is positiv
					double compass_rot = 360F - sensorData.values[0];
	
					// Get current map rotation in degree
					MapNavigator navigator = this.mapComponent.getMapNavigator();
					DrawPointTransformation transform = navigator.getTransformation();
					double cur_map_rot = GeometryUtils.radToDeg(transform.getRotation());
	
					// Differences under COMPASS_OFFSET, 10 degrees, leave the map rotation
					// unchanged.
					if (Math.abs(GeometryUtils.degDistance(cur_map_rot, compass_rot)) >= COMPASS_OFFSET) {
						transform.setRotation(GeometryUtils.normalizeRad(GeometryUtils.degToRad(compass_rot)));
						// correct the last map position if we have a recent GPS position (prevent drifting because of rotation)
						if( this.lastPosX != Double.MAX_VALUE )
							transform.setPosition(this.lastPosX, this.lastPosY);
						// Animation is off only for this update, so the rotation is applied at
						// once. It is enabled again afterwards.
						navigator.enableAnimation(false);
						navigator.setTransformation(transform);
						navigator.enableAnimation(true);
					}
			}
		}

	}

}
