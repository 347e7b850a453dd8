package com.galrodor.map.geomap.util.thread;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.util.Vector;

/**
 * A scheduler runs one or more threads. Tasks
 * can be added to this Scheduler that will be
 * executed the first time a thread is free.<p>
 * Once started, the threads wait until a task is added.
 * The threads are started when installing the
 * first task or by explicitly calling the start
 * method.
 */
public class Scheduler {

    /*** name of this scheduler ***/
    String name = null;

    /*** array of handled tasks ***/
    protected FifoBuffer tasks = new FifoBuffer(false);

    /*** the threads synchronize this object ***/
    Object thread_notifier = new Object();

    /*** threads ***/
    SchedulerThread threads[] = null;

    /*** idle flag ***/
    protected AsyncBoolean is_idle = new AsyncBoolean(true);

    /*** disposed flag ***/
    boolean disposed = false;

    /*** started flag ***/
    boolean started = false;


    /***************************************************************************/
    /** Constructor. The threads are not started until
        start() is called or the first task is added.
        @param name The name of the scheduler. Will be
                    automatically used by the threads.
        @param thread_cnt The number of threads to handle */
    public Scheduler(String name, int thread_cnt) {

        this.name = name;

        // A negative thread_cnt throws NegativeArraySizeException here.
        threads = new SchedulerThread[thread_cnt];

        for (int i = 0; i < thread_cnt; ++i) {

            // Threads are named after the scheduler, e.g. "render" with 2 threads gives "render-1"
            // and "render-2".
            threads[i] = new SchedulerThread(this, name + "-" + (i+1));
        }
    }


    /***************************************************************************/

    /** Starts the threads. */
    public synchronized void start() {

        // A Thread can be started only once, so a second start() returns here.
        if (started) return;

        started = true;

        for (int i = 0; i < threads.length; ++i) {

            threads[i].start();
        }
    }


    /***************************************************************************/

    /** Adds a task to the scheduler.
        @param task The task to execute
        @param listener The task listener (optional) */
    public void addTask(Task task, TaskListener listener) {

        // After dispose the task is dropped and its listener gets no event.
        if (disposed) return;

        if (!started) start();

        task.task_listener = listener;

        synchronized (thread_notifier) {
            if (disposed) return;

            // Idle is cleared before queueing, under the same lock the threads hold when they find
            // the queue empty and mark themselves idle.
            is_idle.setValue(false);

            tasks.put(task);

            // One task needs one thread, so notify wakes just one waiter.
            thread_notifier.notify(); // wake up one thread
        }
    }


    /***************************************************************************/

    /** Aborts a task. Please note that the TaskListener
        will be informed immediately. The execute method
        of the task will be called (immediately or later),
        the task has to regularly test the abort flag,
        i.e.:<pre>
         public void execute() throws Exception {
            while (!abort) {
                // do something useful
            }
         }</pre> */
    public void abortTask(Task task) {

        synchronized (thread_notifier) {

            // Set first so a running execute() can see it. A still-queued task is taken out and
            // run here on the caller's thread, which skips execute() and sends only ABORTED.
            task.abort = true;

            if (tasks.remove(task)) {

                // execute the task immediately:
                task.invokeExecute();
            }
        }
    }


    /***************************************************************************/

    /** Aborts all tasks.
        Postcondition: All task listeners will be informed. */
    public void abortAllTasks() {

        // Queued tasks are collected under the lock but invoked after it is released, so listeners
        // run without blocking the scheduler threads.
        Vector queued_tasks = new Vector();

        synchronized (thread_notifier) {

            // abort running tasks:
            for (int i = 0; i < threads.length; ++i) {

                // Only sets the flag; a running task ends on its own thread when it checks abort.
                threads[i].abortTask();
            }

            // abort queued tasks:
            ObjectEnumeration tasks_enum = tasks.elements();

            while (true) {

                Object obj = tasks_enum.nextObject();

                if (obj == null) break;

                queued_tasks.addElement(obj);
            }

            tasks.clear();
        }

        int cnt = queued_tasks.size();

        for (int i = 0; i < cnt; ++i) {

            Task task = (Task)queued_tasks.elementAt(i);

            task.abort = true;

            task.invokeExecute();
        }
    }


    /***************************************************************************/

    /** Cleans up the Scheduler, waits until the threads are idle. */
    public void dispose() {

        synchronized (thread_notifier) {

            // Set under the lock so a waking thread sees it and leaves its wait loop.
            disposed = true;

            thread_notifier.notify(); // wake up one thread
        }

        abortAllTasks();

        try {
            // Returns once every thread has marked itself idle, which each thread also does when
            // its run loop ends.
            waitForIdle();

        } catch (InterruptedException e) {

            Debug.warning("scheduler '" + name + "' interrupted when disposing");
        }
    }


    /***************************************************************************/

    /** Waits until all tasks have been executed
        and the threads are idle again. */
    public void waitForIdle() throws InterruptedException {
        is_idle.waitForValue(true);
    }


    /***************************************************************************/

    /** Checks if all threads are idle. */
    protected void checkIdle() {

        // Idle only if every thread is idle; setValue wakes waiters only when the result changes.
        boolean is_idle = true;

        for (int i = 0; i < threads.length; ++i) {
            if (!threads[i].is_idle) {

                is_idle = false;
                break;
            }
        }

        this.is_idle.setValue(is_idle);
    }


    /***************************************************************************/
}
