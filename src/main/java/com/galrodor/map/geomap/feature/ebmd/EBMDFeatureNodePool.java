package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.pool.impl.StackObjectPool;

/**
 * Nodes come from EBMDFeatureNodeFactory, which resets them on activation.
 */
class EBMDFeatureNodePool extends StackObjectPool {
    public EBMDFeatureNodePool() {
    	super(new EBMDFeatureNodeFactory());
    }
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
