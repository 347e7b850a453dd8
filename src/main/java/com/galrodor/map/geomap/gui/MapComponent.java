/*
 * Combines a street map renderable, a feature database, an optional elevation source, a navigator,
 * a render engine and a stack of overlays into one map view. Drawing and thread scheduling are
 * left to a platform subclass. init reads an SDF property tree, creates the engine and elevation
 * objects from type names, and replaces any widgets and controller or tooltip interactions left
 * from an earlier init. Key and mouse events go to the listeners in order until one of them
 * consumes the event. Render requests come back through handleRenderableEvent and are sent on to
 * requestMapUpdate or requestOverlayUpdate. Lookup and routing calls are queued on the feature
 * database's worker thread.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.debug.Debug;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.gui.tooltip.TooltipComponent;
import com.galrodor.map.geomap.gui.tooltip.TooltipInteraction;
import com.galrodor.map.geomap.gui.tooltip.TooltipProducer;
import com.galrodor.map.geomap.gui.widget.WidgetRenderable;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.render.Renderable;
import com.galrodor.map.geomap.render.RenderableEvent;
import com.galrodor.map.geomap.render.RenderableListener;
import com.galrodor.map.geomap.render.RenderableStack;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for map components.
 * This class represents the map component in a platform independent way.
 */
public class MapComponent implements Initializable, RenderableListener
{
	protected FeatureDatabase feature_database = null;
	protected ElevationDatabase elevation = null;

	/**
	 * Created only when the property tree has a widgets section, so it may be null.
	 */
	protected WidgetRenderable widget_renderable = null;
	protected StreetMapRenderable map_renderable = null;
	protected MapNavigator map_navigator = null;
	protected RenderContext render_context = new RenderContext();
	protected RenderEngine render_engine = null;
	protected RenderableStack overlay_renderables = new RenderableStack();
	protected StreamLocator locator;

	/**
	 * The key and mouse lists are in priority order, because the fire methods stop at the first
	 * listener that consumes an event. Widgets are inserted at index 0 so that they are asked
	 * first.
	 */
	protected Vector key_listeners = new Vector();
	protected Vector mouse_listeners = new Vector();
	protected Vector comp_listeners = new Vector();
	protected Vector interactions = new Vector();

	protected MapControllerInteraction controller_interaction = null;
	protected TooltipInteraction tooltip_interaction = null;

	/**
	 * Each table maps a type name from the configuration to a class name that SDFUtil.getInstance
	 * uses. Both tables are reset to their defaults and then changed by configuration on every
	 * init.
	 */
	protected TypeToClassMapping renderengine_types = new TypeToClassMapping();
	protected TypeToClassMapping elevation_types = new TypeToClassMapping();

	/**
	 * When true, requestLoading does nothing, so the map is loaded only through load.
	 */
	protected boolean synchronous_load = false;
	protected boolean disposed = false;
	/**
	 * A value of 0.0 means a flat view, and updatePerspectiveMatrix then sets matrix to null. A
	 * larger value widens the bottom edge of the tilted map.
	 */
	protected double perspective = 0.0;
	/**
	 * Fraction of the render height by which the top edge of the map is pushed down in the tilted
	 * view.
	 */
	protected double horizon = 0.0;
	protected PerspectiveMatrix matrix = null;
	/**
	 * Reused on every matrix rebuild. It is only meaningful while matrix is not null.
	 */
	protected PerspectiveMatrix inv_matrix = new PerspectiveMatrix();

	/**
	 * Lets setTheme skip a reload when the same theme is asked for again.
	 */
	protected String current_theme = null;

	public MapComponent()
	{
		render_context = new RenderContext();
		feature_database = new FeatureDatabase();
		map_renderable = new StreetMapRenderable();
		// The navigator is given this component when it is built, before init has configured
		// anything.
		map_navigator = new MapNavigator(this);

		// register map_component as overlay_renderables listener to receive render update requests from widgets and usr interactions.
		overlay_renderables.addRenderableListener(this);
	}

	public void handleRenderableEvent(RenderableEvent event)
	{
		// Only render request checks are handled; every other event type is ignored.
		if (event.type == RenderableEvent.TYPE_CHECK_RENDER_REQUEST)
		{
			// The renderable is asked again, so a request it has already withdrawn causes no
			// update.
			if (event.renderable.isRenderingRequested())
			{
				// The street map needs a full map update. Anything else on the overlay stack, such
				// as widgets, needs only an overlay redraw.
				if (event.renderable == map_renderable)
					this.requestMapUpdate();
				else
					this.requestOverlayUpdate();
			}
		}
	}
	
	protected void resetDefaultTypes()
	{
		// Clearing first drops any overrides from an earlier configuration. This way only the
		// current init's renderEngineTypes and elevationTypes sections change the defaults.
		renderengine_types.clear();
		renderengine_types.addType("debug", "com.galrodor.map.geomap.render.debug.RenderEngineDebug");
		renderengine_types.addType("empty", "com.galrodor.map.geomap.render.debug.RenderEngineEmpty");
		
		elevation_types.clear();
		elevation_types.addType("gtopo30", "com.galrodor.map.geomap.terrain.GTOPO30Elevation");
		elevation_types.addType("srtm", "com.galrodor.map.geomap.terrain.SRTMElevation");
		elevation_types.addType("mosaic", "com.galrodor.map.geomap.terrain.MosaicElevationHttpAWT");
		elevation_types.addType("sqlite", "com.galrodor.map.geomap.terrain.MosaicElevationSQLite");
	}

	public void init(SDFNode props, StreamLocator argLocator) throws Exception
	{
		this.locator = argLocator;
		resetDefaultTypes();
		
		// Called before any getInstance call, so that configured type names can be resolved.
		SDFNode type_props = props.getSDFNode("map.renderEngineTypes", null);
		renderengine_types.modifyMapping(type_props);
		
		type_props = props.getSDFNode("map.elevationTypes", null);
		elevation_types.modifyMapping(type_props);
		
		feature_database.init(props.getSDFNode("map"), argLocator);

		// If there is no elevation section, the elevation source from an earlier init or
		// setElevationDatabase stays in place.
		final SDFNode elevation_props = props.getSDFNode("map.elevation", null);
		if (elevation_props != null)
		{
			elevation = (ElevationDatabase)SDFUtil.getInstance(elevation_props, argLocator, ElevationDatabase.class, elevation_types);
		}

		// Removing first keeps repeated init calls from registering this component with the map
		// renderable twice.
		map_renderable.removeRenderableListener(this);
		map_renderable.addRenderableListener(this);

		final SDFNode map_props = props.getSDFNode("map");
		// The database and the elevation source are handed over before map_renderable.init runs,
		// so that init can use them.
		map_renderable.setFeatureDatabase(feature_database);
		map_renderable.setElevation(elevation);
		map_renderable.init(map_props, argLocator);
		// The engine is chosen by the renderEngine entry of the map section and looked up in
		// renderengine_types, for example "debug" or "empty".
		render_engine = (RenderEngine)SDFUtil.getInstance(map_props, "renderEngine", argLocator, RenderEngine.class, renderengine_types);

		SDFNode navigator_props = props.getSDFNode("controller.navigation", null);
		// A missing navigation section is replaced by an empty node, so the navigator is still
		// initialised.
		if (navigator_props == null) navigator_props = new SDFNode();
		map_navigator.init(navigator_props, argLocator);
		// The perspective only changes when the key is present. It must come after
		// map_renderable.init, because setPerspective uses the map's transformation.
		if (props.get("map.perspective") != null) setPerspective(props.getDouble("map.perspective", perspective));

		// The widgets of an earlier init are taken off before the new ones are added.
		if (widget_renderable != null)
		{
			overlay_renderables.removeRenderable(widget_renderable);
			mouse_listeners.removeElement(widget_renderable);
			key_listeners.removeElement(widget_renderable);
			widget_renderable.dispose();
			widget_renderable = null;
		}

		SDFNode widget_props = props.getSDFNode("widgets", null);
		if (widget_props != null)
		{
			widget_renderable = new WidgetRenderable(this);
			widget_renderable.init(widget_props, argLocator);

			overlay_renderables.addRenderable(widget_renderable);
			// Putting the widgets first means a widget that consumes a click or key stops it from
			// reaching the controller or tooltip interactions.
			mouse_listeners.insertElementAt(widget_renderable, 0);
			key_listeners.insertElementAt(widget_renderable, 0);
		}

		// Called after the widgets are set up, so the interactions' listeners are appended behind
		// the widgets.
		initInteractions(props, argLocator);
		// Synchronous loading also switches off the navigator's animation.
		enableSynchronousLoad(props.getBoolean("map.synchronousLoad", false));
		
		// The default of -1 leaves the current memory limit unchanged. Zero and larger values are
		// passed on.
		int max_mem = props.getInteger("map.maxMemory", -1);
		if (max_mem >= 0)
			map_renderable.setMaximumMemoryUsage(max_mem);
	}

	protected void initInteractions(SDFNode props, StreamLocator locator) throws Exception
	{
		// The old controller is detached and disposed even if the new properties have no
		// controller section. In that case the field stays null.
		if (controller_interaction != null)
		{
			removeMapInteraction(controller_interaction);
			controller_interaction.dispose();
			controller_interaction = null;
		}

		SDFNode controller_props = props.getSDFNode("controller", null);
		if (controller_props != null)
		{
			controller_interaction = new MapControllerInteraction();
			controller_interaction.init(controller_props, locator);
			addMapInteraction(controller_interaction);
		}

		// The tooltip follows the same replace-or-clear rule as the controller above.
		if (tooltip_interaction != null)
		{
			removeMapInteraction(tooltip_interaction);
			tooltip_interaction.dispose();
			tooltip_interaction = null;
		}

		SDFNode tooltip_props = props.getSDFNode("tooltip", null);
		if (tooltip_props != null)
		{
			tooltip_interaction = new TooltipInteraction();
			tooltip_interaction.init(tooltip_props, locator);
			addMapInteraction(tooltip_interaction);
		}
	}

	public StreamLocator getResourceLocator()
	{
		return locator;
	}
	
	protected void componentResized(double width, double height)
	{
		// The engine gets the new size first, so that loading and the following update use the new
		// bounds.
		render_engine.setRenderSize(width, height);

		if (map_renderable.isAutoLoad())
			requestLoading();
		
		requestMapUpdate();
	}

	public void addKeyListener(KeyListener listener)
	{
		// Duplicates are ignored, and new listeners go to the end, behind the ones already
		// registered.
		if (key_listeners.indexOf(listener) < 0)
			key_listeners.addElement(listener);
	}

	public void removeKeyListener(KeyListener listener)
	{
		key_listeners.removeElement(listener);
	}

	public void fireKeyEvent(KeyEvent event)
	{
		// The listeners are walked in vector order until nextObject returns null. The loop stops
		// at the first listener whose handler returns true.
		ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(key_listeners);
		Object o;
		while ((o = listeners.nextObject()) != null)
		{
			KeyListener listener = (KeyListener)o;
			if (listener.handleKeyEvent(event))
				break;
		}
	}

	public void addMouseListener(MouseListener listener)
	{
		if (mouse_listeners.indexOf(listener)<0)
			mouse_listeners.addElement(listener);
	}

	public void removeMouseListener(MouseListener listener)
	{
		mouse_listeners.removeElement(listener);
	}

	public void fireMouseEvent(MouseEvent event)
	{
		// Same stopping rule as fireKeyEvent: a listener that returns true hides the event from
		// the listeners after it.
		ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(mouse_listeners);
		Object o;
		while ((o = listeners.nextObject()) != null)
		{
			MouseListener listener = (MouseListener)o;
			if (listener.handleMouseEvent(event))
				break;
		}
	}
	
	public void addMapComponentListener(MapComponentListener listener)
	{
		if (comp_listeners.indexOf(listener)<0)
			comp_listeners.addElement(listener);
	}
	
	public void removeMapComponentListener(MapComponentListener listener)
	{
		comp_listeners.removeElement(listener);
	}
	
	public void fireMapComponentEvent(MapComponentEvent event)
	{
		// Unlike key and mouse events, every listener is called here, whatever any one of them
		// does.
		ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(comp_listeners);
		Object o;
		while ((o = listeners.nextObject()) != null)
		{
			MapComponentListener listener = (MapComponentListener)o;
			listener.handleMapComponentEvent(event);
		}
	}

	// ----- Interaction management

	public void addMapInteraction(MapInteraction interaction)
	{
		// The interaction is registered under each listener interface it implements, so one object
		// can receive mouse, key and component events.
		if (interaction instanceof MouseListener)
			addMouseListener((MouseListener)interaction);
		if (interaction instanceof KeyListener)
			addKeyListener((KeyListener)interaction);
		if (interaction instanceof MapComponentListener)
			addMapComponentListener((MapComponentListener)interaction);

		if (interactions.indexOf(interaction) < 0)
			interactions.addElement(interaction);

		// Enabled last, so that the interaction is given this component only after it is
		// registered. Adding it again calls enable again without duplicating any list entry.
		interaction.enable(this);
	}

	public void removeMapInteraction(MapInteraction interaction)
	{
		// Disabled first, which clears its reference to this component before it is detached from
		// the lists.
		interaction.disable();

		if (interaction instanceof MouseListener)
			removeMouseListener((MouseListener)interaction);
		if (interaction instanceof KeyListener)
			removeKeyListener((KeyListener)interaction);
		if (interaction instanceof MapComponentListener)
			removeMapComponentListener((MapComponentListener)interaction);

		interactions.removeElement(interaction);
	}

	public void clearInteractions()
	{
		// Copied into an array because removeMapInteraction removes elements from interactions
		// while the loop is running.
		Object interaction_array[] = new Object[interactions.size()];
		interactions.copyInto(interaction_array);

		for (int i = 0; i < interaction_array.length; i++)
			removeMapInteraction((MapInteraction)interaction_array[i]);
	}

	public void enableDefaultInteractions(boolean value)
	{
		enableControllerInteraction(value);
		enableTooltipInteraction(value);
	}

	public MapControllerInteraction getControllerInteraction()
	{
		return controller_interaction;
	}

	public void enableControllerInteraction(boolean value)
	{
		// Has no effect when the configuration had no controller section.
		if (controller_interaction != null)
		{
			if (value)
				addMapInteraction(controller_interaction);
			else
				removeMapInteraction(controller_interaction);
		}
	}

	public void enableTooltipInteraction(boolean value)
	{
		// Has no effect when the configuration had no tooltip section.
		if (tooltip_interaction != null)
		{
			if (value)
				addMapInteraction(tooltip_interaction);
			else
				removeMapInteraction(tooltip_interaction);
		}
	}

	public void addMapLayer(MapLayer layer)
	{
		map_renderable.addMapLayer(layer);
	}
	public void removeMapLayer(MapLayer layer)
	{
		map_renderable.removeMapLayer(layer);
	}

	public void addOverlayRenderable(Renderable renderable)
	{
		overlay_renderables.addRenderable(renderable);
	}
	
	public void removeOverlayRenderable(Renderable renderable)
	{
		overlay_renderables.removeRenderable(renderable);
	}

	public FeatureDatabase getFeatureDatabase()
	{
		return feature_database;
	}
	
	public StreetMapRenderable getMapRenderable()
	{
		return map_renderable;
	}

	public WidgetRenderable getWidgetRenderable()
	{
		return widget_renderable;
	}

	public MapNavigator getMapNavigator()
	{
		return map_navigator;
	}

	public RenderContext getRenderContext()
	{
		return render_context;
	}

	public RenderEngine getRenderEngine()
	{
		return render_engine;
	}
	
	public void setRenderEngine(RenderEngine engine)
	{
		this.render_engine = engine;
	}
	
	public void setElevationDatabase(ElevationDatabase elevation)
	{
		// The previous elevation source is replaced without being disposed here.
		this.elevation = elevation;
		map_renderable.setElevation(elevation);
		// Engines that keep their own reference to the map renderable are handed it again after
		// the elevation changes.
		if (render_engine instanceof RenderEngineExtMapRenderable)
			((RenderEngineExtMapRenderable)render_engine).setMapRenderable(map_renderable);
	}

	public ElevationDatabase getElevationDatabase()
	{
		return elevation;
	}
	
	public ObjectEnumeration getOverlayRenderables()
	{
		return overlay_renderables.getRenderables();
	}

	/**
	 * Load the map and update its layout.
	 */
	public void load() throws Exception
	{
		// The matrix is brought up to date first, so that the blocking load uses the current
		// perspective and render bounds.
		updatePerspectiveMatrix();
		map_renderable.load(render_engine);
	}

	public void commit() throws Exception
	{
		// Edits are saved, then cached features are cleared so that the reload reads them back
		// from the database.
		feature_database.editSave();
		feature_database.clearFeatures();
		requestLoading();
	}
	
	/** Start loading the map in the background. */
	public void requestLoading()
	{
		// In synchronous mode the call is ignored. The caller has to use load instead.
		if (!synchronous_load)
		{
			updatePerspectiveMatrix();
			map_renderable.requestLoading(render_engine);
		}
	}

	public PerspectiveMatrix getMatrix()
	{
		return matrix;
	}

	public PerspectiveMatrix getInverseMatrix()
	{
		// Returns null in the flat view, because inv_matrix is then left over from an older
		// perspective.
		return matrix == null ? null : inv_matrix;
	}

	/** Transform a point from map-coordinates to screen-coordinates */
	public boolean mapToScreen(DoublePoint p)
	{
		DrawPointTransformation transform = map_renderable.getTransformation();
		// The map's own transformation is applied first and then the perspective matrix. If the
		// transformation reports failure, the method returns false and the matrix is not applied.
		if (transform == null || transform.transform(p))
		{
			if (matrix != null)
				matrix.apply(p);
			return true;
		}

		return false;
	}

	/** Transform a point from screen-coordinates to map-coordinates */
	public boolean screenToMap(DoublePoint p)
	{
		// Undoes mapToScreen in the reverse order: first the inverse perspective, then the inverse
		// map transformation.
		if (matrix != null)
			inv_matrix.apply(p);

		DrawPointTransformation transform = map_renderable.getTransformation();
		return transform == null || transform.inverseTransform(p);
	}

	public double getPerspective()
	{
		return perspective;
	}
	
	public void setPerspective(double perspective, double horizon)
	{
		this.perspective = perspective;
		this.horizon = horizon;
		
		DrawPointTransformation transform = map_renderable.getTransformation();
		// Moves the screen centre down as the perspective grows. The y value is 1 - 0.5/(p+1),
		// which gives 0.5 for p = 0 and 0.75 for p = 1. The matrix itself is rebuilt later by
		// updatePerspectiveMatrix.
		transform.setScreenCenter(0.5, 1.0-0.5/(perspective+1.0));
	}

	public void setPerspective(double perspective)
	{
		// The horizon is derived as p/(1+p)*0.3. For p = 1 this gives 0.5*0.3 = 0.15, and for p =
		// 0 it gives 0.
		setPerspective(perspective, perspective/(1.0+perspective)*0.3);
	}
	
	public void enableSynchronousLoad(boolean value)
	{
		this.synchronous_load = value;
		// With synchronous loading the navigator also loads synchronously and does not animate.
		// Without it, the navigator animates.
		map_navigator.enableSynchronousLoad(value);
		map_navigator.enableAnimation(!value);
	}

	protected void updatePerspectiveMatrix()
	{
		if (perspective == 0.0)
			matrix = null;
		else
		{
			// Maps the render rectangle onto a trapezoid. Take bounds (0,0) of size 100x200 with
			// perspective 1 and horizon 0.15. The top corners go to (0,30) and (100,30), and the
			// bottom corners go to (300,200) and (-200,200).
			BoundingBox bounds = render_engine.getRenderBounds();
			matrix = new PerspectiveMatrix();

			DoublePointBuffer sq = new DoublePointBuffer();
			sq.addPoint(bounds.x, bounds.y);
			sq.addPoint(bounds.x + bounds.dx, bounds.y);
			sq.addPoint(bounds.x + bounds.dx, bounds.y + bounds.dy);
			sq.addPoint(bounds.x, bounds.y + bounds.dy);

			DoublePointBuffer tq = new DoublePointBuffer();
			tq.addPoint(bounds.x,  bounds.y                           + bounds.dy * horizon);
			tq.addPoint(bounds.x + bounds.dx, bounds.y                + bounds.dy * horizon);
			tq.addPoint(bounds.x + bounds.dx + bounds.dy * perspective, bounds.y + bounds.dy);
			tq.addPoint(bounds.x - bounds.dy * perspective, bounds.y + bounds.dy);
			
			matrix.mapQuadrilaterals(sq, tq);
			// The inverse is recomputed from the new matrix on every rebuild, so screenToMap
			// always matches the current perspective.
			inv_matrix.setTo(matrix);
			inv_matrix.invert();
		}
	}

	public void performMapUpdate()
	{
		// The matrix is rebuilt on every frame, so a resize or perspective change takes effect
		// without any other call.
		updatePerspectiveMatrix();

		render_engine.setMatrix(matrix);

		long timestampStart = System.currentTimeMillis();

		render_engine.setMatrix(matrix);

		// The map buffer is switched off only for this direct render and switched back on
		// afterwards.
		map_renderable.enableMapBuffer(false);
		map_renderable.performRendering(render_context, render_engine);
		map_renderable.enableMapBuffer(true);

		// The matrix is cleared before the overlays are drawn, so widgets and other overlays draw
		// in flat screen coordinates.
		render_engine.setMatrix(null);

		long timestampMap = System.currentTimeMillis();

		overlay_renderables.performRendering(render_context, render_engine);

		long timestampOverlay = System.currentTimeMillis();

		// The total time is the map time plus the overlay time, each measured between the three
		// timestamps.
		long timeMap = timestampMap - timestampStart;
		long timeOverlay = timestampOverlay - timestampMap;
		long timeTotal = timestampOverlay - timestampStart;

		Debug.output("render time: "+ timeTotal +"ms (map: "+ timeMap +"ms, overlay: "+ timeOverlay +"ms)");
	}

	/** Returns a tool-tip-component for the current position. */
	public TooltipComponent getTooltipComponent(double x, double y)
	{
		TooltipComponent comp = null;

		// Overlays are asked first, in the stack's enumeration order, and the first component that
		// is not null wins. The map renderable is asked only if no overlay answers.
		ObjectEnumeration renderables = overlay_renderables.getRenderables();
		Object layer;
		while ((layer = renderables.nextObject()) != null)
		{
			if (layer instanceof TooltipProducer)
			{
				comp = ((TooltipProducer)layer).getTooltipComponent(x, y);
				if (comp != null)
					return comp;
			}
		}

		if (map_renderable instanceof TooltipProducer)
			comp = ((TooltipProducer)map_renderable).getTooltipComponent(x, y);

		return comp;
	}

	/** Returns the feature that is rendered at (x,y). */
	public Feature getFeatureAt(double x, double y)
	{
		// After dispose map_renderable is null, so the method returns null.
		if (map_renderable == null)
			return null;

		// The same matrix as for drawing is installed, so that the hit test matches the tilted
		// view on screen.
		updatePerspectiveMatrix();
		render_engine.setMatrix(matrix);
		return map_renderable.getFeatureAt(render_context, render_engine, x, y);
	}

	// ----- These methods are defined by GUIs

	public void requestOverlayUpdate()
	{
		requestOverlayUpdate(null);
	}

	public void requestMapUpdate()
	{
		requestMapUpdate(null);
	}

	public void requestOverlayUpdate(MapUpdateListener listener)
	{
	}

	public void requestMapUpdate(MapUpdateListener listener)
	{
	}

	public void asyncExec(Runnable runnable)
	{
	}

	public void asyncExec(Runnable runnable, int delay)
	{
	}

	// ---- Statistics ----

	public String getStatisticString()
	{
		// Statistics are worked out with the map's current transformation and the current engine.
		return map_renderable.getStatisticString(render_engine, map_renderable.getTransformation());
	}

	// ---- Disposal ----

	/** Clean up all internal structures. After calling this method can not be used anymore. */
	public void dispose()
	{
		// Set first, so that isDisposed reports true while the rest of the cleanup runs.
		disposed = true;

		Debug.output("dispose MapComponent");

		map_navigator.dispose();
		map_navigator = null;

		map_renderable.dispose();
		map_renderable = null;

		feature_database.dispose();
		feature_database = null;

		if (widget_renderable != null)
		{
			widget_renderable.dispose();
			widget_renderable = null;
		}
		
		if (elevation != null)
		{
			elevation.dispose();
			elevation = null;
		}
		elevation_types = null;

		render_context = null;
		render_engine = null;
		renderengine_types = null;

		// The overlay stack is disposed, but the field itself is kept.
		overlay_renderables.dispose();

		if (controller_interaction != null)
		{	
			// Removing the interactions needs the listener vectors, so it must happen before those
			// vectors are set to null below.
			removeMapInteraction(controller_interaction);
			controller_interaction.dispose();
			controller_interaction = null;
		}
	
		if (tooltip_interaction != null)
		{
			removeMapInteraction(tooltip_interaction);
			tooltip_interaction.dispose();
			tooltip_interaction = null;
		}

		key_listeners = null;
		mouse_listeners = null;
		comp_listeners = null;

		// The controller and tooltip have already been taken out of interactions above, so only
		// the interactions added by callers are disposed here.
		for (Enumeration i_enum = interactions.elements(); i_enum.hasMoreElements(); )
			((MapInteraction)i_enum.nextElement()).dispose();

		interactions = null;

		TimerThread.disposeDefaultTimer();
	}

	public boolean isDisposed()
	{
		return disposed;
	}
	
	/**
	 * Sets the theme for this map component. 
	 * The theme is loaded from the resource that is given in newTheme.
	 * 
	 * @param newTheme the URL/Path of the new theme .sdf file 
	 * @param locator the StreamLocator that should be used
	 * @throws Exception if the theme can not by loaded 
	 */
	public void setTheme(String newTheme, StreamLocator locator) throws Exception
	{
		// A null or empty name, or the theme already in use, returns at once without parsing
		// anything.
		if (newTheme == null || newTheme.length() == 0 || newTheme.equals(current_theme))
			return;
		
		long startTime = 0;
		if (Profiler.enabled) startTime = System.currentTimeMillis();

		SDFParser parser = new SDFParser();
    	SDFNode node = parser.parseResource(newTheme, locator);
    	// A full init with the theme tree replaces the type tables, engine, widgets and
    	// interactions.
    	init(node, locator);
    	
		// The name is recorded only after init succeeds, so a theme that failed to load can be
		// tried again.
		current_theme = newTheme;

		if (Profiler.enabled)
			Profiler.output("theme", System.currentTimeMillis() - startTime, "loading " + newTheme);
     	
		// After a theme change the map is reloaded in the background, unless synchronous loading
		// is on, and then redrawn.
		requestLoading();
		requestMapUpdate();
	}
	
	
	// ---- These methods run their work on the feature database's worker thread. ------------------------------------------

	/** Lookup the address at lon/lat and insert the result into the listener. */
	public void findAddressSMD(double lon, double lat, OnPostalAddressListener listener)
	{
		// The work is queued, and this call returns without waiting. Any call to the listener
		// comes from the queued runnable on the worker thread.
		feature_database.runOnWorkerThread(new FindAddressSMDRunnable(this, lon, lat, listener));
	}

	/** Lookup the address at lon/lat and insert the result into the listener. */
	public void findAddress(double lon, double lat, OnPostalAddressListener listener)
	{
		feature_database.runOnWorkerThread(new FindAddressEBMDRunnable(this, lon, lat, listener));
	}
	
	/** Sets a navigation config. */
	public void setNavigationConfig(NavigationConfig config)
	{
		// Goes through the same worker thread as the routing and location calls.
		feature_database.runOnWorkerThread(new SetNavigationConfigRunnable(this, config));
	}

	/** Calculate routing to the locations stores by addLocation */
	public void calculateRoute(RoutingTask task, RoutingTaskListener listener)
	{
		// Routes over the locations set up by earlier resetLocations and addLocation calls, which
		// are submitted to the same worker thread first.
		feature_database.runOnWorkerThread(new CalculateRoutingRunnable(this, task, listener));
	}

	/** Reset locations */
	public void resetLocations()
	{
		// Queued on the worker thread, so it takes effect only when the worker gets to it.
		feature_database.runOnWorkerThread(new ResetLocationsRunnable(this));
	}

	/** Add location ot the location stack */
	public void addLocation(Location location)
	{
		// Queued on the worker thread like every other lookup in this group.
		feature_database.runOnWorkerThread(new AddLocationRunnable(this, location));
	}

	/** get location that best matches location-task and insert the result into the listener. */
	public void getLocation(LocationTask task, LocationTaskListener listener)
	{
		// Queued on the worker thread; the answer goes to the listener.
		feature_database.runOnWorkerThread(new GetLocationRunnable(this, task, listener));
	}

	/** Find names for the given NameTask and insert the results into the listener. */
	public void findNames(NameTask task, OnNamesListener listener)
	{
		// Queued on the worker thread; the results go to the listener.
		feature_database.runOnWorkerThread(new FindNamesRunnable(this, task, listener));
	}
	
	public void findFeatures(Name name, int maxNum, OnFeaturesListener listener)
	{
		// maxNum is passed on unchanged to the runnable together with the name.
		feature_database.runOnWorkerThread(new FindFeaturesRunnable(this, name, maxNum, listener));
	}

	/** Find features with the given typecodes near lon/lat. */
	public void findNearestFeatures(String[] typecodes, double lon, double lat, int max, OnFeaturesListener listener)
	{
		// The typecodes, position and maximum count are passed on unchanged to the runnable.
		feature_database.runOnWorkerThread(new FindNearestFeaturesRunnable(this, typecodes, lon, lat, max, listener));
	}
}
