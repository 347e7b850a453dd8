/*
 * Runs the subclass's execute() and reports the outcome to the optional task_listener as started,
 * error, aborted or done events; the public abort flag, which other threads may set, is read
 * before and after execute, and that decides which events are sent.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * One Task of the Scheduler.
 */
public abstract class Task {

    /*** true if this task should get aborted ***/
    public boolean abort = false;

    /*** TaskListener (optional) ***/
    public TaskListener task_listener = null;


    /***************************************************************************/

    /** Executes this task and informs the task listener. */
    public void invokeExecute() {

        if (!abort && task_listener != null) {

            task_listener.handleTaskEvent(new TaskEvent(this, TaskEvent.TYPE_TASK_STARTED));
        }

        if (!abort) {

            try {
                execute();
            }
            catch (Exception e) {

                if (task_listener != null) {

                    task_listener.handleTaskEvent(new TaskEvent(this, e));
                }
                else e.printStackTrace();

                // Returning here means a failed task gets only the error event, never done or
                // aborted.
                return;
            }
        }

        // A task aborted before the call gets only this aborted event; one aborted during execute
        // gets started, then aborted.
        if (abort) {

            if (task_listener != null) {

                task_listener.handleTaskEvent(new TaskEvent(this, TaskEvent.TYPE_TASK_ABORTED));
            }
        }
        else {
            if (task_listener != null) {

                task_listener.handleTaskEvent(new TaskEvent(this, TaskEvent.TYPE_TASK_DONE));
            }
        }
    }


    /***************************************************************************/

    /** Executes this task. */
    public abstract void execute() throws Exception;


    /***************************************************************************/
}
