package com.galrodor.map.geomap.util.thread;

/**
 * A WorkerThreadEvent is used by the WorkerThreadListeners
 */
public class WorkerThreadEvent {

    /*** event type: worker thread is idle again ***/
    public static final int TYPE_IDLE = 1;

    /*** event type: worker thread started working again ***/
    public static final int TYPE_WORKING = 2;


    /*** Event Type ***/
    public int type = 0;

    /*** worker thread for which this event applies ***/
    public WorkerThread worker = null;


    /***************************************************************************/
    /** Constructor */
    public WorkerThreadEvent() {
    }


    /** Constructor */
    public WorkerThreadEvent(WorkerThread worker, int type) {

        this.worker = worker;

        // The type is stored unchecked; setIdle only sends TYPE_IDLE or TYPE_WORKING.
        this.type = type;
    }


    /***************************************************************************/
}
