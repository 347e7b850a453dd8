package com.galrodor.map.geomap.util.thread;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.util.Vector;

/**
 * A WorkerThread is a thread that is waiting until
 * a Task is added. Tasks are then executed one
 * after another.
 */
public class WorkerThread extends Thread {

    /*** array of handled tasks ***/
    protected FifoBuffer tasks = new FifoBuffer(false);

    /*** current task ***/
    Task cur_task = null;

    /*** the threads synchronize this object ***/
    Object thread_notifier = new Object();

    /*** disposed flag ***/
    boolean disposed = false;

    /*** idle flag ***/
    protected AsyncBoolean is_idle = new AsyncBoolean(true);

    /*** all WorkerThreadListeners ***/
    protected Vector listeners = new Vector();


    /***************************************************************************/
    /** Constructor. */
    public WorkerThread(String name) {
        super(name);
    }


    /***************************************************************************/

    /** Executes a task. */
    public void addTask(Task task) {

        addTask(task, null);
    }


    /***************************************************************************/

    /** Executes a task. */
    public void addTask(Task task, TaskListener listener) {

        // After dispose the task is dropped and its listener gets no event.
        if (disposed) return;

        task.task_listener = listener;

        synchronized (thread_notifier) {
            if (disposed) return;

            // A Thread can be started only once; once this thread has ended, start() throws
            // IllegalThreadStateException.
            if (!isAlive()) start();

            // Working is set before queueing, under the lock the thread holds when it finds the
            // queue empty and sets itself idle. The WORKING event fires on the caller's thread.
            setIdle(false);

            tasks.put(task);

            thread_notifier.notify(); // wake up the thread
        }
    }


    /***************************************************************************/

    /** Executes a runnable. Attention: this will wrap
        the Runnable in a RunnableTask object. */
    public void addRunnable(Runnable runnable) {

        addRunnable(runnable, null);
    }


    /***************************************************************************/

    /** Executes a runnable. Attention: this will wrap
        the Runnable in a RunnableTask object. */
    public void addRunnable(Runnable runnable, TaskListener listener) {

        // Listener events name the wrapping RunnableTask, not the Runnable.
        addTask(new RunnableTask(runnable), listener);
    }


    /***************************************************************************/

    /** Adds a WorkerThreadListener. */
    public void addWorkerThreadListener(WorkerThreadListener listener) {

        // Duplicates are kept, so a listener added twice is called twice; removeElement drops only
        // the first copy.
        listeners.addElement(listener);
    }


    /***************************************************************************/

    /** Removes a WorkerThreadListener. */
    public void removeWorkerThreadListener(WorkerThreadListener listener) {

        listeners.removeElement(listener);
    }


    /***************************************************************************/

    /** Fires a WorkerThreadEvent. */
    protected void fireWorkerThreadEvent(WorkerThreadEvent event) {

        // Listeners run on the thread that changed the idle state, with is_idle locked.
        Object[] current = listeners.toArray();
        for (int i = 0; i < current.length; ++i) {
            ((WorkerThreadListener)current[i]).handleWorkerThreadEvent(event);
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

            // Set first so a running execute() can see it. A still-queued task is removed and run
            // here on the caller's thread, which skips execute() and sends only ABORTED.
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

        // Collected under the lock but invoked after it is released, so listeners don't hold up
        // the worker thread.
        Vector queued_tasks = new Vector();

        synchronized (thread_notifier) {

            // abort running tasks:
            if (cur_task != null) {
                // Only flags the running task; it stops on its own thread when execute() checks
                // abort.
                cur_task.abort = true;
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

    /** Cleans up the WorkerThread, waits for the thread to stop. */
    public void dispose() {

        synchronized (thread_notifier) {

            // Set under the lock so the waiting thread sees it when woken and leaves its loop.
            disposed = true;

            thread_notifier.notify(); // wake up the thread
        }

        abortAllTasks();

        try {
            // Returns at once if the thread was never started. Must not be called from a task on
            // this thread, as join() would wait for the calling thread itself.
            join();

        } catch (InterruptedException e) {

            Debug.warning("worker thread '" + getName() + "' interrupted when disposing");
        }
    }


    /***************************************************************************/

    /** Sets the thread idle. If the idle value has
        been changed, a WorkerThreadEvent will be fired. */
    protected void setIdle(boolean value) {

        // Holding is_idle makes the compare, set and event one step; AsyncBoolean locks the same
        // object, so the nested calls re-enter it.
        synchronized (is_idle) {

            if (is_idle.getValue() != value) {

                is_idle.setValue(value);

                if (value) {
                    fireWorkerThreadEvent(new WorkerThreadEvent(this, WorkerThreadEvent.TYPE_IDLE));
                }
                else {
                    fireWorkerThreadEvent(new WorkerThreadEvent(this, WorkerThreadEvent.TYPE_WORKING));
                }
            }
        }
    }


    /***************************************************************************/

    /** Waits until all tasks have been executed
        and the thread is idle again. */
    public void waitForIdle() throws InterruptedException {

        is_idle.waitForValue(true);
    }


    /***************************************************************************/

    /** Returns true if the thread is idle. */
    public boolean isIdle() {

        return is_idle.getValue();
    }


    /***************************************************************************/

    /** Waits for a task, handles one, returns then. */
    protected void handleNextTask() throws InterruptedException {

        // Cleared first so abortAllTasks does not flag a task that has already finished.
        cur_task = null;

        // get the next element (waits, if the fifo is empty)
        synchronized (thread_notifier) {

            while (!disposed) {

                if (tasks.isEmpty()) {

                    // Marks idle only once the queue is empty; wait() then releases
                    // thread_notifier so addTask can run.
                    setIdle(true);

                    thread_notifier.wait();
                }
                else {
                    // get the next task:

                    cur_task = (Task)tasks.next();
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
            while (!disposed);
        }
        catch (InterruptedException e) {
        }

        // The thread ends idle, whether disposed or interrupted.
        setIdle(true);
    }


    /***************************************************************************/
}
