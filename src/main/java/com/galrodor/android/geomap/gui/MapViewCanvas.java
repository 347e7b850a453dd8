/*
 * Shows the map on an Android Canvas and turns touch and key input into map input. setMapComponent
 * links view and component both ways, and later calls such as onSizeChanged and onTouchEvent need
 * that link to exist. A repaint request posts an invalidation, and onDraw lends the canvas to the
 * render engine only while mapComponent.paint() runs. Touch input goes through a generator chosen
 * at construction and becomes MouseEvents in density-independent units, while keys become
 * MapNavigator commands.
 */
package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.render.RenderEngineCanvas2D;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * Canvas based map view.
 *
 */
public class MapViewCanvas 
	extends View 
	implements MapViewInterface {

	/**
	 * Turns a MotionEvent into a MouseEvent, or returns null when the action is not handled so the
	 * caller can fall back to the default View handling.
	 */
	interface MouseEventGenerator {
		public MouseEvent getEvent(MotionEvent event);
	}
	
	class MouseEventGenerator16 		
		implements MouseEventGenerator 
	{
		@Override
		public MouseEvent getEvent(MotionEvent event) {
			// The raw action is compared unmasked, so multi-pointer actions carrying a pointer
			// index never match here and yield null.
			int action = event.getAction();
			
			if (action == MotionEvent.ACTION_DOWN) {
				// Coordinates are divided by density, e.g. a touch at x=300 with density 2 becomes
				// 150.
				return new MouseEvent(MouseEvent.TYPE_PRESS, MouseEvent.BUTTON_LEFT, event.getX() / density, event.getY() / density, 0);
			}
			if (action == MotionEvent.ACTION_UP) {
				return new MouseEvent(MouseEvent.TYPE_RELEASE, MouseEvent.BUTTON_LEFT, event.getX() / density, event.getY() / density, 0);
			}
			if (action == MotionEvent.ACTION_MOVE) {
				return new MouseEvent(event.getX() / density, event.getY() / density);
			}
			return null;
		}
	}
	
	class MouseEventGenerator20
		implements MouseEventGenerator 
	{
		@Override
		public MouseEvent getEvent(MotionEvent event) {
			// Masking strips the pointer index bits, so second-finger down/up events reach the
			// ACTION_POINTER_DOWN/UP checks.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				// Reads pointers 0 and 1 only; a third finger changes nothing in the event passed
				// on.
				return new MouseEvent(MouseEvent.TYPE_PRESS, 
						  MouseEvent.BUTTON_MULTI, 
						  event.getX(0) / density, 
						  event.getY(0) / density,
						  event.getX(1) / density, 
						  event.getY(1) / density,
						  0);
			}
			if (action == MotionEvent.ACTION_POINTER_UP) {
				return new MouseEvent(MouseEvent.TYPE_RELEASE, 
						  MouseEvent.BUTTON_MULTI, 
						  event.getX(0) / density, 
						  event.getY(0) / density,
						  event.getX(1) / density, 
						  event.getY(1) / density,
						  0);
			}
			if (action == MotionEvent.ACTION_DOWN) {
				return new MouseEvent(MouseEvent.TYPE_PRESS, MouseEvent.BUTTON_LEFT, event.getX() / density, event.getY() / density, 0);
			}
			if (action == MotionEvent.ACTION_UP) {
				return new MouseEvent(MouseEvent.TYPE_RELEASE, MouseEvent.BUTTON_LEFT, event.getX() / density, event.getY() / density, 0);
			}
			if (action == MotionEvent.ACTION_MOVE) {
				// A single finger gives a one-point move; with two or more fingers the first two
				// positions are sent, as for pinch gestures.
				if (event.getPointerCount() == 1) {
					return new MouseEvent(event.getX() / density, event.getY() / density);
				}
				return new MouseEvent(event.getX(0) / density, event.getY(0) / density, event.getX(1) / density, event.getY(1) / density);
			}
			return null;
		}
	}
	
	private MouseEventGenerator mouseEventGenerator;
	
	/**
	 * The map component of this view
	 */
	protected MapComponentAndroid mapComponent = null;
	
	protected boolean navigationKeys = true;
	
	protected boolean touchEvents = true;
	
	/**
	 * The renderEngine
	 */
	protected RenderEngineCanvas2D renderEngine;
	
	/**
	 * Stays 1 until getDensity first runs, which onDraw calls on every paint, so touches before
	 * the first draw are not scaled.
	 */
	protected double density = 1;

	protected boolean densityChecked = false;

	private void init() {
		renderEngine = new RenderEngineCanvas2D();
		setFocusable (true);
		
	    // Version 5 or later gets the multi-touch generator; older versions get single-touch
	    // handling only.
	    if (AndroidUtils.getVersion() >= 5) {
	    	mouseEventGenerator = new MouseEventGenerator20();
	    } else {
	    	mouseEventGenerator = new MouseEventGenerator16();
	    }
	}

	public MapViewCanvas(Context context) {
		super(context);
		init();
	}
	
	public MapViewCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	/**
	 * Set map component that provides rendering for this map view.
	 * @param mapComponent  the map component
	 */
	@Override
	public void setMapComponent(MapComponentAndroid mapComponent) {
		// The old component is told to drop this view before the new one is bound, so it no longer
		// holds this view; passing null just detaches.
		if (this.mapComponent != null) {
			this.mapComponent.setMapView (null);
		}
		
		this.mapComponent = mapComponent;
		if (this.mapComponent != null) {
			mapComponent.setMapView (this);
		}
	}
	
	/**
	 * Returns the renderEngine
	 * @return the renderEngine of this view
	 */
	@Override
	public RenderEngine getRenderEngine() {
		return renderEngine;
	}


	/**
	 * Returns the map component of this view
	 * @return the map component of this view
	 */
	@Override
	public MapComponentAndroid getMapComponent() {
		return mapComponent;
	}
	

	//
	// CONTROL
	//
	
	/**
	 * Enable/ disable navigation with keys.
	 * @param value  true to enable navigation with keys, false to disable
	 */
	@Override
	public void enableNavigationKeys(boolean value) {
		navigationKeys = value;
	}

	/**
	 * Returns 'true' if navigation keys are enabled
	 * @return  true if navigation keys are enabled
	 */
	public boolean isNavigationKeysEnabled() {
		return navigationKeys;
	}
	
    // maps keys to map navigator commands
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning false lets the key reach other handlers; the same happens for any key not
    	// listed below.
    	if (! navigationKeys) return false;
    	
    	switch (keyCode) {
    	// Digits 4/6/2/8 act like a numeric keypad and share each case with the matching D-pad
    	// direction.
    	case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_DPAD_LEFT:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_MOVE_LEFT);
        	return true;
    	case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_DPAD_RIGHT:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_MOVE_RIGHT);
        	return true;
    	case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_DPAD_UP:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_MOVE_UP);
        	return true;
    	case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_DPAD_DOWN:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_MOVE_DOWN);
        	return true;
    	case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_BUTTON_Z: case KeyEvent.KEYCODE_CTRL_RIGHT: case KeyEvent.KEYCODE_H:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_ZOOM_OUT);
        	return true;
    	case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_META_LEFT: case KeyEvent.KEYCODE_BUTTON_R2: case KeyEvent.KEYCODE_J:
    		mapComponent.getMapNavigator().navigateCommand (MapNavigator.NAV_ZOOM_IN);
        	return true;
    	}
    	return false;
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
    	return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	invalidate();
    	// Needs mapComponent to be set before the view is first laid out, since the component is
    	// used without a null check.
    	mapComponent.requestLoading();
    }

    /**
     * Removes display density from point.
     */
    @Override
    public void removeDensity(DoublePoint p) {
    	p.x /= density;
    	p.y /= density;
    }
    
    /**
     * Adds display density to point.
     */
    @Override
    public void addDensity(DoublePoint p) {
    	p.x *= density;
    	p.y *= density;
    }
    
    @Override
    public void enableTouchEvents (boolean value) {
    	touchEvents = value;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// With touch events disabled, or when the generator returns null, the event goes to the
		// default View handling and is not counted as used by the map.
		if (!touchEvents) {
			return super.onTouchEvent(evt);
		}
		
		MouseEvent mouseEvent = mouseEventGenerator.getEvent(evt);
		if (mouseEvent != null) {
			mapComponent.fireMouseEvent(mouseEvent);
			return true;
		} else {
			return super.onTouchEvent(evt);
		}
	}
	
	
    /**
     * Issue a paint request. Request is executed asynchronously, an actual
     * repaint might not be issued immediately.
     */
	@Override
    public void requestRepaint() {
    	// send invalidation event to allow re-paint from non-UI thread
    	postInvalidate();
    }
    
    /**
     * Get display density
     * @return display density
     */
    @Override
    public double getDensity() {
    	// Density is computed once and cached; the flag is set first, so on older versions the
    	// default of 1 is kept for good.
    	if (!densityChecked) {
    		densityChecked = true;
	    	// device density is API >= 4 feature
	    	if (AndroidUtils.getVersion() >= 4) {
	    		density = CheckDensity.checkDensity((Activity) getContext());
	    		Debug.output("  density: " + density);
	    	}
    	}
    	return density;
    }
    
    /**
     * Repaints the map component, provides a canvas and calls {@link MapComponentAndroid#paint()}. 
     */
    @Override
    protected void onDraw (Canvas canvas) {
	    int w = getWidth();
	    int h = getHeight();
	    
	    // Skips painting before layout, when width or height is still 0, so the engine never gets
	    // an empty canvas.
	    if ((w > 0) && (h > 0)) {
	    	renderEngine.setCanvas(canvas, w, h, getDensity());
	    	mapComponent.paint();
	    	// Resets the engine to no canvas, because the Canvas is only valid during this onDraw
	    	// call.
	    	renderEngine.setCanvas (null, 0, 0, 1);
	    }
    }

	@Override
    public void pause() {
	}

	@Override
    public void resume() {
	}
}
