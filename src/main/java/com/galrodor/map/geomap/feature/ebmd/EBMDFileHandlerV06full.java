/*
 * Variant of the version 0.6 handler that loads the whole file only once. Its first handleRequests
 * call builds a request that spans every type code with no limits and runs the inherited handling.
 * Later calls do nothing.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

public class EBMDFileHandlerV06full extends EBMDFileHandlerV06 {
    public EBMDFileHandlerV06full(EBMDFeatureLoaderBase loader, 
	 	String ebmd_location, BitReader reader) {
    	super(loader, ebmd_location, reader);
    	Debug.output("use "+getClass().toString()+" for "+ebmd_location);
    }
	
    private boolean loaded = false;
    
    public void handleRequests() throws Exception {
    	if (!loaded) {
    		// The flag is set before loading starts, so a load that throws is not tried again.
    		loaded = true;
    		ebmd_request = new EBMDLoadRequest(this);
    		super.handleRequests();
    	}
    }
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
