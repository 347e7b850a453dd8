/*
 * Carries one notification about a change in a feature database: a type code plus the payload that
 * fits it, which is a collection, a loader or a block of load requests. Each constructor sets the
 * database and type and at most one payload field, leaving the rest null, so a listener reads the
 * field that goes with the type.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;

/**
 * FeatureDatabaseEvent
 *
 * information about feature database changes
 *
 */

public class FeatureDatabaseEvent {
    /**
     * The type codes are distinct values from 1 to 8; the no-argument constructor leaves type at
     * 0, which matches none of them.
     */
    public static final int TYPE_COLLECTION_ADDED = 5;
    public static final int TYPE_COLLECTION_REMOVED = 6;
    public static final int TYPE_IMPORT_DONE = 4;
    public static final int TYPE_LOADING_DONE = 3;
    public static final int TYPE_LOADING_STARTED = 2;
    public static final int TYPE_MODIFIED = 1;
    public static final int TYPE_LOADER_ADDED = 7;
    public static final int TYPE_LOADER_REMOVED = 8;

/** the feature database holding the feature pool */
    public FeatureDatabase database = null;

    public int type = 0;

    public FeatureLoadRequest[] request_block = null;

    public FeatureCollection collection = null;

    public FeatureLoader loader = null;

    public FeatureDatabaseEvent() { }

    public FeatureDatabaseEvent(FeatureDatabase database, int type) {
        this.database = database;
        this.type = type;
    }

    public FeatureDatabaseEvent(FeatureDatabase database, int type, FeatureCollection col) {
        this.database = database;
        this.type = type;
        this.collection = col;
    }
 
    public FeatureDatabaseEvent(FeatureDatabase database, int type, FeatureLoader loader) {
        this.database = database;
        this.type = type;
        this.loader = loader;
    }

    public FeatureDatabaseEvent(FeatureDatabase database,
                                FeatureLoadRequest[] request_block,
                                int type) {
        this.database = database;
        this.type = type;
        this.request_block = request_block;
    }
}
