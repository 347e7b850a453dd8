package com.galrodor.map.geomap.util.thread;

/**
 * A SchedulerThread waits for a Task made by
 * the Scheduler.
 */
class SchedulerThread extends Thread {

    /*** scheduler this thread works for ***/
    Scheduler scheduler = null;

    /*** current task to handle ***/
    Task cur_task = null;

    /*** idle flag ***/
    boolean is_idle = true;


    /***************************************************************************/
    /** Constructor. The Scheduler must not be null. */
    public SchedulerThread(Scheduler scheduler, String name) {
        super(name);

        this.scheduler = scheduler;
    }


    /***************************************************************************/

    /** Aborts the current task (if any). */
    public void abortTask() {

        if (cur_task != null) {

            cur_task.abort = true;
        }
    }


    /***************************************************************************/

    /** Waits for a task, handles one, returns then. */
    protected void handleNextTask() throws InterruptedException {

        // Cleared first so abortAllTasks does not flag a task that has already finished.
        cur_task = null;

        // get the next element (waits, if the fifo is empty)
        synchronized (scheduler.thread_notifier) {

            while (!scheduler.disposed) {

                if (scheduler.tasks.isEmpty()) {

                    // Marked idle before waiting so checkIdle can report the scheduler idle once
                    // every thread waits here.
                    is_idle = true;

                    scheduler.checkIdle();

                    // wait() releases thread_notifier so addTask and dispose can take it
                    // meanwhile.
                    scheduler.thread_notifier.wait();

                    // Back to working before the queue is checked again.
                    is_idle = false;
                }
                else {
                    // get the next task:

                    cur_task = (Task)scheduler.tasks.next();
                    break;
                }
            }
        }

        if (cur_task != null) {

            cur_task.invokeExecute();
        }
    }


    /***************************************************************************/

    /** Thread main loop. Waits for tasks and executes them. */
    public void run() {

        try {
            do {
                handleNextTask();
            }
            while (!scheduler.disposed);
        }
        catch (InterruptedException e) {
        }

        // A thread whose loop has ended counts as idle, so waitForIdle in dispose can return.
        is_idle = true;

        scheduler.checkIdle();
    }


    /***************************************************************************/
}
