package com.galrodor.map.geomap.util.thread;

/**
 * Implemented by all object which wants to be
 * informed about Task events.
 */
public interface TaskListener {

    /*** handles a task event ***/
    void handleTaskEvent(TaskEvent task_event);
}
