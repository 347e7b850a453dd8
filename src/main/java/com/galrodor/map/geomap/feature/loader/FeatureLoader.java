package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.map.geomap.util.table.OOHashtable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract baseclass of all classes that load feature
 * model objects from some data storage.
 */

public abstract class FeatureLoader implements Initializable {

    /** the feature database this loader is part of */
    // (can be null if the loader isnt part of a database)
    protected FeatureDatabase database = null;

    /** the type model at this level in the database hierarchy */
    // (can only be null if the loader is orphaned)
    protected FeatureTypeModel type_model = null;

    /** the logical name of the loader */
    protected String name = null;

    /** listeners receiving updates on the loading progress */
    protected Vector listeners = new Vector();

    /** initial bounding box */
    protected BoundingBox init_bb = null;

    /** the id of the database theme variation */
    protected int theme_variation = -1;

    /** included types */
    protected WildcardMatcher[] included_matcher = null;
    /** excluded types */
    protected WildcardMatcher[] excluded_matcher = null;

    /** the minimum/maximum visible ppu */
    protected double min_ppu = -Double.MAX_VALUE;
    /**
     * The default interval is the whole double range, so ppu checks pass until init() or
     * setVisibility() narrows it.
     */
    protected double max_ppu = Double.MAX_VALUE;

    /** flag indicating if this feature source is in general
     * editable:
     * this is a precondition for a database/collection contained
     * in this loader to be editable. A single collection is editable
     * if this flag is true for the loader and if the according
     * database is editable as well.
     */
    protected boolean editable = false;

    /** flag indicating if the model provided by this loader
     * has been modified */
    protected boolean modified = false;

    /** tile stacks of all the types from the requests
     * this loader got so far (or null if filtering is not
     * enabled) */
    protected OOHashtable request_filters = null;

    /** flag indicating if its possible to export features
     * into a external collection */
    protected boolean export_possible = false;

    /** A collection instance to export features into or null
     * if export is not in progress. */
    protected FeatureCollection export_collection = null;

    /** the collections associated with this feature loader */
    protected Hashtable collections = new Hashtable();

    /** the directory to use for all intermediate caching */
    protected String map_cache_dir = null;

    /** if loading is disabled */
    protected boolean enable_loading = true;

    /**
     * Constructs a new loader.
     */

    public FeatureLoader(String name) {
        this.name = name;
    } // FeatureLoader

    public FeatureLoader() {
        this(null);
    } // FeatureLoader

    public void init(SDFNode props, StreamLocator locator)
        throws Exception {
        // A name given to the constructor takes precedence over the SDF node name.
        if (name == null) name = props.getName();

        // initial bounding box
        SDFNode init_bb_node = props.getSDFNode("initBoundingBox", null);
        // Reads minX/minY/width/height into x/y/dx/dy. Without the node, init_bb is reset to null
        // so getInitialBoundingBox falls back to getBoundingBox().
        if (init_bb_node != null) {
            init_bb = new BoundingBox();
            init_bb.x = init_bb_node.getDouble("minX");
            init_bb.y = init_bb_node.getDouble("minY");
            init_bb.dx = init_bb_node.getDouble("width");
            init_bb.dy = init_bb_node.getDouble("height");
        } else {
            init_bb = null;
        }

        // theme variation
        theme_variation = props.getInteger("themeVariation", -1);

        // included types
        Vector included_types = props.getVector("includes", null);
        // A missing key resets the matcher to null, which isValidType treats as no restriction. An
        // empty list gives a zero-length array, which rejects every non-null type.
        if (included_types != null) {
            int msize = included_types.size();

            included_matcher = new WildcardMatcher[msize];
            for (int co = 0; co < msize; co++) {
                included_matcher[co] = new WildcardMatcher(
                    (String)included_types.elementAt(co));
            }
        } else included_matcher = null;

        // excluded types
        Vector excluded_types = props.getVector("excludes", null);
        // Excludes only take effect when no includes are set, because isValidType returns before
        // consulting them.
        if (excluded_types != null) {
            int msize = excluded_types.size();

            excluded_matcher = new WildcardMatcher[msize];
            for (int co = 0; co < msize; co++) {
                excluded_matcher[co] = new WildcardMatcher(
                    (String)excluded_types.elementAt(co));
            }
        } else excluded_matcher = null;

        // the visibility constraints
        Interval interval = SDFUtil.getInterval(props, "visibility", null);
        // Without a visibility entry, the previous min_ppu/max_ppu stay in place.
        if (interval != null) {
            min_ppu = interval.min;
            max_ppu = interval.max;
        }

        // the loader specific type model
        SDFNode type_model_node = props.getSDFNode("typeModel", null);
        // With no loader-specific model, setupCollection falls back to the database's model.
        if (type_model_node == null) type_model = null;
        else {
            type_model = new FeatureTypeModel();
            type_model.init(type_model_node, locator);
        }

        // the tiled request switch
        enableTiledRequests(props.getBoolean("enableTiledRequests", false));

        // the map cache dir
        map_cache_dir = props.getString("mapCacheDir", null);

        // the enable loading flag
        enable_loading = props.getBoolean("enableLoading", true);

    } // init

    /**
     * Set the allowed feature type names
     */

    public void setIncludedTypes(String[] types) {
        // Null removes the restriction. An empty array rejects every non-null type.
        if (types != null) {
            included_matcher = new WildcardMatcher[types.length];
            for (int co = 0; co < types.length; co++) {
                included_matcher[co] =
                    new WildcardMatcher(types[co]);
            }
        } else included_matcher = null;
    } // setIncludedTypes

    /**
     * Set the excluded feature type names
     */

    public void setExcludedTypes(String[] types) {
        if (types != null) {
            excluded_matcher = new WildcardMatcher[types.length];
            for (int co = 0; co < types.length; co++) {
                excluded_matcher[co] =
                    new WildcardMatcher(types[co]);
            }
        } else excluded_matcher = null;
    } // setExcludedTypes

    /**
     * Enable/disable loading
     */

    public void enableLoading(boolean value) {
        enable_loading = value;
    } // enableLoading

    /**
     * Check if loading is enabled
     */

    public boolean isLoadingEnabled() {
        return enable_loading;
    } // isLoadingEnabled

    /**
     * Switch tiled requests on/off.
     */

    public void enableTiledRequests(boolean enabled) {
        // Enabling keeps any existing tile history. Disabling drops it, so a later re-enable
        // starts with an empty history.
        if (enabled) {
            if (request_filters == null)
                request_filters = new OOHashtable();
        } else {
            request_filters = null;
        }
    } // enableTiledRequests

    /**
     * Set the map cache directory
     */

    public void setMapCacheDir(String map_cache_dir) {
        this.map_cache_dir = map_cache_dir;
    } // setMapCacheDir

    /**
     * Sets the ppu visibility constraints for a loader
     */
    public void setVisibility(double min_ppu, double max_ppu) {
        this.min_ppu = min_ppu;
        this.max_ppu = max_ppu;
    } // setVisibility

    /**
     * Returns a new FeatureCollection instance to be filled
     * with features. The rest of the initialization is applied
     * in setupCollection(...)
     *
     * @param coll_name a logical name of the collection. It
     *                  will automatically be converted into
     *                  the full path name.
     */

    protected FeatureCollection createCollection(String coll_name) {
        String full_name = getFullCollectionName(coll_name);
        return new FeatureCollection(
            full_name, this);
    } // createCollection

    /**
     * Create the full path name for a collection
     *
     * @param coll_name the collections logical name
     */

    protected String getFullCollectionName(String coll_name) {
        // For example, loader "roads" and logical name "main" give "roads.main".
        return name + "." + coll_name;
    } // getFullCollectionName

    /**
     * This method returns a collection for the stated logical
     * name or null if the collection does not exist in this loader
     *
     * @param coll_name the logical name of the needed collection
     */

    protected FeatureCollection getCollection(String coll_name)
        throws Exception {
        // While an export is in progress, every logical name resolves to the export collection.
        return (export_collection != null)?
            export_collection :
            (FeatureCollection)collections.get(coll_name);
    } // getCollection

    /**
     * This method returns a collection but creates it if
     * needed. The method should be used by initial loading code.
     *
     * @param coll_name the logical name of the needed collection
     */

    protected FeatureCollection getCreateCollection(String coll_name)
        throws Exception {
        FeatureCollection result;
        // The export collection bypasses creation, setup and registration.
        if (export_collection != null) {
            result = export_collection;
        } else {
            // return the collection
            result = getCollection(coll_name);
            if (result == null) {
                // the collection does not exist and has to be created
                result = createCollection(coll_name);
                // Setup runs before the collection is added to the database or the map, so neither
                // ever holds an unconfigured collection.
                setupCollection(result);

                // register the collection with the database (if any)
                if (database != null)
                    database.addFeatureCollection(result);
                // Keyed by logical name, not the full name that the database uses.
                collections.put(coll_name, result);
            }
        }
        // return the collection
        return result;
    } // getCreateCollection

    /**
     * Returns the primary collection of the loader.
     */

    public FeatureCollection getFeatureCollection() throws Exception {
        // The primary collection uses the loader name as its logical name, e.g. "roads" gives the
        // full name "roads.roads".
        return (export_collection != null)?
            export_collection :
            getCreateCollection(name);
    } // getFeatureCollection

    /**
     * Applies general settings to a collection. This method
     * is called by the loader whenever a new collection has
     * been created.
     */

    protected void setupCollection(FeatureCollection collection) {
        // A loader-specific type model wins over the database model. Edit grants are only given
        // when the loader is editable.
        collection.setThemeVariation(theme_variation);
        collection.setVisibleInterval(min_ppu, max_ppu);
        if (type_model != null) {
            collection.setFeatureTypeModel(type_model);
        } else if (database != null) {
            collection.setFeatureTypeModel(database.getTypeModel());
        }
        if (editable) collection.setEditGrants(EditGrantVector.GRANT_ALL);
    } // setupCollection

    /**
     * Returns the logical name of the loader instance
     */

    public String getName() {
        return name;
    } // getName

    /**
     * Set the logical name of the loader instance
     */

    public void setName(String newName) {
        name = newName;
    } // setName

    /**
     * Returns the bounding box of the whole stored data.
     * This method is meant to be used to pre-calculate the
     * initial bounding box of data collections. If the initial
     * bounding box of the database is given (see init(...)) this value
     * is returned otherwise the fully calculated bounding box is
     * returned.
     */

    public void getInitialBoundingBox(BoundingBox bb) {
        // The configured box is copied into bb. Otherwise the computed box is used and its
        // validity flag is ignored.
        if (init_bb != null) bb.setTo(init_bb);
        else getBoundingBox(bb);
    } // getInitialBoundingBox

    /**
     * Checks if editing this data is allowed. The method will
     * return true if the loader is editable and the database
     * is editable as well.
     */

    protected boolean isEditable() {
        // Must only be called with a database set, since it is dereferenced whenever editable is
        // true.
        return editable && database.isEditable();
    } // isEditable

    /**
     * Returns if the loader contents have been modified.
     */

    protected boolean isModified() {
        // Modifications only count for editable loaders.
        return editable && modified;
    } // isModified

    /**
     * Sets the loaders theme variation
     */

    public void setThemeVariation(int variation) {
        theme_variation = variation;
    } // setThemeVariation

    /**
     * Sets the feature database this loader is contained in. If the
     * database is set to null the loader is registered as an
     * independent object source.
     *
     * @param database the database instance or null
     */

    public void setFeatureDatabase(FeatureDatabase database) throws Exception {
        // remove the features from the old database (if any)
        if (this.database != null) {
            // Collections are removed from the old database by full name before switching, so none
            // stay registered in two databases.
            Enumeration collection_enum = collections.elements();
            while (collection_enum.hasMoreElements()) {
                FeatureCollection collection =  (FeatureCollection)
                    collection_enum.nextElement();
                this.database.removeFeatureCollection(collection.getName());
            }
        }

        // set the new database and update all contained collections
        this.database = database;

        // A null database leaves all collections unregistered.
        if (this.database != null) {
            Enumeration collection_enum = collections.elements();
            while (collection_enum.hasMoreElements()) {
                FeatureCollection collection =  (FeatureCollection)
                    collection_enum.nextElement();
                this.database.addFeatureCollection(collection);
            }
        }
    } // setFeatureDatabase

    /**
     * This method exports the whole dataset of the feature source
     * into a external feature collection. Export can only
     * be done if 'export_possible' is 'true'.
     *
     * @param collection the feature collection that should contain
     *                   the exported features.
     * @return true if export is possible or false otherwise
     */

    public boolean exportFeatures(FeatureCollection collection) {
        // export_collection stays set after this call; nothing here resets it.
        if (export_possible) {
            export_collection = collection;
            return true;
        } else return false;
    } // exportFeatures

    /**
     * Adds a <code>FeatureLoaderListener</code> to the loader.
     * @param l the <code>FeatureLoaderListener</code> to add
     * @see #removeFeatureLoaderListener
     */

    public void addFeatureLoaderListener(FeatureLoaderListener l) {
        // Adding a listener that is already registered has no effect, so each listener is notified
        // once per event.
        if (listeners.indexOf(l) < 0)
            listeners.addElement(l);
    } // addFeatureLoaderListener

    /**
     * Removes a <code>FeatureLoaderListener</code> from the loader.
     * @param l the <code>FeatureLoaderListener</code> to remove
     * @see #addFeatureLoaderListener
     */

    public void removeFeatureLoaderListener(FeatureLoaderListener l) {
        listeners.removeElement(l);
    } // removeFeatureLoaderListener

    /**
     * Informs all registered parties about an event.
     */

    protected void fireFeatureLoaderEvent(FeatureLoaderEvent event) {
        // Overwrites any loader already stored in the event. Listeners are called in the order
        // they were added.
        event.loader = this;
        for(int i=0; i < listeners.size(); i++)
            ((FeatureLoaderListener)
             (listeners.elementAt(i))).handleFeatureLoaderEvent(event);
    } // fireFeatureLoaderEvent

    /**
     * Filters out requests from block which dont match the area
     * containing the objects backed by this loader. The
     * method may return null if the whole request is not
     * valid.
     */

    protected FeatureLoadBlock filterRequests(FeatureLoadBlock block) {
        // With loading disabled, every block is filtered out.
        if (!enable_loading) return null;

        // if there are object ids the normally
        // requests should be zero
        if (block.object_ids != null) {
            // Blocks addressed by object ids skip the region, ppu, type and tile-stack checks.
            return block;
        }

        // check the global bounding box
        BoundingBox bb = new BoundingBox();
        // When the loader reports no valid extent, the region test is skipped rather than
        // rejecting the block.
        if (getBoundingBox(bb)) {
            // if we had a valid bounding box we check the whole block
            if (!block.region.intersects(bb)) {
                // the complete block will probably not be filled
                return null;
            }
        }

        // check if the block ppu range will never be visible
        if ((block.max_ppu < min_ppu) ||
            (block.min_ppu > max_ppu)) return null;

        // filter the requests
        FeatureLoadRequest[] requests = block.requests;
        // Parallel to requests, holding null where a request was filtered out.
        FeatureLoadRequest[] filtered_requests = new FeatureLoadRequest[requests.length];
        boolean request_modified = false;
        int valid_num = 0;
        for (int co = 0; co < requests.length; co++) {
            FeatureLoadRequest org_request = requests[co];

            // filter this requests
            FeatureLoadRequest filtered_request =
                filterRequest(org_request);

            // check if the request is valid
            if (filtered_request != null) {
                valid_num++;
                // Identity comparison: a filter that narrows a request returns a different
                // instance.
                if (filtered_request != org_request)
                    request_modified = true;
            }

            // set the filtered version (is null if filtered out)
            filtered_requests[co] = filtered_request;
        }

        // An empty result is reported as null, not as an empty block.
        if (valid_num == 0) {
            // all requests were filtered
            return null;
        }

        // Compacts while keeping order. For example, 4 requests with #1 and #2 dropped give a
        // 2-element block with #0 and #3. The constructor recomputes region and ppu.
        if (valid_num != requests.length) {
            // if some of the requests were invalid we will
            // return a new block
            FeatureLoadRequest[] new_requests =
                new FeatureLoadRequest[valid_num];
            // c counts the entries written to new_requests.
            for (int c = 0, co = 0; co < requests.length; co++) {
                if (filtered_requests[co] != null)
                    new_requests[c++] = filtered_requests[co];
            }

            return new FeatureLoadBlock(new_requests);
        } else {
            // all requests are still valid: a new block is only
            // needed if some of them were modified by the filter
            return (request_modified)?
                new FeatureLoadBlock(filtered_requests) :
                block;
        }
    } // filterRequests

    /**
     * Returns the tile stack for a given type, creating
     * it if none exists yet.
     */

    protected TileStack getTileStack(String type) {
        // Requires request_filters to be non-null, i.e. tiled requests must be enabled.
        TileStack tile_stack = (TileStack)request_filters.get(type);
        if (tile_stack == null) {
            tile_stack = new TileStack();
            request_filters.put(type, tile_stack);
        }
        return tile_stack;
    } // getTileStack

    /**
     * Filters a request. A request might be
     * filtered if the ppu is not in range or if
     * it should be filtered by a tile stack.
     */

    protected FeatureLoadRequest filterRequest(FeatureLoadRequest request) {
        // check the ppu
        if ((request.pixel_per_unit < min_ppu) ||
            (request.pixel_per_unit > max_ppu) ||
            !isValidType(request.type_pattern)) return null;

        // apply the tile stack filter
        FeatureLoadRequest filteredRequest = request;
        // Requests with a null type pattern share the stack under the key "".
        if (request_filters != null) {
            // get the proper tilestack
            TileStack tile_stack = getTileStack((request.type_pattern != null)?
                    request.type_pattern : "");
            // apply the tile stack filter
            filteredRequest = tile_stack.filterRequest(request);
        }
        return filteredRequest;
    } // filterRequest

    /**
     * Add a complete block to the loaded tiles
     */

    protected void registerLoadedTiles(FeatureLoadBlock block) {
        if (request_filters != null && block != null) {
            FeatureLoadRequest[] requests = block.requests;
            // Requests outside the ppu range or with an excluded type are skipped by the overload,
            // matching what filterRequest lets through.
            for (int co = 0; co < requests.length; co++)
                registerLoadedTiles(requests[co]);
        }
    } // registerLoadedTiles

    /**
     * Add a request to the loaded tiles history.
     */

    protected void registerLoadedTiles(FeatureLoadRequest request) {
        // check if we need to register at all
        if ((request.pixel_per_unit >= min_ppu) &&
            (request.pixel_per_unit <= max_ppu) &&
            isValidType(request.type_pattern)) {
            // get the proper tilestack
            TileStack tile_stack = getTileStack((request.type_pattern != null)?
                    request.type_pattern : "");
            // register the request as loaded
            tile_stack.addFinishedRequest(request);
        }
    } // registerLoadedTiles

    /**
     * Check if a type is valid
     */

    protected boolean isValidType(String type) {
        // A null type is always valid. When includes are set, excludes are ignored.
        if (type != null) {
            if (included_matcher != null) {
                for (int co = 0; co < included_matcher.length; co++) {
                    if (included_matcher[co].matches(type))
                        return true;
                }
                // Includes are set but none matched.
                return false;
            } else if (excluded_matcher != null) {
                for (int co = 0; co < excluded_matcher.length; co++) {
                    if (excluded_matcher[co].matches(type))
                        return false;
                }
            }
        }
        return true;
    } // isValidType

    // --------------------------------------------------------
    // The below methods must be overwritten by subclasses
    // --------------------------------------------------------

    /**
     * requests to load features from the source.
     *
     * @param block a block of requests describing different parts
     *              of the data that is expected to be loaded.
     * @param listener a listener of some sort to be informed in
     *                 case of different events (started, step, done, ...)
     *
     */
    public abstract void requestLoading(FeatureLoadBlock block, RequestListener listener);

    /**
     * Tries to abort all pending requests
     */
    public abstract void abortAllRequests();

    /**
     * Tries to abort pending requests
     */
    public abstract void abortRequests(FeatureLoadBlock block);

    /**
     * This method is responsible to load the requests of the FeatureLoadBlock
     */
    public abstract void load(FeatureLoadBlock block) throws Exception;

    /**
     * Gets the load status of the loader
     */
    public abstract void getLoadStatus(LoadStatus result);

    /**
     * Returns the bounding box of the whole dataset backed by this object
     */
    public abstract boolean getBoundingBox(BoundingBox bb);

    /**
     * Add a new feature to the dataset.
     */

    public void editAddFeature(Feature feature) throws Exception {
        // The base implementations only mark the loader as modified. Subclasses do the actual data
        // change.
        modified = true;
    } // editAddFeature

    /**
     * Update the information of an existing feature
     */

    public void editUpdateFeature(Feature feature) throws Exception {
        modified = true;
    } // editUpdateFeature

    /**
     * Removes a feature from the dataset.
     */

    public void editRemoveFeature(Feature feature) throws Exception {
        modified = true;
    } // editRemoveFeature

    /**
     * Creates a new feature instance by given feature
     * description. The resulting feature has to be initialiased
     * with default values but should not contain geographic
     * information. The caller has to call 'feature.editAddFeature'
     * himself (see editAddFeature()).
     */

    public Feature editNewFeature(FeatureDescription fdesc) throws Exception {
        // By default, no feature can be created.
        return null;
    } // editNewFeature

    /**
     * Saves the modifications to the data.
     */

    public void editSave() throws Exception {
    } // editSave

    /**
     * Clears the internal loader data (dont release it but clear
     * at least complaint requests).
     */

    public void clear() {
        // clear all request filter caches
        if (request_filters != null) request_filters = new OOHashtable();
        // clear all collections
        Enumeration collection_enum = collections.elements();
        // Collections are emptied but stay registered. The filter table is replaced, so tile
        // stacks handed out earlier are detached.
        while (collection_enum.hasMoreElements()) {
            FeatureCollection collection =  (FeatureCollection)
                collection_enum.nextElement();
            collection.clear();
        }
    } // clear

    /**
     * Clears the internal loader data up to given selector.
     */

    public void clearUpTo(FeatureSelector[] selectors) {
        // clear all requests up to the given selectors
        if (request_filters != null) {
            // Only tile stacks named by the selectors survive. Stacks for all other types are
            // dropped.
            OOHashtable newRequestFilters = new OOHashtable();
            FeatureSelector[] newSelectors = new FeatureSelector[selectors.length];

            for (int ci =0; ci < selectors.length; ci++) {
                FeatureSelector selector = selectors[ci];
                TileStack tile_stack = (TileStack)
                    request_filters.get(selector.type_pattern);
                if (tile_stack != null) {
                    // The tile stack may return a different selector. That one, not the original,
                    // is applied to the collections below.
                    newSelectors[ci] = tile_stack.clearUpTo(selector);
                    newRequestFilters.put(selector.type_pattern, tile_stack);
                } else {
                    newSelectors[ci] = selector;
                }
            }

            // use new selectors and new filter
            selectors = newSelectors;
            request_filters = newRequestFilters;
        }
        // clear all collections up to the given selectors
        Enumeration collection_enum = collections.elements();
        while (collection_enum.hasMoreElements()) {
            FeatureCollection collection =  (FeatureCollection)
                collection_enum.nextElement();
            // When tiling is off, the caller's selectors are applied unchanged.
            collection.clearUpTo(selectors);
        }
    } // clearUpTo

    /**
     * Disposes the loader.
     */

    public void dispose() {
        // remove all collections from database
        if ((database != null) &&
            (collections != null)) {
            // Afterwards collections is null, so methods that iterate it must not be called on a
            // disposed loader.
            Enumeration collection_enum = collections.elements();
            while (collection_enum.hasMoreElements()) {
                FeatureCollection collection =  (FeatureCollection)
                    collection_enum.nextElement();
                database.removeFeatureCollection(collection.getName());
            }
        }
        // remove all collections from loader
        collections = null;
    } // dispose

} // FeatureLoader
