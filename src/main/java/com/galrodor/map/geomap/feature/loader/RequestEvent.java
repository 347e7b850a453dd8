package com.galrodor.map.geomap.feature.loader;

/**
* This event is sent by feature loaders to a
* RequestListener while processing a request.
*/

public class RequestEvent {

    // ---------- the different fields ----------

    /** event type: request started */
    public static final int TYPE_REQUESTS_STARTED = 1;

    /** event type: request step */
    public static final int TYPE_REQUESTS_STEP = 2;

    /** event type: request done */
    public static final int TYPE_REQUESTS_DONE = 3;

    /** event type: requests aborted */
    public static final int TYPE_REQUESTS_ABORTED = 4;

    /** event type: request error */
    public static final int TYPE_REQUESTS_ERROR = 5;

    /** event type */
    public int type = 0;

    /** the finished request instance */
    public FeatureLoadBlock block = null;

    /** optional: the throwed exception instance */
    public Exception exception = null;

    public RequestEvent() {
    } // RequestEvent

    /**
     * exception stays null for events built this way.
     */
    public RequestEvent(FeatureLoadBlock block, int type) {
	this.block = block;
	this.type = type;
    } // RequestEvent

    /**
     * Error events always get TYPE_REQUESTS_ERROR together with the exception.
     */
    public RequestEvent(FeatureLoadBlock block, Exception e) {
	this.block = block;
	this.type = TYPE_REQUESTS_ERROR;
	this.exception = e;
    } // RequestEvent

} // RequestEvent
