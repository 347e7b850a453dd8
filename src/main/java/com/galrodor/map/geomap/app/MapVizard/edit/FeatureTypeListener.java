/*
 * Receives the feature description a user picked from a FeatureTypePopup menu.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.feature.model.FeatureDescription;

public interface FeatureTypeListener
{
public void featureTypeSelected(FeatureDescription descr);
}
