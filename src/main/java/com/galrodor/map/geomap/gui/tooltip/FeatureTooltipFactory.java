/*
 * Defines a configurable source of tooltip components built from a feature and its database; the
 * implementations shown may return null when there is nothing to show.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.util.sdf.Initializable;

public interface FeatureTooltipFactory extends Initializable
{
	public TooltipComponent createTooltipComponent(FeatureDatabase feature_database, Feature feature);
}
