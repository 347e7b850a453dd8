/*
 * Callback that receives an array of Name results in one call.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.names.Name;

public interface OnNamesListener {
    void onNames(Name[] names);
}
