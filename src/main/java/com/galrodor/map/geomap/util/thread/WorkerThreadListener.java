package com.galrodor.map.geomap.util.thread;

/**
 * Implemented by all object which wants to be
 * informed about WorkerThreadEvent.
 */
public interface WorkerThreadListener {

    /*** handles a WorkerThreadEvent event ***/
    void handleWorkerThreadEvent(WorkerThreadEvent event);
}
