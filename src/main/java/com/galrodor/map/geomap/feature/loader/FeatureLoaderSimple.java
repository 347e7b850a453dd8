package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.geo.BoundingBox;

/**
 * This class represents a loader instance which feeds
 * features from one preloaded feature collection.
 * Use this class to provide a preloaded collection of features
 * to a database or to wrap small collections into a database.
 */

public class FeatureLoaderSimple extends FeatureLoader {

    /** the feature collection used by the loader */
    protected FeatureCollection collection = null;

    /**
     * Construct a new instance from scratch. Note that
     * a newly constructed instance is useless as long as
     * the collection has not been set.
     */

    public FeatureLoaderSimple() {
    } // FeatureLoaderSimple

    /**
     * Construct a new instance for a given collection
     */

    public FeatureLoaderSimple(FeatureCollection collection) {
	// The collection must be non-null, since its name is read immediately.
	setFeatureCollection(collection);
    } // FeatureLoaderSimple

    /**
     * Set the collection the data is taken from. Note
     * that the loader name will be set to the collection
     * name.
     */

    public void setFeatureCollection(FeatureCollection collection) {
	this.collection = collection;
	String coll_name = collection.getName();
	// Replaces any earlier loader name, so the primary collection lookup by name finds this
	// collection instead of creating a new one.
	this.name = coll_name;
	// The collection is not added to a database here. setFeatureDatabase registers everything
	// already in this map.
	collections.put(coll_name, collection);
    } // setFeatureCollection

    /**
     * We can not abort
     */

    public void abortAllRequests() {
    } // abortAllRequests

    /**
     * We can not abort
     */

    public void abortRequests(FeatureLoadBlock block) {
    } // abortRequests

    /**
     * Returns the bounding box of the whole dataset backed by this object
     */

    public boolean getBoundingBox(BoundingBox bb) {
	// Always true, so filterRequests always tests the block region against the collection's box.
	collection.getBoundingBox(bb);
	return true;
    } // getBoundingBox

    /**
     * Leaves the status untouched as nothing is ever loading
     */

    public void getLoadStatus(LoadStatus result) {
    } // getLoadStatus

    /**
     * Does nothing as we have no work to do
     */

    public void load(FeatureLoadBlock block) throws Exception {
    } // load

    /**
     * Always notifies about a finished loading
     */

    public void requestLoading(FeatureLoadBlock requestBlock, RequestListener listener) {
	// Completion is reported synchronously in the caller's thread, before this method returns,
	// with the block as passed in.
	listener.handleRequestEvent(new RequestEvent(requestBlock,
						     RequestEvent.TYPE_REQUESTS_DONE));
    } // requestLoading

    /**
     * Does nothing as we should not clear the given collection
     */

    public void clear() {
    } // clear

    /**
     * Does nothing as we should not clear the given collection
     */

    public void clearUpTo(FeatureSelector[] selectors) {
    } // clearUpTo

} // FeatureLoaderSimple
