/*
 * Holds edit permissions for each data source, read from configuration. init reads an expert flag
 * and, for each key under sources, builds an EditGrantVector from that key's list. The key default
 * becomes the fallback that getEditGrants returns for any source without its own entry.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserProfile implements Initializable {

    Hashtable grants_map = new Hashtable();
    boolean expert = false;
    EditGrantVector default_grants = null;

    public UserProfile() {
	super();
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    public void init(SDFNode node, StreamLocator locator) throws Exception {
	expert = node.getBoolean("env.expert", false);
	SDFNode sources_node = node.getSDFNode("sources", null);
	if (sources_node != null) {
	    for (Enumeration e = sources_node.getKeys(); e.hasMoreElements(); ) {
		String src = (String)(e.nextElement());
		Vector grant_vec = sources_node.getVector(src);
		EditGrantVector grants = new EditGrantVector();
		// The expert flag is passed into each grant vector, so it must be read before the sources
		// are processed.
		grants.init(grant_vec, expert);
		if (src.equals("default")) {
		    default_grants = grants;
		} else {
		    grants_map.put(src, grants);
		}
	    }
	}
    }

    EditGrantVector getEditGrants(String src) {
	EditGrantVector grants = (EditGrantVector)(grants_map.get(src));
	if (grants == null) {
	    // Returns null when the source is unknown and no default entry was configured.
	    grants = default_grants;
	}
	return(grants);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

}
