package com.galrodor.map.geomap.feature.loader;

/**
* Contains loading information of one loader like
* - actual load/idle state
* - load progress
* - load text (may contain status information)
*/

public class LoadStatus {

    // ---------- the different state values ----------

    /** state: load is idle (nothing to do) */
    public static final int LOAD_STATE_IDLE = 0;

    /** state: loads geographic data */
    public static final int LOAD_STATE_LOADING = 1;

    // ---------- the different fields ----------

    // the actual load state (e.g. idle, loading, ...)
    public int load_state = LOAD_STATE_IDLE;

    // the actual load progress
    public double load_progress = 0.0;

    // the actual load state text (to be displayed
    // beside progress bars)
    public String load_text = null;

    /**
    * Constructs a new dummy instance.
    */

    public LoadStatus() {
    } // LoadStatus

    /**
    * Constructs a new instance with the values
    * set as passed.
    */

    public LoadStatus(int state,
		      double progress,
		      String text) {
	// Values are stored without checks. state should be one of the LOAD_STATE_ constants. A
	// default instance is idle with progress 0 and no text.
	this.load_state = state;
	this.load_progress = progress;
	this.load_text = text;
    } // LoadStatus

} // LoadStatus
