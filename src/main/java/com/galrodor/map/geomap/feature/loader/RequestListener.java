package com.galrodor.map.geomap.feature.loader;

/**
* Listener receiving activity events sent by
* loader implementations working asynchronously
* with requests.
*/

public interface RequestListener {

    /**
    * This method is called whenever an event has
    * been send by a loader.
    */

    public void handleRequestEvent(RequestEvent event);

} // RequestListener
