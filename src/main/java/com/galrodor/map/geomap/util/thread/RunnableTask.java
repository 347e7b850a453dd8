package com.galrodor.map.geomap.util.thread;

/**
 * A Task that runs a Runnable.
 */
public class RunnableTask extends Task {

    /*** the runnable to execute ***/
    Runnable runnable;


    /***************************************************************************/
    /** Constructor */
    public RunnableTask(Runnable runnable) {

        this.runnable = runnable;
    }


    /***************************************************************************/

    /** Runs the runnable. */
    public void execute() {

        runnable.run();
    }


    /***************************************************************************/
}
