package com.galrodor.map.geomap.util.thread;

/**
 * An synchronized boolean where one thread waits
 * until another thread sets a certain value.<p>
 * Please take note that the setValue method does
 * NOT provide exclusive access to the whole
 * AsyncBoolean object, it only locks this method!<p>
 * Please also note that you can miss certain values
 * (i.e. a thread sets values "false" and "true",
 * but a waiting threads misses the "false" value).
 */
public class AsyncBoolean {

    /*** current value ***/
    protected boolean value = false;


    /***************************************************************************/
    /** Constructor */
    public AsyncBoolean() {
    }


    /** Constructor */
    public AsyncBoolean(boolean value) {

        this.value = value;
    }


    /***************************************************************************/

    /** Returns the current value. */
    public synchronized boolean getValue() {

        return value;
    }


    /***************************************************************************/

    /** Sets the current value and notifies the other threads. */
    public synchronized void setValue(boolean new_value) {

        // Notifies only on a real change, so setting the current value again wakes no waiter.
        if (value != new_value) {

            value = new_value;

            notifyAll();
        }
    }


    /***************************************************************************/

    /** Waits until the given value is set. */
    public synchronized void waitForValue(boolean value) throws InterruptedException {

        if (this.value != value) {

            // Loops because notifyAll wakes every waiter, and the value may have changed again
            // before this thread gets the lock back.
            do {
                wait();
            }
            while (this.value != value);
        }
    }


    /***************************************************************************/

    /** Waits until the given value is set or the timeout has expired.
        @param timeout The maximum time to wait in milliseconds
        @return true if the value is set, false if the timeout has expired */
    public synchronized boolean waitForValue(boolean value, long timeout) throws InterruptedException {

        if (this.value == value) {

            return true;
        }
        else if (timeout != 0) {

            // The deadline is fixed once so wakeups don't stretch the total wait: timeout 500,
            // woken after 200, leaves 300.
            long end_time = System.currentTimeMillis() + timeout;

            long still_to_wait = timeout;

            do {
                wait(still_to_wait);

                still_to_wait = end_time - System.currentTimeMillis();
            }
            while (this.value != value && still_to_wait > 0);

            // The value itself decides, even if it was set just as the time ran out.
            return this.value == value;
        }
        else {
            // A timeout of 0 waits without limit, as Object.wait(0) does.
            waitForValue(value);
            return true;
        }
    }


    /***************************************************************************/
}
