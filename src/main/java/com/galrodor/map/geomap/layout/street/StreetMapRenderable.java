/*
 * Renders a street map by combining named map layers, built from SDF configuration, with a feature
 * database, an optional elevation database and a display transformation. init reads global type
 * tables first, then the transformation, then the label generators, and builds the layers last.
 * Layers are arranged into draw groups, a load order and a label order, and orderLayers filters
 * these into the shared ordered_layers scratch array. Loading passes through the feature database,
 * each layer and an engine that supports loading, and database events trigger repaints. render
 * either draws directly or draws through a cached offline image, then adds top overlays and
 * rebuilds the hit zones.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.debug.Debug;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.render.AnimationRenderable;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExtLoad;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StreetMapRenderable extends AnimationRenderable
    implements Initializable, MapLayerChangedListener, RequestListener
{
    /**
     * Maps each configuration type key to a fully qualified class name; initGlobalProperties
     * passes this table to TypeToClassMapping.init together with any SDF overrides.
     */
    public static final Hashtable DEFAULT_MAPLAYER_TYPES;
    /**
     * Default feature layer types; only the "sdf" key is predefined.
     */
    public static final Hashtable DEFAULT_FEATURELAYER_TYPES;
    /**
     * Default display transformation types, which initTransformation looks up through
     * transform_types when it creates the transformation from "displayTransformation".
     */
    public static final Hashtable DEFAULT_TRANSFORM_TYPES;

    static
    {
        DEFAULT_MAPLAYER_TYPES = new Hashtable();
        DEFAULT_MAPLAYER_TYPES.put("line",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerLine");
        DEFAULT_MAPLAYER_TYPES.put("area",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerArea");
        DEFAULT_MAPLAYER_TYPES.put("symbol",
            "com.galrodor.map.geomap.layout.street.StreetMapLayerSymbol");
        DEFAULT_MAPLAYER_TYPES.put("tiles",
            "com.galrodor.map.geomap.layout.street.tiles.StreetMapLayerTiles");
        DEFAULT_MAPLAYER_TYPES.put("terrain",
            "com.galrodor.map.geomap.layout.street.terrain.StreetMapLayerTerrainAWT");
        DEFAULT_MAPLAYER_TYPES.put("background",
            "com.galrodor.map.geomap.layout.street.top.MapBackground");
        DEFAULT_MAPLAYER_TYPES.put("dayNight",
            "com.galrodor.map.geomap.layout.street.top.skylayer.DayNightLayer");
        DEFAULT_MAPLAYER_TYPES.put("grid",
            "com.galrodor.map.geomap.layout.street.top.GridLayer");
        DEFAULT_MAPLAYER_TYPES.put("icon",
            "com.galrodor.map.geomap.layout.street.top.IconLayer");
        DEFAULT_MAPLAYER_TYPES.put("loadStatus",
            "com.galrodor.map.geomap.layout.street.top.LoadStatusLayer");
        DEFAULT_MAPLAYER_TYPES.put("scaleBar",
            "com.galrodor.map.geomap.layout.street.top.ScaleBarLayer");
        DEFAULT_MAPLAYER_TYPES.put("compass",
            "com.galrodor.map.geomap.layout.street.top.CompassLayer");
        DEFAULT_MAPLAYER_TYPES.put("position",
            "com.galrodor.map.geomap.layout.street.top.PositionLayer");
        DEFAULT_MAPLAYER_TYPES.put("sky",
            "com.galrodor.map.geomap.layout.street.top.skylayer.SkyLayer");
        DEFAULT_MAPLAYER_TYPES.put("statistics",
            "com.galrodor.map.geomap.layout.street.top.StatisticsLayer");
        DEFAULT_MAPLAYER_TYPES.put("coordinate",
            "com.galrodor.map.geomap.layout.street.top.CoordinateLayer");
        DEFAULT_MAPLAYER_TYPES.put("text",
            "com.galrodor.map.geomap.layout.street.top.TextLayer");

        DEFAULT_FEATURELAYER_TYPES = new Hashtable();
        DEFAULT_FEATURELAYER_TYPES.put("sdf",
            "com.galrodor.map.geomap.source.sdf.SDFFeatureLayer");
        
        DEFAULT_TRANSFORM_TYPES = new Hashtable();
        DEFAULT_TRANSFORM_TYPES.put("linear",
            "com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation");
        DEFAULT_TRANSFORM_TYPES.put("robinson",
            "com.galrodor.map.geomap.layout.street.transform.RobinsonPointTransformation");
        DEFAULT_TRANSFORM_TYPES.put("sphere",
            "com.galrodor.map.geomap.layout.street.transform.SpherePointTransformation");
        DEFAULT_TRANSFORM_TYPES.put("mercator",
            "com.galrodor.map.geomap.layout.street.transform.MercatorTransformation");
    }

    /**
     * Profiler keys for the three render paths: full direct rendering, buffered rendering, and
     * animation from the buffer.
     */
    private static String PROFILE_KEY_RENDERING_FULL = "rendering (f)";
    private static String PROFILE_KEY_RENDERING_BUFFER = "rendering (b)";
    private static String PROFILE_KEY_RENDERING_BUFFER_ANIM = "rendering (a)";

    /* *************************** MAP LAYERS ****************************** */

    protected Hashtable street_map_layers = new Hashtable();
    /**
     * draw_order_pattern holds one Vector of layer names per draw group; the label and load
     * patterns are flat Vectors of layer names. updateOrderLists turns these names into layer
     * references.
     */
    protected Vector draw_order_pattern = new Vector();
    protected Vector label_order_pattern = new Vector();
    protected Vector load_order_pattern = new Vector();

    /**
     * draw_order is an ObjectBuffer whose entries are themselves ObjectBuffers, one per draw
     * group; label_order and load_order hold layers directly. All three are rebuilt by
     * updateOrderLists whenever layers are added or removed.
     */
    protected ObjectBuffer draw_order = null;
    protected ObjectBuffer label_order =null;
    protected ObjectBuffer load_order =null;

    /**
     * Scratch array that orderLayers fills and its callers read right away up to
     * ordered_layers_num. Each call overwrites the result of the previous call, so the layers must
     * be consumed before orderLayers runs again.
     */
    protected MapLayer[] ordered_layers = null;
    protected int ordered_layers_num = 0;

    /**
     * Passed to every feature layer's initLabeling and reset before each labeling pass in
     * createLabels.
     */
    protected LabelGeneratorMap label_generator_map =
        new LabelGeneratorMap();

    /**
     * Layers receive the database that is set at the moment they are added, in
     * addMapLayerNoUpdate.
     */
    FeatureDatabase feature_db = null;
    /**
     * Holds features added at runtime. setFeatureDatabase registers this collection with the
     * database, and dispose and setFeatureDatabase remove it again by the name "dynamic".
     */
    FeatureCollection dynamic_features =
        new FeatureCollection("dynamic");
    /**
     * Handed to elevation layers both when they are added and whenever setElevation is called.
     */
    ElevationDatabase elevation = null;

    /**
     * When false, labels are created only when the context is not in fast rendering.
     */
    protected boolean label_at_motion = false;

    protected RenderColor background_color = null;

    /**
     * Limit in bytes that checkClearMemory compares against; Long.MAX_VALUE turns the check off.
     */
    protected long max_memory_usage = 0;

    /**
     * synchronous_load makes render call load itself, auto_load allows loading at all, and the
     * map_buffer flags choose the offline-image render paths.
     */
    boolean synchronous_load = false;
    boolean repaint_on_load = true;
    boolean repaint_on_load_step = true;
    boolean auto_load = true;
    boolean map_buffer = false;
    boolean map_buffer_animation = false;

    // labeling
    protected LabelMatcher labelMatcher = new LabelMatcher();
    
    // projection
    protected DrawPointTransformation transform =
        new LinearPointTransformation();
    /**
     * Shared by whichever transformation is active; the constructor, initTransformation and
     * setTransformation each attach it.
     */
    protected BBClippingEngine clipping_engine =
        new BBClippingEngine();

    // hitting
    protected Vector hit_zones = new Vector();

    // types
    protected TypeToClassMapping maplayer_types = new TypeToClassMapping();
    /**
     * These mappings stay empty until initGlobalProperties fills them, so init must run before
     * layers or transformations are created by type key.
     */
    protected TypeToClassMapping featurelayer_types = new TypeToClassMapping();
    protected TypeToClassMapping  transform_types = new TypeToClassMapping();

    // internal

    FeatureLoadBlock cur_load_block = null;
    /**
     * Cached rendering of the map, recreated whenever the render bounds change size.
     */
    OfflineRenderImage offline_image = null;
    /**
     * Holds the inverse of the center-point matrix saved when the buffer was last drawn. Animation
     * frames multiply the current center-point matrix by it to warp the cached image to the new
     * view.
     */
    AffineMatrix inv_map_buffer_matrix = new AffineMatrix();
    /**
     * transform_matrix and persp_matrix are reused on every animation frame to avoid allocating
     * new matrices.
     */
    AffineMatrix transform_matrix = new AffineMatrix();
    PerspectiveMatrix persp_matrix = new PerspectiveMatrix();
    /**
     * When true, every buffered frame renders the map into the offline image again instead of
     * reusing it.
     */
    boolean update_map_buffer = false;
    
    /**
     * Attaches the clipping engine to the default linear transformation so it is usable before
     * init runs.
     */
    public StreetMapRenderable()
    {
        transform.setClippingEngine(clipping_engine);
    }
    
    /**
     * The order matters: the type tables must be filled before the transformation and layers are
     * created from type keys, and the label generators must exist before feature layers call
     * initLabeling during layer creation.
     */
    public void init(SDFNode argProps, StreamLocator argLocator)
    	throws Exception
    {
    	// global
    	initGlobalProperties(argProps, argLocator);

    	// transformation
    	initTransformation(argProps, argLocator);

    	// label generator
        initLabelGenerators(argProps, argLocator);
    	
    	// init layers
    	initStreetMapLayers(argProps, argLocator);
    }
	
    private void initGlobalProperties(SDFNode argProps,
                                      StreamLocator argLocator)
        throws Exception
    {
    	// Each sub-node may be missing; a null node leaves only the default table in effect.
    	SDFNode sub_props;

        // map layer types
    	sub_props = argProps.getSDFNode("mapLayerTypes", null);
        maplayer_types.init(DEFAULT_MAPLAYER_TYPES, sub_props);
    	
        // feature layer types
    	sub_props = argProps.getSDFNode("featureLayerTypes", null);
        featurelayer_types.init(DEFAULT_FEATURELAYER_TYPES, sub_props);
    	
        // transformation types
    	sub_props = argProps.getSDFNode("transformTypes", null);
        transform_types.init(DEFAULT_TRANSFORM_TYPES, sub_props);
    	
        // background_color may stay null, and in that case renderImpl skips clearing the
        // background.
        background_color = SDFUtil.getColor(argProps, "background", null);
        label_at_motion = argProps.getBoolean("labelAtMotion", false);
        repaint_on_load_step = argProps.getBoolean("repaintOnLoadStep", true);
    }
    
    /**
     * Without a "displayTransformation" node the current transformation is kept. Otherwise a new
     * instance is created, and its view is set from the previous transformation, from the database
     * bounds, or from a fallback.
     */
    private void initTransformation(SDFNode argProps, StreamLocator argLocator)
        throws Exception
    {
    	SDFNode transform_props =
    		argProps.getSDFNode("displayTransformation", null);
    	if (transform_props == null)
        {
            // A transformation with no size gets the fallback display area (0, 0, 180).
            if (transform.getSize() <= 0)
                transform.setDisplayArea(0, 0, 180);
        }
        else
        {
            // With autoAdjust set, old_transform is null, so the view is not copied from the
            // previous transformation and the previous target bounding box is not kept.
            boolean adjust_view = transform_props.getBoolean("autoAdjust", false);
            DrawPointTransformation old_transform;
            
            if (adjust_view) old_transform = null;
            else old_transform = transform;
            
            // The created instance replaces the field, so the clipping engine has to be attached
            // again at the end of this method.
            transform = (DrawPointTransformation)SDFUtil.getInstance
                (transform_props, argLocator,
                 DrawPointTransformation.class, transform_types);
            
            // The view is derived only when the configured transformation has no size of its own.
            if (transform.getSize() <= 0)
            {
               // Example: if the old view had size 10 at position (8, 50) with rotation 30, the
               // new transformation takes those same three values.
               if (old_transform != null && old_transform.getSize() > 0)
                {
                    DoublePoint pos = old_transform.getPosition();
                    double size = old_transform.getSize();
                    double rotation = old_transform.getRotation();
                    transform.setDisplayArea(pos.x, pos.y, size);
                    transform.setRotation(rotation);
                }
                else
                {
                    // When autoAdjust is set, or the old view has no size, the view is fitted to
                    // the database bounds; an empty database falls back to (0, 0, 180).
                    BoundingBox bb = new BoundingBox();
                    feature_db.getBoundingBox(bb);
                    if (!bb.isEmpty()) transform.setDisplayArea(bb);
                    else transform.setDisplayArea(0, 0, 180);
                }
            }
            
            // Keeps the screen target box of the replaced transformation, so the view stays on the
            // same screen area until render resets the box to the perspective bounds.
            if (old_transform != null)
            {
                BoundingBox bb = old_transform.getTargetBoundingBox();
                transform.setTargetBoundingBox(bb);
            }

            transform.setClippingEngine(clipping_engine);
        }
    }

    /**
     * Label generators are configured only when a "labelGenerator" node exists.
     */
    private void initLabelGenerators(SDFNode argProps, StreamLocator argLocator)
        throws Exception
    {
    	SDFNode label_props = argProps.getSDFNode("labelGenerator", null);
    	if (label_props != null)
            label_generator_map.init(label_props, argLocator);
    }

    /**
     * Replaces every layer with the ones listed under "layers", then reads drawGroups, loadOrder
     * and labelOrder and rebuilds the order lists once.
     */
    private void initStreetMapLayers(SDFNode argProps, StreamLocator argLocator)
        throws Exception
    {
        SDFNode layers_props = argProps.getSDFNode("layers");
        // With no "layers" node, the existing layers and orders stay unchanged.
        if (layers_props == null) return;

        // dispose old layers
        Enumeration layers = street_map_layers.elements();
        // All old layers are disposed here, not only feature layers, before the table is cleared.
        while (layers.hasMoreElements())
        {
            MapLayer layer = (MapLayer)layers.nextElement();
            layer.dispose();
        }
        street_map_layers.clear();
        
        // create new layers
        Enumeration keys = layers_props.getKeys();
        // A layer that fails to build is logged and skipped, and the remaining layers are still
        // created.
        while (keys.hasMoreElements())
        {
            String name = (String)keys.nextElement();
            SDFNode layer_props = layers_props.getSDFNode(name);
            try
            {
                MapLayer layer = createStreetMapLayer
                    (name, layer_props, argLocator);
                addMapLayerNoUpdate(layer);
            }
            catch (Exception e)
            {
                Debug.warning("Could not create street map layer with name " +
                              name);
                e.printStackTrace();
            }
        }

        // create draw and label order
        draw_order_pattern = argProps.getVector("drawGroups");
        // drawGroups is read without a default, while loadOrder and labelOrder default to empty
        // lists. Layers not named in any of these lists are appended by updateOrderLists.
        load_order_pattern = argProps.getVector("loadOrder", new Vector());
        label_order_pattern = argProps.getVector("labelOrder", new Vector());
        // addMapLayerNoUpdate does not rebuild the orders, so the orders are built once here after
        // all layers exist.
        updateOrderLists();
    }
    
    /**
     * Builds the class registered for the node's type, assigns the name, and wires feature layers
     * into the shared label generator map.
     */
    private MapLayer createStreetMapLayer(String name, SDFNode argProps,
                                          StreamLocator argLocator)
        throws Exception
    {
        MapLayer layer = (MapLayer)SDFUtil.getInstance
            (argProps, argLocator, MapLayer.class, maplayer_types);
        layer.name = name;
        if (layer instanceof StreetMapLayerFeature)
        {
            StreetMapLayerFeature layer_feature = (StreetMapLayerFeature)layer;
            layer_feature.initLabeling(argProps, label_generator_map);
        }
        return layer;
    }

    /**
     * Registers a layer without rebuilding the order lists; callers must call updateOrderLists
     * afterwards.
     */
    protected void addMapLayerNoUpdate(MapLayer layer)
    {
        // A layer already registered under the same name is disposed first. Because this goes
        // through removeMapLayer, it also rebuilds the orders and requests rendering when a layer
        // existed.
        removeMapLayer(layer.name);
        // With this listener, any change in the layer calls mapLayerChanged, which requests
        // rendering.
        layer.addStreetMapLayerLayerChangedListener(this);
        if (layer instanceof StreetMapLayerDatabase)
        {
            StreetMapLayerDatabase layer_feature = (StreetMapLayerDatabase)layer;
            layer_feature.setFeatureDatabase(feature_db);
        }
        if (layer instanceof StreetMapLayerElevation)
        {
            StreetMapLayerElevation layer_elevation = (StreetMapLayerElevation)layer;
            layer_elevation.setElevation(elevation);
        }
        street_map_layers.put(layer.name, layer);
    }

    /**
     * The dynamic collection is removed from feature_db, if one was set. The object is unusable
     * afterwards.
     */
    public synchronized void dispose()
    {
        // layers
        Enumeration e = street_map_layers.keys();
        // Each layer is removed and unregistered through disposeMapLayer before the fields are
        // cleared.
        while (e.hasMoreElements())
        {
            String key = e.nextElement().toString();
            disposeMapLayer(key);
        }

        // dynamic
        if (feature_db != null)
            feature_db.removeFeatureCollection(dynamic_features.getName());
        // The dynamic collection is taken out of the database before it is disposed.
        dynamic_features.dispose();
        dynamic_features = null;
        
        // database
        feature_db = null;

        // layers and order
        street_map_layers = null;
        draw_order_pattern = null;
        draw_order = null;
        label_order_pattern = null;
        label_order = null;
        load_order_pattern = null;
        load_order = null;

        // Fields are nulled so that the dispose contract holds; any later call that reads them
        // fails.
        background_color = null;
        transform = null;
        elevation = null;

        // labeling
        labelMatcher = null;
        label_generator_map.dispose();
        label_generator_map = null;

        // projection
        transform = null;
        clipping_engine = null;

        // hitting
        hit_zones = null;

        // types
        maplayer_types = null;
        featurelayer_types = null;
        transform_types = null;

        // internal
        offline_image = null;
        
        // final call
        super.dispose();
    }

    /**
     * Rebuilds draw_order, label_order and load_order from the name patterns. Every registered
     * layer ends up in some draw group and in both lists, and ordered_layers becomes large enough
     * for the biggest of them.
     */
    private void updateOrderLists()
    {
        // draw
        draw_order = new ObjectBuffer();
        int i;
        // Names of layers that do not exist are dropped, and a group that ends up empty is not
        // added.
        for(i = 0; i < draw_order_pattern.size(); i++)
        {
            Vector group = (Vector)draw_order_pattern.elementAt(i);
            ObjectBuffer elem_order = createOrderVector(group);
            if (elem_order.size > 0)
                draw_order.addObject(elem_order);
        }

        // other
        label_order = createOrderVector(label_order_pattern);
        // label_order and load_order are built before the loop below, which appends missing layers
        // to them.
        load_order = createOrderVector(load_order_pattern);

        // add layers left out
        Enumeration e = street_map_layers.keys();
        // Example: layers a, b and c with drawGroups [[a, b]] give draw_order [[a, b], [c]], and c
        // is also appended to the load and label orders.
        while (e.hasMoreElements())
        {
            MapLayer layer = (MapLayer)street_map_layers.get(e.nextElement());
            // A layer counts as placed if any draw group contains it; only a layer found in none
            // reaches the i >= size check below.
            for(i = 0; i < draw_order.size; i++)
            {
                ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
                if (group.indexOf(layer) >= 0) break;
            }
            // Each unplaced layer gets its own one-layer group after the configured groups, in the
            // table's enumeration order.
            if (i >= draw_order.size)
            {
                ObjectBuffer group = new ObjectBuffer();
                group.addObject(layer);
                draw_order.addObject(group);
            }
            if (load_order.indexOf(layer) < 0)
                load_order.addObject(layer);
            if (label_order.indexOf(layer) < 0)
                label_order.addObject(layer);
        }

        // adjust order vector length
        int max_order_num = 0;
        // orderLayers writes into ordered_layers without bounds checks, so the array has to be at
        // least as long as the largest group or list.
        for(i = 0; i < draw_order.size; i++)
        {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            max_order_num = Math.max(max_order_num, group.size);
        }
        max_order_num = Math.max(max_order_num, label_order.size);
        max_order_num = Math.max(max_order_num, load_order.size);
        // The array only grows; a shorter requirement reuses the existing array.
        if (ordered_layers == null || ordered_layers.length < max_order_num)
            ordered_layers = new MapLayer[max_order_num];
    }

    /**
     * Converts a list of names into the matching registered layers, keeping their order and
     * skipping unknown names.
     */
    private ObjectBuffer createOrderVector(Vector order_patterns)
    {
        ObjectBuffer result = new ObjectBuffer();
        for (int index =0; index < order_patterns.size(); index++)
        {
            String name = (String)order_patterns.elementAt(index);
            Object layer = street_map_layers.get(name);
            if (layer == null) continue;
            result.addObject(layer);
        }
        return result;
    }

    /**
     * Fills ordered_layers with the layers of order that should take part right now, optionally in
     * reverse order, and sets ordered_layers_num to their count.
     */
    public void orderLayers(ObjectBuffer order, RenderContext context,
                            DrawPointTransformation transform,
                            boolean revert)
    {
        ordered_layers_num = 0;
        for(int i = 0; i < order.size; i++)
        {
            // With revert set, index 0 takes the last element, so a group [a, b, c] comes out as
            // c, b, a.
            MapLayer layer = (MapLayer)(revert ?
                                        order.obj[order.size - i -1] :
                                        order.obj[i]);
            // A null context skips the motion check. During fast rendering, layers without
            // draw_at_motion are left out.
            if (context != null &&
                context.fast_rendering &&
                !layer.draw_at_motion)
                continue;
            if (!layer.enabled) continue;
            // A null transformation skips the scale check. abortLoading relies on this to reach
            // every enabled layer in the load order.
            if (transform != null)
            {
                Interval interval = layer.visible_interval;
                if (interval != null)
                {
                    double ppu = transform.detail_ppu;
                    // The interval bounds are inclusive: with interval [2, 10], a detail_ppu of 10
                    // keeps the layer, while 12 or 1.5 drops it.
                    if (interval.min > ppu || ppu > interval.max)
                        continue;	    
                }
            }
            ordered_layers[ordered_layers_num++] = layer;
        }
    }

    /**
     * Moves the dynamic collection from the previous database to the new one. A failure to add it
     * is only printed, and the database field is still replaced.
     */
    public void setFeatureDatabase(FeatureDatabase database)
    {
        // The collection is removed by the literal name "dynamic", which is the name
        // dynamic_features was created with.
        if (feature_db != null)
            feature_db.removeFeatureCollection("dynamic");
        feature_db = database;
        try
        {
            feature_db.addFeatureCollection(dynamic_features);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the database for layers added later and pushes it into every elevation layer already
     * registered.
     */
    public void setElevation(ElevationDatabase elevation)
    {
        this.elevation = elevation;
        Enumeration e = street_map_layers.elements();
        while (e.hasMoreElements())
        {
            Object el = e.nextElement();
            if (el instanceof StreetMapLayerElevation)
                ((StreetMapLayerElevation)el).setElevation(elevation);
        }
    }

    public ElevationDatabase getElevation()
    {
        return elevation;
    }

    public FeatureDatabase getFeatureDatabase()
    {
        return feature_db;
    }

    public void addDynamicFeature(Feature feature)
    {
        dynamic_features.addFeature(feature);
    }

    public void removeDynamicFeature(long id)
    {
        dynamic_features.removeFeature(id);
    }

    /**
     * Matching features are collected first and removed in a second pass, so the collection is not
     * changed while its enumeration is still being read.
     */
    public void removeDynamicFeatures(String type)
    {
        FeatureEnumeration feature_enum = dynamic_features.getFeatures();
        // Features are matched by exact, case-sensitive equality of type.
        ObjectBuffer feature_vec = new ObjectBuffer();
        while(true)
        {
            Feature feature = feature_enum.nextFeature();
            if (feature == null) break;
            if (feature.type.equals(type))
                feature_vec.addObject(feature);
        }
        for(int i = 0; i < feature_vec.size; i++)
            removeDynamicFeature(((Feature)feature_vec.obj[i]).id);
    }

    public Feature getDynamicFeature(long id)
    {
        return dynamic_features.getFeature(id);
    }

    public MapLayer getMapLayer(String name)
    {
        return (MapLayer)street_map_layers.get(name);
    }

    public Enumeration getMapLayers()
    {
        return street_map_layers.elements();
    }
  
    /**
     * Builds the layer from SDF like init does and registers it; any exception from creation
     * reaches the caller.
     */
    public void addMapLayer(String name, SDFNode argProps,
                            StreamLocator argLocator)
        throws Exception
    {
        MapLayer layer = createStreetMapLayer(name, argProps, argLocator);
        addMapLayer(layer);
    }
    
    /**
     * Unlike addMapLayerNoUpdate, this rebuilds the order lists right away and requests rendering.
     */
    public void addMapLayer(MapLayer layer)
    {
        addMapLayerNoUpdate(layer);
        updateOrderLists();
        requestRendering();
    }
    
    /**
     * Removes the layer only if it is the exact instance registered under its name, so an outdated
     * reference cannot remove a layer that replaced it.
     */
    public void removeMapLayer(MapLayer layer)
    {
        if (getMapLayer(layer.name) == layer)
            removeMapLayer(layer.name);
    }

    /**
     * Returns null and does nothing more when no layer has that name; otherwise it rebuilds the
     * orders, requests rendering and returns the removed layer.
     */
    public MapLayer removeMapLayer(String name)
    {
        MapLayer layer = disposeMapLayer(name);
        if (layer == null) return null;
        updateOrderLists();
        requestRendering();
        return layer;
    }

    /**
     * Takes the layer out of the table and detaches this renderable as its listener without
     * touching the order lists; callers must rebuild them.
     */
    protected MapLayer disposeMapLayer(String name)
    {
        MapLayer layer = (MapLayer)street_map_layers.remove(name);
        if (layer == null) return null;
        layer.removeStreetMapLayerChangedListener(this);
        // Only feature layers are disposed here; other layer types are just unregistered.
        if (layer instanceof StreetMapLayerFeature)
        {
            StreetMapLayerFeature layer_feature = (StreetMapLayerFeature)layer;
            layer_feature.dispose();
        }
        return layer;
    }

    public DrawPointTransformation getTransformation()
    {
        return transform;
    }

    /**
     * The clipping engine is attached to the new transformation because rendering and loading use
     * the same clipping engine.
     */
    public void setTransformation(DrawPointTransformation argTransform)
    {    
        transform = argTransform;
        transform.setClippingEngine(clipping_engine);
    }
    
    /**
     * Does nothing when the layer is missing or already in the requested state.
     */
    public void setLayerEnabled(String name, boolean value)
    {
        MapLayer layer = getMapLayer(name);
        if (layer == null) return;
        if (value == layer.isEnabled()) return;
        // When a feature layer is switched on under asynchronous auto-loading, its data for the
        // current view is requested at once, with this object receiving the load events.
        if (value && !synchronous_load && auto_load &&
            layer instanceof StreetMapLayerFeature)
        {
            FeatureLoadRequest[] requests =
                ((StreetMapLayerFeature)layer).getFeatureLoadRequests
                (getTransformation());
            feature_db.requestLoading
                (new FeatureLoadBlock(requests), this);
        }
        // The layer is enabled after the load request is issued, and a repaint is then requested.
        layer.setEnabled(value);
        requestRendering();
    }

    /**
     * Switches every layer whose name matches the wildcard pattern. Load requests from all newly
     * enabled feature layers are gathered into one block, and at most one repaint is requested.
     */
    public void setLayerEnabledWildcard(String pattern, boolean value)
    {
        WildcardMatcher matcher = new WildcardMatcher(pattern);
        Enumeration layers = street_map_layers.elements();
        ObjectBuffer loadRequests;
        // Loading is only gathered when enabling under asynchronous auto-load. A null buffer means
        // no load requests are made.
        if (value && !synchronous_load && auto_load) loadRequests = new ObjectBuffer();
        else loadRequests = null;
        boolean rendering = false;
        while(layers.hasMoreElements())
        {
            MapLayer layer = (MapLayer)layers.nextElement();
            // Layers already in the target state are skipped before the pattern is tested, so they
            // cause neither a repaint nor a load.
            if (layer.isEnabled() == value) continue;
            if (!matcher.matches(layer.getName())) continue;
            layer.setEnabled(value);
            rendering = true;
            if (loadRequests != null && layer instanceof StreetMapLayerFeature)
            {
                FeatureLoadRequest[] requests =
                    ((StreetMapLayerFeature)layer).getFeatureLoadRequests
                    (getTransformation());
                loadRequests.addObjects(requests);
            }
        }
        // No block is sent when no matching feature layer produced requests.
        if (loadRequests != null && loadRequests.size > 0)
        {
            FeatureLoadRequest[] requestArray =
                new FeatureLoadRequest[loadRequests.size];
            loadRequests.toArray(requestArray);
            feature_db.requestLoading(new FeatureLoadBlock(requestArray), this);
        }
        if (rendering) requestRendering();
    }
    
    public boolean isLayerEnabled(String name)
    {
        MapLayer layer = getMapLayer(name);
        return layer == null ? false : layer.isEnabled();
    }

    /**
     * Produces text such as "roads=true,water=false", in the enumeration order of the layer table.
     */
    public String getLayersString()
    {
        String layers_str = new String();
        Enumeration layers = street_map_layers.elements();
        while (layers.hasMoreElements())
        {
            MapLayer layer = (MapLayer)layers.nextElement();
            if (layers_str.length() > 0)
                layers_str += ",";
            layers_str +=
                layer.getName() +
                "=" +
                layer.isEnabled();
        }
        return layers_str;
    }

    /**
     * Builds a multi-line summary of the scale values, the position, the size and the source
     * bounding boxes, followed by the database statistics and the load block that the current view
     * would request.
     */
    public String getStatisticString(RenderEngine engine,
                                     DrawPointTransformation argTransform)
    {
        String result = new String();
        result += "PPU: " + transform.readonly_ppu +
            " (detail " + transform.detail_ppu +
            ", quality " + transform.quality_ppu +
            ")\n";
        DoublePoint position = transform.getPosition();
        result += "Center: " + position +
            ")\n";
        result += "Size: " + transform.getSize() + "\n";
        BoundingRegion bb = transform.getSourceBoundingBoxes();
        result += "BB: " + bb + "\n";
        result += feature_db.getStatistics();
        // getFeatureLoadBlock may return null, which the string concatenation prints as "null".
        result += "Load Request:\n" + getFeatureLoadBlock(engine, argTransform);
        return result;
    }

    public boolean isSynchronousLoad()
    {
        return synchronous_load;
    }

    public void enableSynchronousLoad(boolean value)
    {
        synchronous_load = value;
    }

    public void enableRepaintOnLoad(boolean value)
    {
        repaint_on_load = value;
    }

    public boolean isRepaintOnLoad()
    {
        return repaint_on_load;
    }

    public void enableRepaintOnLoadStep(boolean value)
    {
        repaint_on_load_step = value;
    }

    public boolean isRepaintOnLoadStep()
    {
        return repaint_on_load_step;
    }

    public boolean isAutoLoad()
    {
        return auto_load;
    }

    public void enableAutoLoad(boolean value)
    {
        auto_load = value;
    }

    public void enableMapBuffer(boolean value)
    {
        map_buffer = value;
    }

    public boolean isMapBuffer()
    {
        return map_buffer;
    }

    public void enableMapBufferAnimation(boolean value)
    {
        map_buffer_animation = value;
    }

    public boolean isMapBufferAnimation()
    {
        return map_buffer_animation;
    }

    /**
     * Sets the largest extension requested by any layer on the transformation, so data or drawing
     * can extend past the visible target box.
     */
    protected void updateTargetBBExtension(DrawPointTransformation transform)
    {
        transform.setTargetBoundingBoxExtension
            (getTargetBBExtension(transform));
    }
    
    /**
     * The maximum of getTransformTargetBBExtension over every layer in draw_order, which holds
     * every registered layer, including disabled ones. For extensions 0, 5 and 12 the result is
     * 12. It never goes below 0.
     */
    protected double getTargetBBExtension(DrawPointTransformation transform)
    {
        double extension = 0;
        for(int i = 0; i < draw_order.size; i++)
        {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            for(int j = 0; j < group.size; j++)
            {
                MapLayer layer = (MapLayer)group.obj[j];
                double cur_ext = layer.getTransformTargetBBExtension(transform);
                if (cur_ext > extension) extension = cur_ext;
            }
        }
        return extension;
    }

    /**
     * Starts an asynchronous load for the given view: it syncs the target box, aborts the running
     * load, sends a new feature block to the database, and then lets layers and a loading-capable
     * engine start their own loads.
     */
    public void requestLoading(RenderEngine engine,
                               DrawPointTransformation argTransform)
    {
        // An invalid transformation requests nothing and leaves the current load running.
        if (!argTransform.isValid()) return;

        // The target box is changed only when it differs from the engine's perspective bounds.
        BoundingBox bounds = engine.getPerspectiveBounds();
        if (!argTransform.getTargetBoundingBox().equals(bounds))
            argTransform.setTargetBoundingBox(bounds);
        
        updateTargetBBExtension(argTransform);
        
        // Aborting first makes cur_load_block refer only to the newest block, so earlier views do
        // not keep loading.
        abortLoading(engine);
        cur_load_block = getFeatureLoadBlock(engine, argTransform);
        if (cur_load_block != null) feature_db.requestLoading(cur_load_block, this);

        // The layer passes use the load order, filtered by scale but not by motion because the
        // context is null.
        orderLayers(load_order, null, argTransform, false);
        for(int i = 0; i < ordered_layers_num; i++)
            ordered_layers[i].requestLoad(argTransform);
        // The engine takes part only if it implements RenderEngineExtLoad.
        if (engine instanceof RenderEngineExtLoad)
            ((RenderEngineExtLoad)engine).requestLoad(argTransform);
    }
    
    /**
     * Also syncs the live transformation's target box, then starts the load with a transformation
     * obtained from cloneTransform instead of the live one.
     */
    public void requestLoading(RenderEngine engine)
    {
        BoundingBox bounds = engine.getPerspectiveBounds();
        if (!transform.getTargetBoundingBox().equals(bounds))
            transform.setTargetBoundingBox(bounds);
        
        DrawPointTransformation local_transform = transform.cloneTransform();
        requestLoading(engine, local_transform);
    }
    
    /**
     * Aborts the current feature block if there is one, then calls abortLoad on every enabled
     * layer in the load order regardless of scale, and finally on the engine if it supports
     * loading.
     */
    public void abortLoading(RenderEngine engine)
    {
        if (cur_load_block != null)
            feature_db.abort(cur_load_block);
        // cur_load_block is not cleared here, so a later abort passes the same block to the
        // database again.
        orderLayers(load_order, null, null, false);
        for(int i = 0; i < ordered_layers_num; i++)
            ordered_layers[i].abortLoad();
        if (engine instanceof RenderEngineExtLoad)
            ((RenderEngineExtLoad)engine).abortLoad();
    }
    
    /**
     * Synchronous counterpart of requestLoading. It frees memory if needed, loads layer resources,
     * loads features through the database, and then runs each layer's load and the engine's load.
     */
    public void load(RenderEngine engine, DrawPointTransformation argTransform)
        throws Exception
    {
        BoundingBox bounds = engine.getPerspectiveBounds();
        if (!argTransform.getTargetBoundingBox().equals(bounds))
            argTransform.setTargetBoundingBox(bounds);
        
        updateTargetBBExtension(argTransform);

        // The memory check runs before new data is loaded, so the space is freed ahead of the
        // load.
        checkClearMemory(argTransform);
        loadResources(argTransform);
        FeatureLoadBlock requests = getFeatureLoadBlock(engine, argTransform);
        // A null block comes either from an invalid transformation or from having no visible
        // feature layers; in both cases only a warning is logged and the layer loads still run.
        if (requests != null) feature_db.load(requests);
        else Debug.warning("invalid request in StreetMapRenderable.load(" +
                           argTransform.toString() + ")");
        orderLayers(load_order, null, argTransform, false);
        for(int i = 0; i < ordered_layers_num; i++)
            ordered_layers[i].load(argTransform);
        if (engine instanceof RenderEngineExtLoad)
            ((RenderEngineExtLoad)engine).load(argTransform);
    }
    
    /**
     * Loads for a transformation obtained from cloneTransform of the live one.
     */
    public void load(RenderEngine engine)
        throws Exception
    {
        DrawPointTransformation local_transform = transform.cloneTransform();
        load(engine, local_transform);
    }

    /**
     * Calls loadResources on each enabled layer in the load order that is visible at the
     * transformation's scale.
     */
    protected void loadResources(DrawPointTransformation argTransform)
    {
        orderLayers(load_order, null, argTransform, false);
        for(int i = 0; i < ordered_layers_num; i++)
            ordered_layers[i].loadResources(argTransform);
    }
    
    /**
     * Collects the load requests of every feature layer that is enabled and visible at this scale,
     * in load order. It returns null when the transformation is invalid or no requests exist.
     */
    protected synchronized FeatureLoadBlock getFeatureLoadBlock
        (RenderEngine engine, DrawPointTransformation argTransform)
    {
        // The extension is applied before the layers build their requests, so the requests cover
        // the extended target box.
        updateTargetBBExtension(argTransform);
        if (argTransform.isValid())
        {
            Vector request_vec = new Vector();
            // This call overwrites ordered_layers, so callers must not be iterating that array
            // when they call this method.
            orderLayers(load_order, null, argTransform, false);
            int i; for(i = 0; i < ordered_layers_num; i++)
            {
                MapLayer layer = ordered_layers[i];
                if (layer instanceof StreetMapLayerFeature)
                {
                    FeatureLoadRequest[] requests =
                        ((StreetMapLayerFeature)layer).getFeatureLoadRequests
                        (argTransform);
                    int j; for(j = 0; j < requests.length; j++)
                        request_vec.addElement(requests[j]);
                }
            }
            // Returning null instead of an empty block lets callers skip the database call.
            if (request_vec.size() == 0) return null;
            FeatureLoadRequest[] request_array =
                new FeatureLoadRequest[request_vec.size()];
            for(i = 0; i < request_array.length; i++)
                request_array[i] = (FeatureLoadRequest)request_vec.elementAt(i);
            return new FeatureLoadBlock(request_array);
        }
        else
        {
            Debug.warning("invalid transformation in " +
                          "StreetMapRenderable.getLoadRequests(): " +
                          argTransform.toString());
            return null;
        }
    }

    /**
     * Turns database request events into renderable events and, when allowed, into repaints; it is
     * the listener for every block this class sends.
     */
    public void handleRequestEvent(RequestEvent event)
    {
        // forward load start / load finish to renderable listeners
        if (event.type == RequestEvent.TYPE_REQUESTS_STARTED)
            fireRenderableEvent(new MapRenderableEvent(this, MapRenderableEvent.LOADING_STARTED));
        else if (event.type == RequestEvent.TYPE_REQUESTS_DONE ||
                 event.type == RequestEvent.TYPE_REQUESTS_ABORTED ||
                 event.type == RequestEvent.TYPE_REQUESTS_ERROR)
            fireRenderableEvent(new MapRenderableEvent(this, MapRenderableEvent.LOADING_DONE));

        // With synchronous load, render already loads before drawing, so load events never trigger
        // a repaint. A request step repaints only when repaintOnLoadStep is set.
        if (!repaint_on_load || synchronous_load) return;
        // A step repaints only when repaint_on_load_step is set, while done, aborted and error
        // always repaint. A started event never repaints.
        if ((event.type == RequestEvent.TYPE_REQUESTS_STEP &&
             repaint_on_load_step) ||
            event.type == RequestEvent.TYPE_REQUESTS_ERROR ||
            event.type == RequestEvent.TYPE_REQUESTS_ABORTED ||
            event.type == RequestEvent.TYPE_REQUESTS_DONE)
            requestRendering();
    }

    /**
     * Gathers the feature selectors of the visible, enabled feature layers in load order. It
     * returns an empty array when there are none and null when the transformation is invalid.
     */
    public FeatureSelector[] 
        getFeatureSelectors(DrawPointTransformation argTransform)
    {
        if (argTransform.isValid())
        {
            updateTargetBBExtension(argTransform);
            Vector selector_vec = new Vector();
            // Uses the same layer filter as getFeatureLoadBlock, so the selectors match what would
            // be loaded for this view.
            orderLayers(load_order, null, argTransform, false);
            int i; for(i = 0; i < ordered_layers_num; i++)
            {
                MapLayer layer = ordered_layers[i];
                if (layer instanceof StreetMapLayerFeature)
                {
                    FeatureSelector[] selectors =
                        ((StreetMapLayerFeature)layer).getFeatureSelectors
                        (argTransform);
                    int j; for(j = 0; j < selectors.length; j++)
                        selector_vec.addElement(selectors[j]);
                }
            }
            FeatureSelector[] selector_array =
                new FeatureSelector[selector_vec.size()];
            for(i = 0; i < selector_array.length; i++)
                selector_array[i] = (FeatureSelector)selector_vec.elementAt(i);
            return selector_array;
        }
        else
        {
            return null;
        }
    }

    public FeatureSelector[] getFeatureSelectors()
    {
        return getFeatureSelectors(transform);
    }

    public FeatureEnumeration getFeatures(DrawPointTransformation argTransform)
    {
        FeatureSelector[] selectors = getFeatureSelectors(argTransform);
        // An invalid transformation gives null selectors, which getFeatures passes on as a null
        // result.
        return selectors != null ? feature_db.getFeatures(selectors) : null;
    }

    public FeatureEnumeration getFeatures()
    {
        return getFeatures(transform);
    }

    public void clearMemory()
    {
        clearMemory(null);
    }

    /**
     * Lets every layer free memory, then trims the feature database. With a valid transformation
     * it calls clearFeaturesUpTo with that view's selectors; with a null or invalid one it clears
     * all features.
     */
    public void clearMemory(DrawPointTransformation argTransform)
    {
        // Every registered layer is asked, enabled or not, and is passed the possibly null
        // transformation.
        Enumeration e = street_map_layers.elements();
        while(e.hasMoreElements())
        {
            MapLayer layer = (MapLayer)e.nextElement();
            layer.clearMemory(argTransform);
        }
        int old_size = feature_db.getSize();
        // An empty database is left alone.
        if (old_size > 0)
        {
            if (argTransform != null && argTransform.isValid())
            {
                FeatureSelector[] selector_array =
                    getFeatureSelectors(argTransform);
                feature_db.clearFeaturesUpTo(selector_array);
                int new_size = feature_db.getSize();
                int removed = old_size - new_size;
            }
            else feature_db.clearFeatures();
        }
    }

    /**
     * Any change reported by a layer simply schedules a new render.
     */
    public void mapLayerChanged(MapLayer layer)
    {
        requestRendering();
    }

    /**
     * The value is in bytes, as compared with getUsedMemory; Long.MAX_VALUE disables the check.
     */
    public void setMaximumMemoryUsage(long max)
    {
        max_memory_usage = max;
    }

    /**
     * Heap currently in use: with a total of 512 MB and 128 MB free, this returns 384 MB.
     */
    private long getUsedMemory()
    {
        return Runtime.getRuntime().totalMemory() - 
            Runtime.getRuntime().freeMemory();
    }

    public void checkClearMemory()
    {
        checkClearMemory(transform);
    }

    /**
     * Clears memory for the given view once used heap passes 80 percent of the limit. With a limit
     * of 1,000,000 bytes the threshold is 800,000, and with the default limit of 0 any positive
     * usage passes it.
     */
    public void checkClearMemory(DrawPointTransformation argTransform)
    {
        if (max_memory_usage == Long.MAX_VALUE) return;
        long used_memory = getUsedMemory();
        if (used_memory > max_memory_usage * 0.8)
            clearMemory(argTransform);
    }
    
    /**
     * While set, every buffered render draws into the offline image again instead of reusing the
     * cached picture.
     */
    public void enableMapBufferUpdate(boolean value)
    {
        update_map_buffer = value;
    }
    
    /**
     * Draws one frame. With synchronous auto-loading it loads first, then syncs the target box and
     * picks one of three paths: direct rendering, buffered rendering, or animation from the
     * buffer. Top overlays come last, drawn on the main engine.
     */
    public void render(RenderContext context, RenderEngine engine)
    {
        // Load errors are printed and rendering goes on with whatever data is present.
        if (synchronous_load && auto_load)
        {
            try { load(engine); }
            catch (Exception e) { e.printStackTrace(); }
        }

        long startTime = 0;
        if (Profiler.enabled) startTime = System.currentTimeMillis();

        // adjust transformation
        BoundingBox bounds = engine.getRenderBounds();
        // The render bounds size the offline image, while the perspective bounds become the
        // transformation's target box.
        BoundingBox perspBounds = engine.getPerspectiveBounds();
        if (!transform.getTargetBoundingBox().equals(perspBounds)) {
            transform.setTargetBoundingBox(perspBounds);
        }

        // check transformation
        if (!transform.isValid()) return;

        // render
        DrawPointTransformation localTransform = transform;
        String profilerKey;
        // The buffer paths are used only when buffering is on and the engine can create offline
        // images.
        if (map_buffer && engine.supportsOfflineImages()) {

            boolean validBuffer = true;
            // The image is recreated when its size differs from the render bounds after truncation
            // to int (for example, bounds of 800.7 give 800 pixels). A new image has no map drawn
            // in it yet, so it is marked invalid.
            if (offline_image == null ||
                offline_image.getWidth() != (int)bounds.dx ||
                offline_image.getHeight() != (int)bounds.dy) {
                offline_image =
                    engine.createOfflineRenderImage((int)bounds.dx, (int)bounds.dy);
                validBuffer = false;
            }

            // Animation reuses the cached image only if it was valid before this frame. Otherwise
            // the buffered branch below redraws the map.
            if (validBuffer && map_buffer_animation && 
                context.isFastRendering()) {

                profilerKey = PROFILE_KEY_RENDERING_BUFFER_ANIM;

                // render animation
                engine.setRenderQuality(RenderEngine.RENDER_QUALITY_LOW);
                engine.setColor(background_color);
                engine.clear();

                // transform_matrix becomes the current center-point matrix multiplied by the
                // inverse saved when the buffer was drawn, which is the motion since then.
                localTransform.getCenterPointMatrix(transform_matrix);
                transform_matrix.multiply(inv_map_buffer_matrix);

                PerspectiveMatrix old_matrix = engine.getMatrix();
                // With an engine matrix M the warp is applied as M times the motion times the
                // inverse of M, so it acts in the same space the image was drawn in.
                if (old_matrix != null) {
                    PerspectiveMatrix inv_old_matrix =
                        new PerspectiveMatrix(old_matrix);
                    inv_old_matrix.invert();
                    persp_matrix.setTo(old_matrix);
                    persp_matrix.multiply(transform_matrix);
                    persp_matrix.multiply(inv_old_matrix);
                } else {
                    // Without an engine matrix, the motion matrix is used as is.
                    persp_matrix.setTo(transform_matrix);
                }
                
                // The engine's matrix is set only to draw the image and restored right afterwards,
                // so later drawing such as paintTop uses the original matrix.
                engine.setMatrix(persp_matrix);
                engine.renderImage(offline_image, 0, 0);
                engine.setMatrix(old_matrix);

            } else {

                // Redraws the offline image when it is invalid or when updates are forced, then
                // copies it to the screen.
                profilerKey = PROFILE_KEY_RENDERING_BUFFER;

                // render buffer
                PerspectiveMatrix matrix = engine.getMatrix();

                // get backward matrices
                if (map_buffer_animation) {
                    // Saves the inverse of this view's center-point matrix so that later animation
                    // frames can compute how far the view has moved.
                    localTransform.getCenterPointMatrix(inv_map_buffer_matrix);
                    inv_map_buffer_matrix = inv_map_buffer_matrix.invert();
                }

                // render image
                if (!validBuffer || update_map_buffer) {
                    // The image engine gets the screen engine's matrix, so the cached picture
                    // matches a direct rendering.
                    RenderEngine image_engine = offline_image.getRenderEngine();
                    image_engine.setMatrix(matrix);
                    renderImpl(context, offline_image.getRenderEngine(),
                               localTransform);
                }

                // The image is already in screen space, so it is drawn with a null matrix and the
                // old matrix is restored afterwards.
                engine.setMatrix(null);
                engine.renderImage(offline_image, 0, 0);
                engine.setMatrix(matrix);
            }
        } else {

            profilerKey = PROFILE_KEY_RENDERING_FULL;

            // no offline rendering -> directly render to engine
            renderImpl(context, engine, localTransform);
        }
            
        // top render
        for(int i = 0; i < draw_order.size; i++) {
            // paintTop runs on the main engine for every path, group by group, so overlays are
            // never part of the cached image.
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, localTransform, false);
            for(int j = 0; j < ordered_layers_num; j++) {
                ordered_layers[j].paintTop(context, engine, localTransform);
            }
        }

        // output profiler
        if (Profiler.enabled && profilerKey != null) {
            // The elapsed time is logged under the key of the path that was taken, together with
            // the view description.
            long time_diff = System.currentTimeMillis() - startTime;
            Profiler.output(profilerKey, time_diff, localTransform.toString());
        }
    }
    
    /**
     * Renders the map into the given engine in fixed passes: background, preparation, labeling,
     * per-group painting by z-level, symbols, labels, hit zones and foreground. Each pass walks
     * the draw groups in order.
     */
    public void renderImpl(RenderContext context, RenderEngine engine,
                           DrawPointTransformation localTransform)
    {
        // calc extension
        double extension = getTargetBBExtension(localTransform);
        
        // tell engine about map
        if (engine instanceof RenderEngineExtMapRenderable)
        {
            ((RenderEngineExtMapRenderable)engine).setMapRenderable(this);
        }
        
        // set render quality
        if (context.isFastRendering()) {
            // Fast rendering, as during motion, uses low quality; otherwise high quality is used.
            engine.setRenderQuality(RenderEngine.RENDER_QUALITY_LOW);
        } else {
            engine.setRenderQuality(RenderEngine.RENDER_QUALITY_HIGH);
        }

        // clear screen with background color
        localTransform.setTargetBoundingBoxExtension(extension);
        // With no background color the engine is not cleared; renderBackground is still called.
        if (background_color != null) {
            engine.setColor(background_color);
            engine.clear();
        }

        // prepare render
        engine.renderBackground();
        // The preparation pass lets every visible layer prepare before any painting, so the paint
        // passes can rely on it.
        int i;
        for(i = 0; i < draw_order.size; i++) {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, localTransform, false);
            for(int j = 0; j < ordered_layers_num; j++) {
                ordered_layers[j].preparePaint(context, engine, localTransform);
            }
        }

        // label
        localTransform.setTargetBoundingBoxExtension(0);
        // Labels are placed against the target box without the extension, and the extension is
        // restored before painting.
        LabelMatcher labeler = null;
        // Without labelAtMotion, fast frames skip labeling entirely and labeler stays null, so no
        // labels are painted.
        if (label_at_motion || !context.isFastRendering()) {
            labeler = labelMatcher;
            createLabels(context, engine, localTransform, labeler);
        }
        localTransform.setTargetBoundingBoxExtension(extension);

        // render
        for(i = 0; i < draw_order.size; i++) {
            // Within a group, each layer's plain paint runs first, then the z-levels follow.
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, localTransform, false);
            int j;
            for(j = 0; j < ordered_layers_num; j++) {
                ordered_layers[j].paint(context, engine, localTransform);
            }

            // z levels (negative == lower, positive = upper)
            for (int z = MapLayer.MIN_Z; z <= MapLayer.MAX_Z; z++) {
                // At each z-level the group's borders are drawn for all layers, then fills, then
                // centers. A layer's fill therefore covers borders of other layers at the same
                // level, and higher levels cover lower ones.
                for(j = 0; j < ordered_layers_num; j++) {
                    if (ordered_layers[j].hasZLevel(z)) {
                        ordered_layers[j].paintBorders(context, engine, localTransform, z);
                    }
                }
                for(j = 0; j < ordered_layers_num; j++) {
                    if (ordered_layers[j].hasZLevel(z)) {
                        ordered_layers[j].paintFills(context, engine, localTransform, z);
                    }
                }
                for(j = 0; j < ordered_layers_num; j++) {
                    if (ordered_layers[j].hasZLevel(z)) {
                        ordered_layers[j].paintCenters(context, engine, localTransform, z);
                    }
                }
            }
        }

        // paint symbols
        for(i = 0; i < draw_order.size; i++) {
            // Symbols are painted only after every group's geometry, so they appear above all
            // lines and areas.
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, localTransform, false);
            int j;
            for(j = 0; j < ordered_layers_num; j++) {
                ordered_layers[j].paintSymbols(context, engine, localTransform);
            }
        }

        // Labels come after symbols, so they are drawn on top of all map content.
        if (labeler != null) labeler.paintLabels(engine);
        // Hit zones are rebuilt from this render, so they match the frame just drawn.
        computeHitZones(context, engine, localTransform);

        // overlay render
        engine.renderForeground();
    }

    /**
     * Replaces the hit zone list with the zones added by the layers visible in this frame, in draw
     * order.
     */
    private void computeHitZones(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
        hit_zones.removeAllElements();
        for(int i = 0; i < draw_order.size; i++)
        {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, transform, false);
            for(int j = 0; j < ordered_layers_num; j++) {
                ordered_layers[j].addHitZones(context, engine, transform, hit_zones);
            }
        }
    }

    /**
     * Returns the first zone in list order whose polygon contains the point, or null. Because the
     * list follows draw order, a zone from an earlier group is chosen over an overlapping one from
     * a later group.
     */
    public HitZone getHitZoneAt(double x, double y) {
        for(int i = 0; i < hit_zones.size(); i++) {
            HitZone zone = (HitZone)hit_zones.elementAt(i);
            if (GeometryUtils.isInsideGeometryPolygon(zone, x, y))
                return zone;
        }
        return null;
    }

    /**
     * Resets the matcher and generators, bounds the labels to the target box, registers
     * constraints from all drawn layers, and then lets layers in label order create their labels.
     */
    private void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation argTransform, LabelMatcher matcher)
    {
        matcher.reset();
        matcher.setBounds(argTransform.getTargetBoundingBox());
        label_generator_map.reset();
        // Constraints are added before any label is created, so every label is matched against all
        // of them.
        addLabelConstraints(context, engine, argTransform, matcher);
        // The label order is filtered with the same motion, enabled and scale rules as drawing.
        orderLayers(label_order, context, argTransform, false);
        for(int i = 0; i < ordered_layers_num; i++)
        {
            MapLayer layer = ordered_layers[i];
            // When the context disables labeling, only symbol layers still create labels.
            if (context.isLabelingEnabled()) layer.createLabels(context, engine, argTransform, matcher);
            else if (layer instanceof StreetMapLayerSymbol)
                layer.createLabels(context, engine, argTransform, matcher);
        }
    }
  
    /**
     * Lets each visible layer in draw order add its constraints to the matcher.
     */
    private void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation argTransform, LabelMatcher matcher)
    {
        for(int i = 0; i < draw_order.size; i++)
        {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, argTransform, false);
            for(int j = 0; j < ordered_layers_num; j++)
                ordered_layers[j].addLabelConstraints(context, engine, argTransform, matcher);
        }
    }

    /**
     * Finds the feature at screen point (x, y) using the live transformation, asking only feature
     * layers. It returns the first hit, or null when no layer reports one.
     */
    public Feature getFeatureAt
        (RenderContext context, RenderEngine engine,
         double x, double y)
    {
        DrawPointTransformation localTransform = transform;

        Feature feature = null;
        
        // Groups are searched from the last drawn to the first, so features in later groups are
        // found before those in earlier groups. Within a group, layers are asked in forward order.
        for(int i = draw_order.size-1; i >= 0; i--)
        {
            ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
            orderLayers(group, context, transform, false);
            for(int j = 0; j < ordered_layers_num; j++)
            {
                MapLayer layer = ordered_layers[j];
                if (!(layer instanceof StreetMapLayerFeature)) continue;
                feature = ((StreetMapLayerFeature)layer).getFeatureAt
                    (context, engine, localTransform, x, y);
                // The search stops at the first layer that reports a feature.
                if (feature != null) return feature;
            }
        }

        return feature;
    }
}
