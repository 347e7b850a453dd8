/*
 * Pool factory that creates blank feature nodes and resets each node through cleanup whenever the
 * pool activates it for a borrower.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.pool.BasePoolableObjectFactory;

class EBMDFeatureNodeFactory extends BasePoolableObjectFactory {
    public Object makeObject() {
        return new EBMDFeatureNode(); 
    }

    public void activateObject(Object obj) {
    	((EBMDFeatureNode)obj).cleanup();
    }
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
