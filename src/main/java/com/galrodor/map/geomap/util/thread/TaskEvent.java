package com.galrodor.map.geomap.util.thread;

/**
 * A TaskEvent is used by the Task_Listeners
 */
public class TaskEvent {

    /*** event type: Task started ***/
    public static final int TYPE_TASK_STARTED = 1;

    /*** event type: Task done ***/
    public static final int TYPE_TASK_DONE = 2;

    /*** event type: Task aborted ***/
    public static final int TYPE_TASK_ABORTED = 3;

    /*** event type: error ***/
    public static final int TYPE_TASK_ERROR = 4;

    /*** event type: Task progress ***/
    public static final int TYPE_TASK_PROGRESS = 5;


    /*** Event Type ***/
    public int type = 0;

    /*** Task for which this event applies ***/
    public Task task = null;

    /*** error exception (if this is an error event) ***/
    public Exception exception = null;

    /*** task progress (if type is TYPE_TASK_PROGRESS) ***/
    public float progress = 0;


    /***************************************************************************/
    /** Constructor */
    public TaskEvent() {
    }


    /** Constructor.
        Please note that this creates a PROGRESS event. */
    public TaskEvent(Task task, float progress) {

        this.task = task;

        // The type is fixed to PROGRESS. Overloading picks this constructor for a float such as
        // 0.5f, while an int such as TYPE_TASK_DONE picks the type constructor.
        this.type = TYPE_TASK_PROGRESS;

        this.progress = progress;
    }


    /** Constructor */
    public TaskEvent(Task task, int type) {

        this.task = task;

        // Any int is stored unchecked; the constants here run from 1 to 5.
        this.type = type;
    }


    /** Constructor */
    public TaskEvent(Task task, Exception exception) {

        this.task = task;

        // This constructor always makes an ERROR event.
        this.type = TYPE_TASK_ERROR;

        this.exception = exception;
    }


    /***************************************************************************/
}
