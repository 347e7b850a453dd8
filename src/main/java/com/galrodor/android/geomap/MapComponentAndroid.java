/*
 * Adapts the platform-neutral MapComponent to an Android View: the view supplies the render engine
 * and screen density, and repaint requests are forwarded to it. requestMapUpdate marks the
 * buffered map for redraw, while requestOverlayUpdate only repaints, so the buffered map is
 * reused. Listeners passed to either are chained, notified around the next paint, then dropped.
 * asyncExec posts work to the thread whose Looper backed the Handler created with the component.
 * findAddress converts the engine's postal address into an android.location.Address.
 */
package com.galrodor.android.geomap;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Address;
import android.os.Handler;
import android.view.View;

import com.galrodor.android.geomap.gui.MapViewInterface;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.gui.MapUpdateListenerChain;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Locale;

public class MapComponentAndroid extends MapComponent
{
	static final String LOGTAG = MapComponentAndroid.class.getSimpleName();
	
	protected RenderColor backgroundColor = RenderColor.WHITE;
	protected DoublePoint p = new DoublePoint();
	/**
	 * Set by requestMapUpdate and cleared by the next paint once it has been passed to the map
	 * renderable.
	 */
	protected boolean update_map_buffer = false;
	protected Paint paint = new Paint();
	protected View map_view = null;
	protected Handler ui_handler = new Handler();
	/**
	 * Render bounds are view pixels divided by this, e.g. a 1080x1920 view at density 3 gives
	 * 360x640.
	 */
	double density = 1;
	
	protected MapUpdateListener mapUpdateListener = null;
	
	AffineMatrix map_matrix = new AffineMatrix();
	AffineMatrix cur_matrix = new AffineMatrix();
	Matrix render_matrix = new Matrix();

	public void setMapView(View map_view)
	{
		this.map_view = map_view;
		if (map_view != null)
		{
			// The view must implement MapViewInterface; it supplies both the engine and the
			// density.
			this.render_engine = ((MapViewInterface)map_view).getRenderEngine();
			this.density = ((MapViewInterface)map_view).getDensity();
		}
	}
	
	protected void resetDefaultTypes()
	{
		super.resetDefaultTypes();
	
		// Registers Android engines and elevation sources by type name and class name on top of
		// the defaults from super.
		StreetMapRenderable.DEFAULT_MAPLAYER_TYPES.put("terrain", "com.galrodor.map.geomap.layout.street.terrain.StreetMapLayerTerrain");

		renderengine_types.addType("empty",           "com.galrodor.android.geomap.render.RenderEngineCanvasEmpty");
		renderengine_types.addType("render2D",        "com.galrodor.android.geomap.render.RenderEngineCanvas2D");
		renderengine_types.addType("render3D",        "com.galrodor.android.geomap.render.RenderEngineGL");
		
		elevation_types.addType("mosaic",         "com.galrodor.android.geomap.terrain.MosaicElevationHttpAndroid");
		elevation_types.addType("sqlite",         "com.galrodor.android.geomap.sqlite.MosaicElevationSQLite");

	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);
		
		backgroundColor = SDFUtil.getColor(props, "background", backgroundColor);
		map_renderable.enableMapBuffer(true);
		if (map_view != null)
		{
			// Taken again after super.init so the view's engine is the one used for rendering.
			render_engine = ((MapViewInterface)map_view).getRenderEngine();
		}
	}
	
	public void requestLoading()
	{
		// Loading waits until a view exists, since the render bounds come from its size.
		if (map_view != null)
		{
			render_engine.setRenderBounds(0, 0, map_view.getWidth()/density, map_view.getHeight()/density);
			super.requestLoading();
		}
	}
	
	public void requestMapUpdate(MapUpdateListener listener)
	{
		if (listener != null)
		{
			// Listeners accumulate across requests until the next paint notifies them all.
			mapUpdateListener = MapUpdateListenerChain.concat(mapUpdateListener, listener);
		}
		if (map_view != null)
		{
			update_map_buffer = true;
			((MapViewInterface)map_view).requestRepaint();
		}
	}
	
	public void requestOverlayUpdate(MapUpdateListener listener)
	{
		if (listener != null)
		{
			mapUpdateListener = MapUpdateListenerChain.concat(mapUpdateListener, listener);
		}
		if (map_view != null)
		{
			((MapViewInterface)map_view).requestRepaint();
		}
	}
	
	public void asyncExec(Runnable runnable)
	{
		ui_handler.post(runnable);
	}
	
	
	public void asyncExec(Runnable runnable, int delay)
	{
		ui_handler.postDelayed(runnable, delay);
	}

	/* (non-Javadoc)
	 * @see com.galrodor.map.geomap.gui.MapComponent#performMapUpdate()
	 */
	public void performMapUpdate()
	{
		render_engine.setColor(backgroundColor);
		render_engine.clear();
		
		super.performMapUpdate();
	}
	
	public void paint()
	{
		if (mapUpdateListener != null)
		{
			mapUpdateListener.beforeMapUpdate();
		}
		
		render_engine.initializeRendering();
		
		updatePerspectiveMatrix();
		render_engine.setMatrix(matrix);
		map_renderable.enableMapBufferUpdate(update_map_buffer);
		
		render_engine.setMatrix(matrix);
		// Cleared here so later overlay-only repaints reuse the buffered map.
		update_map_buffer = false;
		map_renderable.performRendering(render_context, render_engine);
		
		// The map is drawn with the perspective matrix; overlays are drawn after the matrix is
		// reset to null.
		render_engine.setMatrix(null);
		overlay_renderables.performRendering(render_context, render_engine);
			
		render_engine.finalizeRendering();
		
		if (mapUpdateListener != null)
		{
			mapUpdateListener.afterMapUpdate();
		}
		// Dropped after afterMapUpdate, so each listener fires for one paint only.
		mapUpdateListener = null;
	}
	
	/**
	 * Find out the address matching a geographic position.
	 * 
	 * @param lon           the lon coordinate
	 * @param lat           the lat coordinate
	 * @param listener      defines the listeners that will be notified, when the search has finished.
	 */
	public void findAddress(double lon, double lat, final OnAndroidAddressListener listener)
	{
		findAddress(lon, lat, new OnPostalAddressListener()
		{
			public void onPostalAddress(PostalAddress address)
			{
				// A failed lookup is passed on as null.
				if (address == null)
				{
					listener.onPostalAddress(null);
				} else
				{
					// build the android.location.Address
					Address new_address = new Address(Locale.ENGLISH);
					if (address.country != null)
					{
						new_address.setCountryName(address.country);
					}
					if (address.state != null)
					{
						new_address.setAdminArea(address.state);
					}
					if (address.county != null)
					{
						new_address.setSubAdminArea(address.county);
					}
					// District and township are joined by a space when both exist, e.g. "North"
					// and "Springfield" give "North Springfield"; otherwise whichever one exists
					// is used.
					if (address.district != null)
					{
						if (address.township != null)
						{
							new_address.setLocality(address.district+" "+address.township);
						} else
						{
							new_address.setLocality(address.district);
						}
					} else
					if (address.township != null)
					{
						new_address.setLocality(address.township);
					}
					if (address.zipcode != null)
					{
						new_address.setPostalCode(address.zipcode);
					}
					
					if (address.road != null)
					{
						// A house number takes precedence over a crossing road: road "Main St"
						// with number "5" gives "Main St 5", and with only crossing "Elm St" it
						// gives "Main St/Elm St".
						if (address.housenumber != null)
						{
							new_address.setThoroughfare(address.road+" "+address.housenumber);
						} else
	                    if (address.crossing_road != null)
	                    {
							new_address.setThoroughfare(address.road+"/"+address.crossing_road);
	                    } else
	                    {
	                        new_address.setThoroughfare(address.road);
	                    }
					}

					// The queried coordinates are stored, not a position from the address result.
					new_address.setLongitude(lon);
					new_address.setLatitude(lat);
					listener.onPostalAddress(new_address);
				}
			}
		}
		)
		;
	}

}
