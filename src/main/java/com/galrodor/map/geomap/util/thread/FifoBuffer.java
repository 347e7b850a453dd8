package com.galrodor.map.geomap.util.thread;

import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * A thread-safe unlimited FIFO buffer.<p>
 * NOTE that the object always uses synchronized
 * block to access the data. Synchronizing over a
 * FifoBuffer will not keep the contents of the
 * buffer from changing.
 */
public class FifoBuffer {

    /*** first element or null ***/
    private FifoElement front = null;

    /*** last element ***/
    private FifoElement back = null;

    /*** used by the wait/notify mechanism ***/
    private boolean isBlocking = true;


    /***************************************************************************/
    /** Constructor */
    public FifoBuffer(boolean blocking) {

        // With blocking false, next() never waits and returns null on an empty buffer.
        isBlocking = blocking;
    }


    /** Constructor */
    public FifoBuffer() {

        this(true);
    }


    /***************************************************************************/

    /** Adds the object to the fifo. */
    public void put(Object obj) {

        // Each put makes a new element, so the same object may be queued more than once.
        FifoElement el = new FifoElement();

        el.content = obj;

        putFifoElement(el);
    }


    /***************************************************************************/

    /** Removes the given object from the queue.
        @param obj The object to remove
        @return true if the object has been removed, false if it was not found */
    public synchronized boolean remove(Object obj) {

        FifoElement e = front;

        FifoElement old_e = null;

        // Matches by reference, not equals(), and stops at the first occurrence.
        while (e != null && e.content != obj) {

            old_e = e;

            e = e.next;
        }

        if (e == null) {

            return false;
        }
        else {
            // Removing the tail moves back to the predecessor, or to null when the list becomes
            // empty.
            if (e.next == null) {

                back = old_e;
            }

            // No predecessor means the head is being removed.
            if (old_e == null) {

                front = e.next;
            }
            else {
                old_e.next = e.next;
            }

            return true;
        }
    }


    /***************************************************************************/

    /** Sets blocking to true or false. If set to false,
        a thread waiting in the next() method will be
        informed and will return null. */
    public synchronized void setBlocking(boolean value) {

        if (isBlocking != value) {

            isBlocking = value;

            if (!isBlocking) {

                // Wakes one thread waiting in getFifoElement; it sees blocking off and returns
                // front, which may be null.
                notify();
            }
        }
    }


    /***************************************************************************/

    /** Removes all objects (clears up the FifoBuffer).
        Caution: this method may be dangerous in mixed
                 internal/external applications. */
    public synchronized void clear() {

        // remove all references
        front = null;
        back = null;

        // let get-method calls return null
        notify();
    }


    /***************************************************************************/

    /** Returns the number of objects in this fifo.
        Caution: constantly changing! It should only
        be used in internal applications. */
    public synchronized int getSize() {

        // Walks the whole list, so the cost grows with the number of elements.
        int cnt = 0;

        FifoElement el = front;

        while (el != null) {

            cnt++;

            el = el.next;
        }

        return cnt;
    }


    /***************************************************************************/

    /** IS THE FIFO EMPTY? */
    public synchronized boolean isEmpty() {

        return front == null;
    }


    /***************************************************************************/

    /** Returns the first object or null, if there is
        no first one. The fifo will NOT be changed. */
    public synchronized Object getFront() {

        return front == null ? null : front.content;
    }


    /***************************************************************************/

    /** Returns the next object of the fifo or null, if
        the fifo is empty and blocking is set to false.
        @exception InterruptedException thrown if the
                    thread was interrupted while waiting */
    public synchronized Object next() throws InterruptedException {

        Object obj = null;

        // May wait here; wait() gives up this buffer's monitor so put() can run meanwhile.
        FifoElement el = getFifoElement();

        if (el != null) {

            // Both ends are cleared on the last element so that front and back are null together
            // on an empty buffer.
            if (el.next != null) {

                front = el.next;
            }
            else {
                // release references
                front = null;
                back = null;
            }

            obj = el.content;
        }

        return obj;
    }


    /***************************************************************************/

    /** Returns an enumeration. */
    public ObjectEnumeration elements() {

        // The enumeration follows the live links from the current front, not a copy, and takes no
        // lock on this buffer.
        return new FifoElementEnumeration(front);
    }


    /***************************************************************************/

    /** Returns the next FifoElement. If the fifo is
        empty and blocking, the thread will wait until
        the fifo gets an element. putFifoElement uses
        notify() in order to inform a sleeping thread
        that an element has been added */
    private synchronized FifoElement getFifoElement() throws InterruptedException {

        // Non-blocking mode never waits and returns front even when it is null.
        if (!isBlocking) {

            return front;
        }

        if (front == null) {

            // deactivate the Thread:

            do {
                // The loop ends when an element arrives or blocking is switched off; in the second
                // case front may still be null.
                wait();

                // only to test, if the wait did lose its synchronisation
            }
            while (isBlocking && front == null);

            return front;
        }
        else return front;
    }


    /***************************************************************************/

    /** Puts an element in the fifo. A waiting thread
        will be informed, so that it can read out
        the element */
    private synchronized void putFifoElement(FifoElement el) {

        // back is null only on an empty buffer, so the new element becomes both ends.
        if (back == null) {

           back = el;

           front = el;
        }
        else {
            // Appends at the tail, which keeps FIFO order.
            back.next = el;

            back = el;
        }

        // inform one inactive thread

        notify();
    }


    /***************************************************************************/

    /** Returns a String representation of the FifoBuffer */
    public String toString() {

        String text = "Size: " + getSize();

        FifoElement e = front;

        int cnt = 0;

        while (e != null) {

            cnt++;

            text += "\n  " + e.content.toString();

            e = e.next;
        }

        return text;
    }


    /***************************************************************************/
}
