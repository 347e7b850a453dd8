/*
 * Combines many feature loaders and feature collections into one database that map code queries,
 * loads into and edits. init reads an SDF configuration and builds loaders from "featureSources"
 * through a type-to-class mapping. It reuses loaders whose configuration text is unchanged and
 * disposes the rest, and registers each through addFeatureLoader, which makes the database its
 * listener, hands it the shared worker thread and places it in ordered_feature_loaders. Loader
 * events become database events through a shared loading counter, so listeners see one
 * LOADING_STARTED/LOADING_DONE pair per burst of loading. Requests go to every ordered loader, and
 * a per-block counter turns their completions into one DONE for the caller.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderEvent;
import com.galrodor.map.geomap.feature.loader.FeatureLoaderListener;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.map.geomap.util.thread.AsyncInteger;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.map.geomap.util.thread.WorkerThread;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FeatureDatabase implements Initializable, FeatureLoaderListener, RequestListener
{
    /**
     * Default mapping from a source type name, as used in the configuration, to a loader class
     * name; the constructor and init pass it as the base to featurecollection_types.init.
     */
    public  static final Hashtable DEFAULT_FEATURECOLLECTION_TYPES = new Hashtable();
    static {{
                DEFAULT_FEATURECOLLECTION_TYPES.put("ebmdFile", "com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("microMapFile", "com.galrodor.map.geomap.feature.ebmd.EBMDNative3FeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("umdb", "com.galrodor.map.geomap.feature.umdb.UMDBFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("gdfFile", "com.galrodor.map.geomap.feature.gdf.GDFFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("osmFile", "com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderFile");
                DEFAULT_FEATURECOLLECTION_TYPES.put("gpxFile", "com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("osmServer", "com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderServer");
                DEFAULT_FEATURECOLLECTION_TYPES.put("http", "com.galrodor.map.geomap.feature.http.MosaicServerLoaderHTTP");
                DEFAULT_FEATURECOLLECTION_TYPES.put("droydServer", "com.galrodor.map.geomap.feature.http.DroydServerLoaderHTTP");
                DEFAULT_FEATURECOLLECTION_TYPES.put("smdFile", "com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile");
                DEFAULT_FEATURECOLLECTION_TYPES.put("sdf", "com.galrodor.map.geomap.feature.sdf.SDFFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("shpFile", "com.galrodor.map.geomap.feature.shp.ESRIShapeFeatureLoader");
                DEFAULT_FEATURECOLLECTION_TYPES.put("mifFile", "com.galrodor.map.geomap.feature.mapinfo.MifFeatureLoader");
            }};
    /**
     * Loaders keyed by loader name; addFeatureLoader rejects a second loader with a name already
     * present.
     */
    Hashtable                  feature_loaders       = new Hashtable();
    /**
     * Maps the toString text of each loader's configuration node to the loader built from it, so a
     * later init can reuse loaders whose configuration text did not change.
     */
    Hashtable                  props_to_feature_loader = new Hashtable();
    /**
     * Loader names from "sourceOrder"; null means loaders are kept in the order they were added.
     */
    Vector                     loader_order          = null;
    /**
     * Holds the same loaders as feature_loaders, in the order that requests, loads, aborts and
     * tiling switches visit them.
     */
    Vector                     ordered_feature_loaders = new Vector();
    /**
     * Filled lazily by getRoutingFeatureLoader and reset to null by init and when that loader is
     * removed, so the next call scans again.
     */
    NavigationFeatureLoader    routingFeatureLoader  = null;
    /**
     * Collections keyed by collection name; addFeatureCollection rejects duplicate names.
     */
    Hashtable                  feature_collections   = new Hashtable();
    Vector                     database_listeners    = new Vector();
    /**
     * Number of loaders currently between a LOADING_STARTED and a LOADING_DONE event; load also
     * raises it while it runs.
     */
    AsyncInteger               loading_counter       = new AsyncInteger();
    /**
     * Maps each FeatureLoadBlock passed to requestLoading to a RequestListenerEntry holding the
     * caller's listener and the number of loaders that have not yet finished that block.
     */
    Hashtable                  request_listeners     = new Hashtable();
    /**
     * Single worker thread handed to every WorkerThreadFeatureLoader and used by
     * runOnWorkerThread.
     */
    WorkerThread               worker_thread         = null;
    boolean                    is_editable           = false;
    /**
     * Target of editAddFeature, editUpdateFeature and editRemoveFeature; null while no collection
     * is selected.
     */
    FeatureCollection          edit_collection       = null;
    FeatureTypeModel           type_model            = null;
    /**
     * Remembered so that collections added later get the same setting in addFeatureCollection.
     */
    boolean                    skip_added_features   = false;

    protected TypeToClassMapping featurecollection_types = new TypeToClassMapping();

    public FeatureDatabase()
    {
        // Registers only the defaults, so the mapping works before init; init calls it again with
        // any extra types from the configuration.
        featurecollection_types.init(DEFAULT_FEATURECOLLECTION_TYPES, null);
        // The thread is created once per database and shut down only by dispose.
        worker_thread = new WorkerThread("FeatureLoaderThread");
    }

    /**
     * Type model and loader order are read before the early return, so a configuration without
     * "featureSources" still replaces them but leaves existing loaders and collections untouched.
     */
    public void init(SDFNode argProps, StreamLocator argLocator) throws Exception
    {
        // load feature type model if defined
        SDFNode type_model_node = argProps.getSDFNode("typeModel", null);
        // Each init replaces the type model, or clears it when the configuration has no
        // "typeModel" node.
        if(type_model_node == null) {
            type_model = null;
        } else {
            type_model = new FeatureTypeModel();
            type_model.init(type_model_node, argLocator);
        }
        // get loader order
        loader_order = argProps.getVector("sourceOrder", null);

        // Without "featureSources" the method stops here and keeps every current loader.
        SDFNode collections_props = argProps.getSDFNode("featureSources", null);
        if(collections_props == null) {
            return;
        }

        // Configured types are passed together with the defaults, so the mapping is rebuilt on
        // each init.
        SDFNode collection_type_props = argProps.getSDFNode("featureCollectionTypes", null);
        featurecollection_types.init(
            DEFAULT_FEATURECOLLECTION_TYPES,
            collection_type_props);
        // All loaders and collections are dropped before the rebuild; collections are not added
        // back here directly, loaders are re-added in the loop below.
        feature_loaders.clear();
        routingFeatureLoader = null;
        feature_collections.clear();
        // The ordered list is emptied so insertIntoOrder rebuilds it against the new loader_order.
        ordered_feature_loaders.removeAllElements();

        // The previous map is kept aside; each loader taken over is removed from it, so whatever
        // remains after the loop belongs to sources no longer configured and is disposed at the
        // end.
        Hashtable old_loaders = props_to_feature_loader;
        props_to_feature_loader = new Hashtable();

        Enumeration    keys = collections_props.getKeys();
        while(keys.hasMoreElements()) {
            String    name = (String)keys.nextElement();
            SDFNode loader_props = collections_props.getSDFNode(name);
            // The node's text acts as the loader's identity; any change to a source's
            // configuration text produces a new loader instead of reusing the old one.
            String prop_str = loader_props.toString();
            
            try {
                // A source whose configuration text equals one from the previous init gets the
                // same loader object back, with whatever it already holds.
                FeatureLoader loader = (FeatureLoader)old_loaders.get(prop_str);
                if(loader == null) {
                    loader =
                        (FeatureLoader)SDFUtil.getInstance(
                            loader_props,
                            argLocator,
                            FeatureLoader.class,
                            featurecollection_types);
                    // A new loader is named after its key under "featureSources"; a reused loader
                    // keeps the name it got when first built.
                    loader.setName(name);
                } else {
                    old_loaders.remove(prop_str);
                }
                // addFeatureLoader throws on a duplicate name; the catch below turns any failure
                // for one source into a warning so the remaining sources are still set up.
                addFeatureLoader(loader);
                props_to_feature_loader.put(prop_str, loader);
            } catch(Exception e) {
                Debug.warning("could not create feature collection " + name + " (" + e + ")");
                e.printStackTrace();
            }
        }
        // The edit selection stays only when a reused loader brought its collection back.
        if(edit_collection != null && getFeatureCollection(edit_collection.getName()) != edit_collection) {
            edit_collection = null;
        }
        // Leftover loaders are disposed only after the new set is installed.
        Enumeration loaders = old_loaders.elements();
        while(loaders.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loaders.nextElement();
            loader.dispose();
        }
    }

    public void runOnWorkerThread(Runnable runnable)
    {
        // A runnable that also implements TaskListener is registered as its own listener.
        if(runnable instanceof TaskListener) {
            runOnWorkerThread(runnable, (TaskListener)runnable);
        } else {
            runOnWorkerThread(runnable, null);
        }
    }

    public void runOnWorkerThread(Runnable runnable, TaskListener listener)
    {
        // Uses the same WorkerThread object that addFeatureLoader gives to
        // WorkerThreadFeatureLoader instances.
        worker_thread.addRunnable(runnable, listener);
    }

    public WorkerThread getWorkerThread()
    {
        return worker_thread;
    }

    public String getStatistics()
    {
        // Builds one "name: statistics" line per collection, in hashtable order; returns an empty
        // string when there are no collections.
        Enumeration     collection_enum = feature_collections.elements();
        String          result = "";

        while(collection_enum.hasMoreElements()) {
            FeatureCollection  collection = (FeatureCollection)collection_enum.nextElement();
            result = result + collection.getName() + ": " + collection.getStatistics() + "\n";
        }
        return result;
    }

    public void handleFeatureLoaderEvent(FeatureLoaderEvent event)
    {
        // IMPORT_DONE is passed on with the loader attached; LOADING_STEP and MODIFIED both become
        // a database MODIFIED event.
        if(event.type == FeatureLoaderEvent.TYPE_IMPORT_DONE) {
            fireFeatureDatabaseEvent(
                new FeatureDatabaseEvent(
                    FeatureDatabase.this,
                    FeatureDatabaseEvent.TYPE_IMPORT_DONE,
                    event.loader));
        } else if(event.type == FeatureLoaderEvent.TYPE_LOADING_STEP) {
            fireFeatureDatabaseEvent(
                new FeatureDatabaseEvent(
                    FeatureDatabase.this,
                    FeatureDatabaseEvent.TYPE_MODIFIED));
        } else if(event.type == FeatureLoaderEvent.TYPE_LOADING_STARTED) {
            // Only the first loader to start fires LOADING_STARTED; for example, two loaders
            // starting raise the counter to 1 (event fired) and then to 2 (nothing fired).
            if(loading_counter.increment() == 1) {
                fireFeatureDatabaseEvent(
                    new FeatureDatabaseEvent(
                        FeatureDatabase.this,
                        FeatureDatabaseEvent.TYPE_LOADING_STARTED));
            }
        } else if(event.type == FeatureLoaderEvent.TYPE_LOADING_DONE) {
            // A done event without a matching start is dropped, so the counter never goes below
            // zero.
            if(loading_counter.getValue() == 0) {
                Debug.warning("Ignoring unexpected loading done event of loader " + event.loader);
            } else {
                // Every accepted done fires MODIFIED, and LOADING_DONE follows only when the last
                // active loader finishes: with the counter at 2 a done brings it to 1 and fires
                // only MODIFIED, and the next done brings it to 0 and fires both.
                fireFeatureDatabaseEvent(
                    new FeatureDatabaseEvent(
                        FeatureDatabase.this,
                        FeatureDatabaseEvent.TYPE_MODIFIED));
                if(loading_counter.decrement() == 0) {
                    fireFeatureDatabaseEvent(
                        new FeatureDatabaseEvent(
                            FeatureDatabase.this,
                            FeatureDatabaseEvent.TYPE_LOADING_DONE));
                }
            }
        } else if(event.type == FeatureLoaderEvent.TYPE_MODIFIED) {
            fireFeatureDatabaseEvent(
                new FeatureDatabaseEvent(
                    FeatureDatabase.this,
                    FeatureDatabaseEvent.TYPE_MODIFIED));
        }
    }

    public void handleRequestEvent(RequestEvent event)
    {
        // Loader events for a request are matched to the caller by the block that requestLoading
        // registered.
        RequestListenerEntry    entry = (RequestListenerEntry)request_listeners.get(event.block);
        // Events for a block that was never registered, or whose entry was already removed after
        // completion, end here with a warning.
        if(entry == null) {
            Debug.warning("WARNING : received request event for unknown request");
            return;
        }
        // Step events are forwarded as a new event carrying only the block, whether or not the
        // caller's listener is null.
        if(event.type == RequestEvent.TYPE_REQUESTS_STEP) {
            if(entry.listener != null) {
                entry.listener.handleRequestEvent(
                    new RequestEvent(
                        event.block,
                        RequestEvent.TYPE_REQUESTS_STEP));
            }
        } else if(
            (event.type == RequestEvent.TYPE_REQUESTS_DONE) ||
            (event.type == RequestEvent.TYPE_REQUESTS_ABORTED) ||
            (event.type == RequestEvent.TYPE_REQUESTS_ERROR)) {

            // DONE, ABORTED and ERROR each count as one loader finishing the block; errors are
            // only printed, and the caller is told DONE in all three cases.
            if(event.type == RequestEvent.TYPE_REQUESTS_ERROR) {
                Debug.output("Error when handling request:");
                event.exception.printStackTrace();
            }
            // The counter starts at the number of ordered loaders; for example, with three loaders
            // the third finishing event brings it to 0, the entry is removed and the caller gets
            // exactly one DONE.
            if(entry.counter.decrement() == 0) {
                request_listeners.remove(event.block);
                if(entry.listener != null) {
                    entry.listener.handleRequestEvent(
                        new RequestEvent(
                            event.block,
                            RequestEvent.TYPE_REQUESTS_DONE));
                }
            }
        }
    }

    public void setEditable(boolean value)
    {
        is_editable = value;
    }

    public boolean isEditable()
    {
        return is_editable;
    }

    public void enableSkipAddedFeatures(boolean value)
    {
        // The value is stored and pushed to every current collection; collections added later pick
        // it up in addFeatureCollection.
        skip_added_features = value;
        ObjectEnumeration    coll_enum = getFeatureCollections();
        // The ObjectEnumeration signals its end by returning null.
        while(true) {
            FeatureCollection    collection = (FeatureCollection)coll_enum.nextObject();
            if(collection == null) {
                break;
            }
            collection.enableSkipAddedFeatures(value);
        }
    }

    public FeatureTypeModel getTypeModel()
    {
        return type_model;
    }

    public FeatureCollection getEditCollection()
    {
        return edit_collection;
    }

    public void setEditCollection(String name)
    {
        // An unknown name leaves the current selection unchanged instead of clearing it.
        FeatureCollection    collection = getFeatureCollection(name);
        if(collection != null) {
            edit_collection = collection;
        }
    }

    public void addFeatureDatabaseListener(FeatureDatabaseListener listener)
    {
        // A listener already registered is not added again, so it receives each event once.
        if(database_listeners.indexOf(listener) < 0) {
            database_listeners.addElement(listener);
        }
    }

    public void removeFeatureDatabaseListener(FeatureDatabaseListener listener)
    {
        database_listeners.removeElement(listener);
    }

    protected void fireFeatureDatabaseEvent(FeatureDatabaseEvent event)
    {
        // Stamps the database onto the event before dispatch; listeners are called in registration
        // order, and size is read on each pass of the loop.
        event.database = FeatureDatabase.this;
        for(int i = 0; i < database_listeners.size(); i++) {
            ((FeatureDatabaseListener)database_listeners.elementAt(i)).
                handleFeatureDatabaseEvent(event);
        }
    }

    public ObjectEnumeration getFeatureCollectionNames()
    {
        return ThreadSafeEnumeration.hashtableKeys(feature_collections);
    }

    public ObjectEnumeration getFeatureCollections()
    {
        return ThreadSafeEnumeration.hashtableElements(feature_collections);
    }

    public ObjectEnumeration getFeatureLoaderNames()
    {
        return ThreadSafeEnumeration.hashtableKeys(feature_loaders);
    }

    public ObjectEnumeration getFeatureLoaders()
    {
        return ThreadSafeEnumeration.hashtableElements(feature_loaders);
    }

    public FeatureCollection getFeatureCollection(String name)
    {
        return (FeatureCollection)feature_collections.get(name);
    }

    public synchronized void addFeatureCollection(FeatureCollection collection) throws Exception
    {
        String    name = collection.getName();
        // The name check comes first, so a duplicate leaves the database and the collection
        // unchanged.
        if(feature_collections.get(name) != null) {
            throw new Exception("feature collection '" + name + "' already exists");
        }
        // The collection gets the skip setting and its back-reference before it becomes visible in
        // the map and before listeners hear COLLECTION_ADDED.
        collection.enableSkipAddedFeatures(skip_added_features);
        collection.setFeatureDatabase(this);
        feature_collections.put(name, collection);
        fireFeatureDatabaseEvent(
            new FeatureDatabaseEvent(
                FeatureDatabase.this,
                FeatureDatabaseEvent.TYPE_COLLECTION_ADDED,
                collection));
    }

    public synchronized FeatureCollection removeFeatureCollection(String name)
    {
        // Returns null for an unknown name without firing an event.
        FeatureCollection result = (FeatureCollection)feature_collections.get(name);
        if(result == null) {
            result = null;
        } else {
            feature_collections.remove(name);
            // The back-reference is cleared and, if this was the edit target, the selection is
            // dropped before listeners hear COLLECTION_REMOVED.
            result.setFeatureDatabase(null);
            if(result == edit_collection) {
                edit_collection = null;
            }
            fireFeatureDatabaseEvent(
                new FeatureDatabaseEvent(
                    FeatureDatabase.this,
                    FeatureDatabaseEvent.TYPE_COLLECTION_REMOVED,
                    result));
        }
        return result;
    }

    public FeatureLoader getFeatureLoader(String name)
    {
        return (FeatureLoader)feature_loaders.get(name);
    }

    protected void insertIntoOrder(FeatureLoader loader)
    {
        // With no configured order, loaders are kept in the order they are added.
        if(loader_order == null) {
            ordered_feature_loaders.addElement(loader);
        } else {
            // The loop walks loader_order while stepping insert_index past each already-placed
            // loader whose name matches the current order name, and inserts the new loader where
            // its own name comes up; for example, with order [a, b, c] and placed [a, c], adding b
            // steps past a (index 1), then finds b and inserts it at 1, giving [a, b, c].
            int insert_index = 0;
            for(int i = 0; i < loader_order.size(); i++) {
                // Once every placed loader has been passed, the new loader belongs after all of
                // them, so the loop stops and the append below runs; for example, with order [a,
                // c] and placed [a], adding c gives [a, c].
                if(insert_index >= ordered_feature_loaders.size()) {
                    break;
                }
                String cur_order_name = (String)loader_order.elementAt(i);
                FeatureLoader    ordered_feature_loader =
                    (FeatureLoader)ordered_feature_loaders.elementAt(insert_index);
                if(ordered_feature_loader.getName().equals(cur_order_name)) {
                    insert_index++;
                }
                if(loader.getName().equals(cur_order_name)) {
                    ordered_feature_loaders.insertElementAt(loader, insert_index);
                    return;
                }
            }
            // A loader whose name is not in loader_order is appended at the end.
            ordered_feature_loaders.addElement(loader);
        }
    }

    public synchronized void addFeatureLoader(FeatureLoader loader) throws Exception
    {
        String    name = loader.getName();
        // Duplicate names are rejected before anything is changed on the loader or the database.
        if(feature_loaders.get(name) != null) {
            throw new Exception("feature loader '" + name + "' already exists");
        }
        // The loader is wired to the database, the worker thread and this listener before it is
        // stored and ordered, and listeners hear LOADER_ADDED last.
        loader.setFeatureDatabase(this);
        if(loader instanceof WorkerThreadFeatureLoader) {
            ((WorkerThreadFeatureLoader)loader).setWorkerThread(worker_thread);
        }
        loader.addFeatureLoaderListener(this);
        feature_loaders.put(name, loader);
        insertIntoOrder(loader);

        fireFeatureDatabaseEvent(
            new FeatureDatabaseEvent(
                FeatureDatabase.this,
                FeatureDatabaseEvent.TYPE_LOADER_ADDED,
                loader));
    }

    public synchronized void replaceFeatureLoader(FeatureLoader loader)
    {
        // A loader with the same name is removed and disposed first, which frees the name for the
        // add below; a failing add is only printed, not thrown.
        FeatureLoader    old_loader = removeFeatureLoader(loader.getName());
        if(old_loader != null) {
            old_loader.dispose();
        }
        try {
            addFeatureLoader(loader);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void addFeatureLoaders(SDFNode props, StreamLocator locator) throws Exception
    {
        // Each key is used only to look up its node; unlike init, no setName call is made here,
        // and the first failure throws, leaving loaders added before it in place.
        Enumeration names = props.getKeys();
        while(names.hasMoreElements()) {
            String    name = (String)names.nextElement();
            SDFNode loader_props = props.getSDFNode(name);
            FeatureLoader loader = (FeatureLoader)SDFUtil.getInstance(
                loader_props,
                locator,
                FeatureLoader.class,
                featurecollection_types);
            addFeatureLoader(loader);
        }
    }

    public synchronized void replaceFeatureLoaders(SDFNode props, StreamLocator locator) throws Exception
    {
        // Same as addFeatureLoaders, except each new loader replaces and disposes any loader
        // already registered under the same name.
        Enumeration names = props.getKeys();
        while(names.hasMoreElements()) {
            String    name = (String)names.nextElement();
            SDFNode loader_props = props.getSDFNode(name);
            FeatureLoader loader = (FeatureLoader)SDFUtil.getInstance(
                loader_props,
                locator,
                FeatureLoader.class,
                featurecollection_types);
            replaceFeatureLoader(loader);
        }
    }

    public synchronized FeatureLoader removeFeatureLoader(String name)
    {
        // Undoes addFeatureLoader and returns the removed loader without disposing it, so the
        // caller decides what happens to it; an unknown name returns null.
        FeatureLoader result = (FeatureLoader)feature_loaders.get(name);
        if(result == null) {
            return null;
        } else {
            // The cached routing loader is cleared so getRoutingFeatureLoader does not hand out a
            // removed loader.
            if(result == (FeatureLoader)routingFeatureLoader) {
                routingFeatureLoader = null;
            }
            feature_loaders.remove(name);
            ordered_feature_loaders.removeElement(result);
            result.removeFeatureLoaderListener(this);
            // A failure while detaching is only printed, so the removal and the LOADER_REMOVED
            // event still go ahead.
            try {
                result.setFeatureDatabase(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
            fireFeatureDatabaseEvent(
                new FeatureDatabaseEvent(
                    FeatureDatabase.this,
                    FeatureDatabaseEvent.TYPE_LOADER_REMOVED,
                    result));
            // The configuration entry is dropped as well, so a later init builds a new loader for
            // that source instead of reusing this one.
            Enumeration props = props_to_feature_loader.keys();
            while(props.hasMoreElements()) {
                String prop_str = (String)props.nextElement();
                if(result == props_to_feature_loader.get(prop_str)) {
                    props_to_feature_loader.remove(prop_str);
                    break;
                }
            }
        }
        return result;
    }

    public synchronized void disposeAllFeatureLoaders()
    {
        // Each loader is removed before it is disposed, so listeners hear LOADER_REMOVED for every
        // one; the loop ends when the enumeration returns null.
        ObjectEnumeration names = getFeatureLoaderNames();
        while(true) {
            Object name = names.nextObject();
            if(name == null) {
                return;
            }
            removeFeatureLoader((String)name).dispose();
        }
    }

    public synchronized int getSize()
    {
        // Sums the collection sizes only; loaders are not counted.
        int    size = 0;
        Enumeration        collections = feature_collections.elements();
        while(collections.hasMoreElements()) {
            FeatureCollection    collection = (FeatureCollection)collections.nextElement();
            size += collection.getSize();
        }
        return size;
    }

    public synchronized void getBoundingBox(BoundingBox bb)
    {
        // The result is the union of every collection's box and the box of every loader with
        // loading enabled; tmp_bb is refilled by each getBoundingBox call before it is merged.
        bb.clear();
        BoundingBox    tmp_bb = new BoundingBox();
        Enumeration        collection_enum = feature_collections.elements();
        while(collection_enum.hasMoreElements()) {
            FeatureCollection    collection = (FeatureCollection)collection_enum.nextElement();
            collection.getBoundingBox(tmp_bb);
            bb.addBoundingBox(tmp_bb);
        }

        Enumeration        loader_enum = feature_loaders.elements();
        while(loader_enum.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loader_enum.nextElement();
            if(loader.isLoadingEnabled()) {
                loader.getBoundingBox(tmp_bb);
                bb.addBoundingBox(tmp_bb);
            }
        }
    }

    public synchronized void getBoundingBox(String name, BoundingBox bb)
    {
        // The name is looked up both as a collection and as a loader, and whichever exist are
        // merged; if neither exists, bb is left cleared.
        bb.clear();
        BoundingBox    tmp_bb = new BoundingBox();

        FeatureCollection collection = getFeatureCollection(name);
        if(collection != null) {
            collection.getBoundingBox(tmp_bb);
            bb.addBoundingBox(tmp_bb);
        }

        FeatureLoader loader = getFeatureLoader(name);
        if(loader != null) {
            loader.getBoundingBox(tmp_bb);
            bb.addBoundingBox(tmp_bb);
        }
    }

    public synchronized void enableTiledLoading(boolean value)
    {
        // The flag is passed to every ordered loader.
        int loader_size = ordered_feature_loaders.size();
        for(int i = 0; i < loader_size; i++) {
            FeatureLoader loader =
                (FeatureLoader)ordered_feature_loaders.elementAt(i);
            loader.enableTiledRequests(value);
        }
    }

    public synchronized void requestLoading(FeatureLoadBlock request_block, RequestListener listener)
    {
        int loader_size = ordered_feature_loaders.size();
        // The entry is registered with a count equal to the number of loaders before any loader is
        // asked, so a loader that reports back at once finds it; a second request with the same
        // block before the first completes replaces the entry.
        request_listeners.put(
            request_block,
            new RequestListenerEntry(
                listener,
                loader_size));
        // The caller hears STARTED before any loader runs.
        if(listener != null) {
            listener.handleRequestEvent(
                new RequestEvent(
                    request_block,
                    RequestEvent.TYPE_REQUESTS_STARTED));
        }
        // With no loaders the caller gets STARTED and then DONE at once, and no entry is left
        // behind.
        if(loader_size == 0) {
            request_listeners.remove(request_block);
            if(listener != null) {
                listener.handleRequestEvent(
                    new RequestEvent(
                        request_block,
                        RequestEvent.TYPE_REQUESTS_DONE));
            }
            return;
        }
        for(int i = 0; i < loader_size; i++) {
            FeatureLoader loader =
                (FeatureLoader)ordered_feature_loaders.elementAt(i);
            // The database is passed as the listener, so each loader's progress comes back through
            // handleRequestEvent.
            loader.requestLoading(request_block, FeatureDatabase.this);
        }
    }

    public synchronized void load(FeatureLoadBlock request_block) throws Exception
    {
        // Raising the counter for the whole call means that loader STARTED events arriving
        // meanwhile find it above zero and fire no LOADING_STARTED, and the final decrement fires
        // nothing.
        loading_counter.increment();
        try {
            int loader_size = ordered_feature_loaders.size();
            for(int i = 0; i < loader_size; i++) {
                FeatureLoader loader =
                    (FeatureLoader)ordered_feature_loaders.elementAt(i);
                // Loaders run in order; an exception stops the loop, skips the remaining loaders
                // and propagates after the finally block restores the counter.
                loader.load(request_block);
            }
        } finally {
            loading_counter.decrement();
        }
    }

    public synchronized void abort()
    {
        // Cancels every pending request on each ordered loader.
        int loader_size = ordered_feature_loaders.size();
        for(int i = 0; i < loader_size; i++) {
            FeatureLoader loader =
                (FeatureLoader)ordered_feature_loaders.elementAt(i);
            loader.abortAllRequests();
        }
    }

    public synchronized void abort(FeatureLoadBlock request_block)
    {
        // Cancels only the requests for the given block on each ordered loader.
        int loader_size = ordered_feature_loaders.size();
        for(int i = 0; i < loader_size; i++) {
            FeatureLoader loader =
                (FeatureLoader)ordered_feature_loaders.elementAt(i);
            loader.abortRequests(request_block);
        }
    }

    public FeatureEnumeration getFeatures(FeatureSelector[] selectors)
    {
        // Returns an enumeration object over this database, whereas the buffer variant below fills
        // its result eagerly.
        return new DatabaseFeatureEnumeration(this, selectors);
    }

    public synchronized void getFeatures(FeatureSelector[] selectors, ObjectBuffer buffer)
    {
        // The buffer is cleared first, so it holds only this call's matches, gathered from each
        // collection in hashtable order.
        buffer.clear();
        Enumeration    collections = feature_collections.elements();
        while(collections.hasMoreElements()) {
            FeatureCollection    collection = (FeatureCollection)collections.nextElement();
            collection.addFeaturesToBuffer(selectors, buffer);
        }
    }

    public VicinityFeatureEnumeration loadFeaturesInVicinity(
        String[] typecodes,
        VicinityMeasure measure)
    {
        // The first VicinityFeatureLoader, in hashtable order, that returns a result that is
        // neither null nor the empty instance wins; if none does, the empty instance is returned
        // instead of null.
        Enumeration        loader_enum = feature_loaders.elements();
        while(loader_enum.hasMoreElements()) {
            Object    loader = loader_enum.nextElement();
            if(loader instanceof VicinityFeatureLoader) {
                VicinityFeatureEnumeration e =
                    ((VicinityFeatureLoader)loader).loadFeaturesInVicinity(
                        typecodes,
                        measure);
                if(e == null || e == EmptyVicinityFeatureEnumeration.INSTANCE) {
                    continue;
                }
                return e;
            }
        }
        return EmptyVicinityFeatureEnumeration.INSTANCE;
    }

    public NavigationFeatureLoader getRoutingFeatureLoader()
    {
        // The first NavigationFeatureLoader in hashtable order is cached; if there is none, the
        // field stays null and the next call scans again.
        if(routingFeatureLoader == null) {
            Enumeration        loader_enum = feature_loaders.elements();
            while(loader_enum.hasMoreElements()) {
                Object    loader = loader_enum.nextElement();
                if(!(loader instanceof NavigationFeatureLoader)) {
                    continue;
                }
                routingFeatureLoader = (NavigationFeatureLoader)loader;
                break;
            }
        }
        return routingFeatureLoader;
    }

    public NameEnumeration getNameElements(NameTask task)
    {
        // The first NameFeatureLoader with a result that is neither null nor the empty instance
        // wins; otherwise the method returns the last name loader's result, or the empty instance
        // when there is no name loader.
        Enumeration        loader_enum = feature_loaders.elements();
        NameEnumeration e = EmptyNameEnumeration.INSTANCE;
        while(loader_enum.hasMoreElements()) {
            Object    loader = loader_enum.nextElement();
            if(!(loader instanceof NameFeatureLoader)) {
                continue;
            }
            e = ((NameFeatureLoader)loader).getNames(task);
            if(e == null || e == EmptyNameEnumeration.INSTANCE) {
                continue;
            }
            return e;
        }
        return e;
    }

    public boolean isEditable(Feature feature)
    {
        // A feature is editable only when a collection is selected for editing, the feature
        // reports itself changeable, and its source equals that collection's name.
        if(edit_collection == null) {
            return false;
        }
        if(!feature.isChangeable()) {
            return false;
        }
        return feature.source.equals(edit_collection.getName());
    }

    public synchronized void editAddFeature(Feature feature) throws Exception
    {
        // Each of the three edit methods throws when no edit collection is selected and otherwise
        // passes the feature to that collection.
        if(edit_collection == null) {
            throw new Exception("no editable collection selected");
        }
        edit_collection.editAddFeature(feature);
    }

    public synchronized void editUpdateFeature(Feature feature) throws Exception
    {
        if(edit_collection == null) {
            throw new Exception("no editable collection selected");
        }
        edit_collection.editUpdateFeature(feature);
    }

    public synchronized void editRemoveFeature(Feature feature) throws Exception
    {
        if(edit_collection == null) {
            throw new Exception("no editable collection selected");
        }
        edit_collection.editRemoveFeature(feature);
    }

    public void editSave() throws Exception
    {
        // Each loader is asked to save; an exception from one propagates and skips the loaders
        // after it.
        Enumeration    loaders = feature_loaders.elements();
        while(loaders.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loaders.nextElement();
            loader.editSave();
        }
    }

    public synchronized void clearFeaturesUpTo(FeatureSelector[] selectors)
    {
        // Each loader is cleared with the given selectors; collections are not touched directly
        // here.
        Enumeration    loaders = feature_loaders.elements();
        while(loaders.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loaders.nextElement();
            loader.clearUpTo(selectors);
        }
    }

    public synchronized void clearFeatures()
    {
        // Clears every loader, in hashtable order.
        Enumeration    loaders = feature_loaders.elements();
        while(loaders.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loaders.nextElement();
            loader.clear();
        }
    }

    public void dispose()
    {
        // The worker thread is shut down before the loaders and collections are disposed; the maps
        // themselves are not emptied.
        worker_thread.dispose();

        Enumeration    loaders = feature_loaders.elements();
        while(loaders.hasMoreElements()) {
            FeatureLoader loader = (FeatureLoader)loaders.nextElement();
            loader.dispose();
        }

        Enumeration    collections = feature_collections.elements();
        while(collections.hasMoreElements()) {
            FeatureCollection    collection = (FeatureCollection)collections.nextElement();
            collection.dispose();
        }
    }
}
