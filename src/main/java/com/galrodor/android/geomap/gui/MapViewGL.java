/*
 * Shows a map on an Android surface and draws it with OpenGL ES through EGL. resume() sets up the
 * EGL display, config and context. updateGL(), reached from surfaceChanged() or from resume(),
 * creates the window surface, makes it current and gives the GL handle and surface size to the
 * RenderEngineGL. surfaceDestroyed() and pause() tear the surface down, and pause() also releases
 * the context and display. Key and touch input become navigator commands and mouse events on the
 * attached MapComponentAndroid, and requestRepaint() queues a paint that draws and swaps buffers
 * only while a GL handle exists.
 */
package com.galrodor.android.geomap.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.render.RenderEngineGL;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.render.RenderEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MapViewGL extends SurfaceView implements MapViewInterface, SurfaceHolder.Callback {
	protected MapComponentAndroid mapComponent = null;
	protected boolean navigationKeys = true;
	/**
	 * Scale between device pixels and map coordinates: touch positions are divided by it, and
	 * addDensity multiplies by it.
	 */
	protected double density = 1;
	protected boolean densityChecked = false;
	
	/**
	 * Created with the view; updateGL gives it the GL handle and size, and pause clears its map
	 * renderable.
	 */
	protected RenderEngineGL renderEngine = new RenderEngineGL();
	
	public MapViewGL(Context context) {
		super(context);
		init();
	}

	public MapViewGL(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * The view registers itself as its own surface callback, so surface changes and destruction
	 * drive creation and teardown of the EGL surface.
	 */
	protected void init() {
        setFocusable(true);
        
        // install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}
	
	public RenderEngine getRenderEngine() {
		return renderEngine;
	}
	
	/**
	 * The surface is destroyed first, while the context and display it needs still exist; then the
	 * context, then the display. Setting egl to null is what makes the next resume() rebuild
	 * everything.
	 */
	public void pause() {
		destroyGL();
		if(eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}
		if(eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
		egl = null;
		
		renderEngine.setMapRenderable(null);
	}
	public void resume() {
		// EGL setup runs only when nothing is set up, so repeated calls do not redo it.
		if(egl == null) {
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(eglDisplay, new int[2]);
	    	
	    	int[] config_attrib = {
	                EGL10.EGL_RED_SIZE, 4,
	                EGL10.EGL_GREEN_SIZE, 4,
	                EGL10.EGL_BLUE_SIZE, 4,
	                EGL10.EGL_ALPHA_SIZE, 0,
	                EGL10.EGL_DEPTH_SIZE, 16,
	                EGL10.EGL_STENCIL_SIZE, 0,
	                EGL10.EGL_NONE
	        };
	    	// This first call passes no array and only stores the number of matching configs in
	    	// retInt[0]; the second call fills an array of that size.
	    	egl.eglChooseConfig(eglDisplay, config_attrib, null, 0, retInt);
	    	EGLConfig[] configs = new EGLConfig[retInt[0]];
	    	egl.eglChooseConfig(eglDisplay, config_attrib, configs, retInt[0], retInt);
  
	    	// Selection of the "best" configuration
	    	int bestscore = Integer.MAX_VALUE;
	    	for (EGLConfig config : configs) {
	    		int d = findConfigAttrib(egl, eglDisplay, config, EGL10.EGL_DEPTH_SIZE, 0);
	    		if (d >= 16) {
	    				//Read the RGBA sizes
	    				int r = findConfigAttrib(egl, eglDisplay, config, EGL10.EGL_RED_SIZE, 0);
	    				int g = findConfigAttrib(egl, eglDisplay, config, EGL10.EGL_GREEN_SIZE, 0);
	    				int b = findConfigAttrib(egl, eglDisplay, config, EGL10.EGL_BLUE_SIZE, 0);
	    				int a = findConfigAttrib(egl, eglDisplay, config, EGL10.EGL_ALPHA_SIZE, 0);
	    				int score = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5) + a;
	    				if (score < bestscore) {
	    					bestscore = score; eglConfig = config;
	    				}
	    		}
	    	}
	    	
	    	eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
	    	if(eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
	    		throw new RuntimeException("createContext failed");
	    	}
		}
		// The surface may have outlived pause(), so no surfaceChanged will follow to rebuild it.
		if(eglSurface == null && getHolder().getSurface().isValid())
			updateGL(getHolder());
	}
	/**
	 * egl being null means EGL is not set up; gl is non-null only while a window surface is
	 * current, and paint() checks it.
	 */
	EGL10 egl;
	GL10 gl;
	EGLDisplay eglDisplay;
	EGLConfig eglConfig;
	EGLSurface eglSurface;
	EGLContext eglContext;
	/**
	 * Scratch buffer shared by eglChooseConfig and findConfigAttrib; each call overwrites it.
	 */
	int[] retInt = new int[1];
	/**
	 * Returns the attribute's value, or defaultValue when the query reports failure.
	 */
	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		if(egl.eglGetConfigAttrib(display, config, attribute, retInt))
			return retInt[0];
		return defaultValue;
	}
	
	/**
	 * The old component's link to this view is cleared before the new one is linked, so only the
	 * current component refers to this view; passing null just detaches.
	 */
	public void setMapComponent(MapComponentAndroid mapComponent) {
		if(this.mapComponent != null)
			this.mapComponent.setMapView(null);
		this.mapComponent = mapComponent;
		if(this.mapComponent != null)
			mapComponent.setMapView(this);
	}

	public MapComponentAndroid getMapComponent() {
		return mapComponent;
	}
	public void enableNavigationKeys(boolean value) {
		navigationKeys = value;
	}
	public boolean isNavigationKeysEnabled() {
		return navigationKeys;
	}
	public void enableTouchEvents(boolean value) {
	}

	/**
	 * The numeric keypad and the D-pad both pan: 4/6/2/8 move left, right, up and down; 1 and its
	 * alternate keys zoom out, 3 and its alternates zoom in. It returns true only for these keys,
	 * so other keys go on to other handlers. A map component must be set while navigation keys are
	 * on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret = false;
		if(navigationKeys) {
			if(keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// left
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_MOVE_LEFT);
				ret = true;
			} else if(keyCode == KeyEvent.KEYCODE_6 || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// right
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_MOVE_RIGHT);
				ret = true;
			} else if(keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				// up
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_MOVE_UP);
				ret = true;
			} else if(keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// down
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_MOVE_DOWN);
				ret = true;
			} else if(keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_BUTTON_Z || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT || keyCode == KeyEvent.KEYCODE_H) {
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_ZOOM_OUT);
				ret = true;
			} else if(keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_META_LEFT || keyCode == KeyEvent.KEYCODE_BUTTON_R2 || keyCode == KeyEvent.KEYCODE_J) {
				mapComponent.getMapNavigator().navigateCommand(MapNavigator.NAV_ZOOM_IN);
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
	
	/**
	 * A resize redraws and asks the component to load data for the new size; a map component must
	 * already be set.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidate();
		mapComponent.requestLoading();
	}
	
	/**
	 * Works in place. With density 1.5, x=300 becomes 200; addDensity reverses this.
	 */
	@Override
	public void removeDensity(DoublePoint p) {
		p.x /= density;
		p.y /= density;
	}

	@Override
	public void addDensity(DoublePoint p) {
		p.x *= density;
		p.y *= density;
	}
	
	/**
	 * Down and up become left-button press and release, and move becomes a move event, all at
	 * coordinates divided by density. Any other action value goes to the default SurfaceView
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		int type = ev.getAction();
		if(type == MotionEvent.ACTION_DOWN) {
			// Touch down
			mapComponent.fireMouseEvent(new MouseEvent(MouseEvent.TYPE_PRESS, MouseEvent.BUTTON_LEFT, ev.getX() / density, ev.getY() / density, 0));
			ret = true;
		} else if(type == MotionEvent.ACTION_UP) {
			// Touch up
			mapComponent.fireMouseEvent(new MouseEvent(MouseEvent.TYPE_RELEASE, MouseEvent.BUTTON_LEFT, ev.getX() / density, ev.getY() / density, 0));
			ret = true;
		} else if(type == MotionEvent.ACTION_MOVE) {
			// Touch move
			mapComponent.fireMouseEvent(new MouseEvent(ev.getX() / density, ev.getY() / density));
			ret = true;
		} else
			ret = super.onTouchEvent(ev);
		return ret;
	}
	
	/**
	 * The component draws through the render engine into the current surface, and then the buffer
	 * swap shows that frame.
	 */
	protected void paint() {
		if(gl != null) {
			mapComponent.paint();
			egl.eglSwapBuffers(eglDisplay, eglSurface);
		}
	}
	
	/**
	 * Painting runs later from the view's message queue instead of in the caller; if the surface
	 * is gone by then, paint() does nothing.
	 */
	public void requestRepaint() {
		post(new Runnable() {
            public void run() {
                paint();
            }
		});
	}

	@Override
	public double getDensity() {
		return density;
	}
	
	/**
	 * Nothing happens here; the surface is built in surfaceChanged, which supplies the size.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	updateGL(holder);
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
    	destroyGL();
    }
    
    /**
     * The context is unbound before the surface is destroyed so the surface is not destroyed while
     * current. Clearing gl stops paint(). When there is no surface, the method does nothing, so
     * repeated calls only act once.
     */
    protected void destroyGL() {
	    	if(eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
	    		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	    		egl.eglDestroySurface(eglDisplay, eglSurface);
	    		eglSurface = null;
	    		gl = null;
	    	}
    }
    /**
     * Each size or format change rebuilds the surface from scratch.
     */
    protected void updateGL(SurfaceHolder holder) {
    		destroyGL();
    		
    		// If EGL was torn down, resume() rebuilds it and, when the holder's surface is valid,
    		// already calls updateGL itself. That inner call finds egl set and does not recurse.
    		// The check below then returns instead of creating a second surface.
    		if(egl == null)
    			resume();
    		if(eglSurface != null)
    			return;
    		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
    		if(eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
    			throw new RuntimeException("could not create egl surface");
    		if(!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
    			throw new RuntimeException("could not create egl surface");
    		
    		gl = (GL10) eglContext.getGL();
    		
    		// The frame's right and bottom edges serve as the width and height passed to the
    		// engine.
    		Rect rect = holder.getSurfaceFrame();
    		renderEngine.setGL(gl, rect.right, rect.bottom);
    	}
}
