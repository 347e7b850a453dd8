package com.galrodor.map.geomap.util.thread;

/**
 * An synchronized integer where one thread waits
 * until another thread sets a certain value.<p>
 * Please take note that the setValue method does
 * NOT provide exclusive access to the whole
 * AsyncInteger object, it only locks this method!<p>
 * Please also note that you can miss certain values
 * (i.e. a thread sets values "5" and "6",
 * but a waiting threads misses the "5" value).
 */
public class AsyncInteger {

    /*** current value ***/
    int value = 0;


    /***************************************************************************/
    /** Constructor */
    public AsyncInteger() {
    }


    /** Constructor */
    public AsyncInteger(int value) {

        this.value = value;
    }


    /***************************************************************************/

    /** Returns the current value. */
    public synchronized int getValue() {

        return value;
    }


    /***************************************************************************/

    /** Sets the current value and notifies the other threads. */
    public synchronized void setValue(int new_value) {

        // Notifies only on a real change; setting the current value again wakes no waiter.
        if (value != new_value) {

            value = new_value;

            notifyAll();
        }
    }


    /***************************************************************************/

    /** Increments the current value and notifies the other threads. */
    public synchronized int increment() {

        // Always a change, so waiters are always woken. At Integer.MAX_VALUE this wraps to
        // Integer.MIN_VALUE.
        value++;

        notifyAll();

        return value;
    }


    /***************************************************************************/

    /** Decrements the current value and notifies the other threads. */
    public synchronized int decrement() {

        // Always a change; at Integer.MIN_VALUE this wraps to Integer.MAX_VALUE.
        value--;

        notifyAll();

        return value;
    }


    /***************************************************************************/

    /** Waits until the given value is set. */
    public synchronized void waitForValue(int value) throws InterruptedException {

        if (this.value != value) {

            // Loops because notifyAll wakes every waiter and the value may move on before this
            // thread gets the lock back; a waiter for 5 can miss it if 6 follows at once.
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
    public synchronized boolean waitForValue(int value, long timeout) throws InterruptedException {

        if (this.value == value) {

            return true;
        }
        else if (timeout != 0) {

            // Fixed deadline: timeout 500, woken after 200, leaves 300 to wait.
            long end_time = System.currentTimeMillis() + timeout;

            long still_to_wait = timeout;

            do {
                wait(still_to_wait);

                still_to_wait = end_time - System.currentTimeMillis();
            }
            while (this.value != value && still_to_wait > 0);

            // The value is checked again, since it may match just as the time runs out.
            return this.value == value;
        }
        else {
            // A timeout of 0 waits without limit, as Object.wait(0) does.
            waitForValue(value);
            return true;
        }
    }


    /***************************************************************************/

    /** Returns the string interpretation of this object.
        @return String */
    public String toString() {

        return Integer.toString(value);
    }


    /***************************************************************************/
}
