package com.galrodor.map.geomap.feature.loader;

/**
* Events send by the FeatureLoader instances to report
* any extra activities of them as the usual read/write
* mechanisms is not sufficient (like asynchronous loading
* from network).
*/

public class FeatureLoaderEvent {

    // --------- the different fields ----------

    /** event type: import started */
    public static final int TYPE_IMPORT_STARTED = 1;

    /** event type: import done */
    public static final int TYPE_IMPORT_DONE = 2;

    /** event type: loading started */
    public static final int TYPE_LOADING_STARTED = 3;

    /** event type: loading step */
    public static final int TYPE_LOADING_STEP = 4;

    /** event type: loading done */
    public static final int TYPE_LOADING_DONE = 5;

    /** event type: database content has been modified */
    public static final int TYPE_MODIFIED = 6;

    /** event type */
    public int type = 0;

    /** the loader sending the event */
    public FeatureLoader loader = null;

    /**
     * Type stays 0, which matches no TYPE_ constant.
     */
    public FeatureLoaderEvent() {
    } // FeatureLoaderEvent

    /**
     * type is one of the TYPE_ constants 1..6. fireFeatureLoaderEvent overwrites loader with the
     * sender anyway.
     */
    public FeatureLoaderEvent(FeatureLoader loader, int type) {
	this.loader = loader;
	this.type = type;
    } // FeatureLoaderEvent

} // FeatureLoaderEvent
