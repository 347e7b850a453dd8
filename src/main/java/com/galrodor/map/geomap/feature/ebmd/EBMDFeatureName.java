package com.galrodor.map.geomap.feature.ebmd;

/**
 * Both indices stay 0 until the reading code assigns them.
 */
class EBMDFeatureName {
	int typeIndex;
    int valueIndex;

	EBMDFeatureName() {
	}
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
