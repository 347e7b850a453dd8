package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.util.thread.Task;

/**
 * The task passed to a worker thread.
 */

class RequestTask extends Task {
    /** the feature loader using the task */
    public WorkerThreadFeatureLoader loader = null;

    /** subclasses must transfer the results to the block and fill
     * the block into this field */
    public FeatureLoadBlock block = null;

    /** a listener gets the request info after the requests are finished */
    public RequestListener listener = null;

    /**
     * block and listener start as null and must be set before the task runs.
     */
    public RequestTask(WorkerThreadFeatureLoader loader) {
        this.loader = loader;
    } // RequestTask

    /**
     * fetch the data (using the load method of the loader)
     */

    @Override
    public void execute() throws Exception {
        // The task passes itself so the loader can store its results in block. Exceptions
        // propagate out of execute.
        loader.load(this);
    } // execute

} // RequestTask
