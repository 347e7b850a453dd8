package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
 * This class is the base class for all types of map layers.
 */
public abstract class MapLayer
implements Initializable, 
		   ResourcesLoadedListener
{
	public static final char DISPLAY_NAME_SEPARATOR = '/';
	/**
	 * Z levels run from MIN_Z to MAX_Z inclusive and are stored at index level - MIN_Z, so -5 maps
	 * to slot 0 and 5 to slot 10.
	 */
	public static final int MIN_Z = -5;
	public static final int MAX_Z =  5;

	public MapLayer()
	{
		layer_changed_listener = new Vector();
		name                       = null;
		visible_interval           = null;
		enabled                    = true;
		draw_at_motion             = true;			// draw in motion mode (low quality, fast)
		label_at_motion            = true;
		// Eleven slots, all false until addZLevel is called.
		supportedZLevels =		new boolean[MAX_Z - MIN_Z + 1];
	}

	public MapLayer(String name)
	{
		this();
		this.name = name;
	}

	protected Vector layer_changed_listener = null;	// list of MapLayerChangedListeners

	/**
	 * registers an MapLayerChangedListener
	 *
	 * @param listener
	 */
	public void addStreetMapLayerLayerChangedListener(MapLayerChangedListener listener)
	{
		// Duplicates are not checked, so a listener added twice is notified twice; removeElement
		// drops only the first occurrence.
		layer_changed_listener.addElement(listener);
	}

	/**
	 * unregisters an MapLayerChangedListener
	 *
	 * @param listener
	 */
	public void removeStreetMapLayerChangedListener(MapLayerChangedListener listener)
	{
		layer_changed_listener.removeElement(listener);
	}

	/**
	 * notifies all registered listeners that this layer changed
	 */
	protected void fireMapLayerChanged()
	{
		// Listeners are called in registration order on the calling thread.
		for(int i = 0 ; i < layer_changed_listener.size() ; i ++)
		{
			MapLayerChangedListener listener = (MapLayerChangedListener)layer_changed_listener.elementAt(i);
			listener.mapLayerChanged(this);
		}
	}

	protected Interval visible_interval = null;
	protected boolean enabled = true;
	
	protected String      name = null;		// with getter/setter
	protected String      display_name = null;		// with getter

	protected boolean     draw_at_motion = true; 
	protected boolean     label_at_motion = true;
	protected boolean     high_quality_at_motion = false;	// draw in motion mode with high quality (slow)

	protected boolean[]   supportedZLevels = null;

  
	/**
	 * initializes this MapLayer
	 *
	 * @param props is the property store of this MapLayer
	 */
	public void init(SDFNode props, StreamLocator  locator)
		throws Exception
	{
		enabled = props.getBoolean("enabled", true);

		// Stays null when the "visibility" property is absent.
		visible_interval = SDFUtil.getInterval(props, "visibility", null);

		draw_at_motion = props.getBoolean("drawAtMotion", true);
	
		// Defaults to false here although the constructor sets true, so a layer never passed
		// through init keeps true.
		label_at_motion = props.getBoolean("labelAtMotion", false);
		high_quality_at_motion = props.getBoolean("highQualityAtMotion" , false);

		// getDisplayName returns null unless "displayName" is set.
		display_name = props.getString("displayName", null);	    
	}

	public void dispose()
	{
		// After dispose no listener is notified by fireMapLayerChanged.
		layer_changed_listener.removeAllElements();
	}
	
	/**
	 * Null unless init found a "displayName" property.
	 */
	public String getDisplayName()
	{
		return(display_name);
	}

	/**
	 * Gets the name of the layer
	 * @return a String
	 */
	public String getName() 
	{
		return name;
	}
	 
	 /**
	 * Sets the name of the layer
	 * @param argName the new name
	 * @return the new name
	 */
	public String	setName(String argName)
	{
		// Changing the name does not notify listeners.
		name =  argName;
		return(argName);
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public boolean isEnabled()
	{
		return(enabled);
	}

	public void resetZLevel()
	{
		for(int co = 0;co < supportedZLevels.length; co++)
			supportedZLevels[co] = false;
	}

	public void addZLevel(int level)
	{
		// Levels outside MIN_Z..MAX_Z are ignored without an error.
		if((level < MIN_Z) || (level > MAX_Z))
			return;
		supportedZLevels[level - MIN_Z] = true;
	}

	public boolean hasZLevel(int level)
	{
		// Out-of-range levels report false instead of indexing past the array.
		if(level < MIN_Z)
			return(false);
		if(level > MAX_Z)
			return(false);
		return(supportedZLevels[level - MIN_Z]);
	}

	/**
	 * Low quality is chosen only while rendering fast and high_quality_at_motion is off; every
	 * other case renders with high quality.
	 */
	protected void setupRenderEngine(RenderContext context, RenderEngine engine)
	{
		if(context.isFastRendering() && !high_quality_at_motion)
	    	engine.setRenderQuality(RenderEngine.RENDER_QUALITY_LOW);
		else
	    	engine.setRenderQuality(RenderEngine.RENDER_QUALITY_HIGH);
	}

	/**
	 * The base layer adds no extension; subclasses override this to widen the target bounding box.
	 */
	public double getTransformTargetBBExtension(DrawPointTransformation transform)
	{
		return(0.0);
	}

    /**
     * Forces loading of the data necessary to draw the given view.
     *
     * @param transform describes the field of view
     */
	public void loadResources(DrawPointTransformation transform) 
	{}

	public void preparePaint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) 
	{}

	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) 
	{}

	public void paintBorders(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) 
	{}

	public void paintFills(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) 
	{}

	public void paintCenters(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) 
	{}

	public void paintSymbols(RenderContext context, RenderEngine engine, DrawPointTransformation transform) 
	{}

	public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) 
	{}

	public void addLabelConstraints(RenderContext context,
									RenderEngine engine, 
									DrawPointTransformation transform,
									LabelMatcher matcher)
	{}

	public void createLabels(RenderContext context,
							 RenderEngine engine, 
							 DrawPointTransformation transform,
							 LabelMatcher matcher) 
	{}
	
    public void clearMemory(DrawPointTransformation transform)
    {}

	public void load(DrawPointTransformation transform)
	  throws Exception
	{
	}

	public void requestLoad(DrawPointTransformation transform)
	{
	}

	public void abortLoad()
	{
	}

    /**
     * This function will be called by an RasterImage to inform the
     * ImageObserver, that resources to draw the lastly requested view
     * are loaded.
     */
	public void resourcesLoaded()
	{
		fireMapLayerChanged();
	}

	/**
	 * Add hit zones into the map canvas. Later on mouse events can be matched against these zones.
	 *
	 * @param context
	 * @param engine
	 * @param transform
	 * @param hit_zones
	 */
	public void addHitZones(RenderContext context,
							 RenderEngine engine, 
							 DrawPointTransformation transform,
							 Vector hit_zones)
	{}

	/**
	 * Returns null for a layer without a name.
	 */
	public String toString()
	{
		return(name);
	}
}
