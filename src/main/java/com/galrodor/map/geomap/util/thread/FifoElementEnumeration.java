/*
 * Walks the FifoElement chain from a start element, yielding each content and following next
 * links; it takes no lock, so it reads the links as they are at each step.
 */
package com.galrodor.map.geomap.util.thread;

import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * An enumeration class for the FifoBuffer object.
 */
class FifoElementEnumeration implements ObjectEnumeration {

    /*** current element ***/
    FifoElement cur = null;


    /***************************************************************************/
    /** Constructor */
    public FifoElementEnumeration(FifoElement start_element) {

        cur = start_element;
    }


    /***************************************************************************/

    /** Returns the next element. Caution: not thread-safe! */
    public Object nextObject() {

        Object obj;

        // Null marks the end, so an element whose content is null also looks like the end to
        // callers.
        if (cur == null) {

            obj = null;
        }
        else {
            obj = cur.content;

            cur = cur.next;
        }

        return obj;
    }


    /***************************************************************************/
}
