package com.galrodor.map.geomap.util.thread;

/*** One element of the fifo buffer */
class FifoElement {
    Object content = null;
    /**
     * null marks the last element of the buffer's list.
     */
    FifoElement next = null;

    boolean isEnd() { return (next == this); }
};
