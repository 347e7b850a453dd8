package com.galrodor.map.geomap.feature.loader;

/**
* Listener receiving updates from the data backend
* about its geographic load status. The backend is
* the object instance which loads the object data from
* some persistent storage.
*/

public interface LoadStatusListener {

    /** get informed about a changed loading status */
    public void loadStatusChanged(LoadStatus status);

} // LoadStatusListener
