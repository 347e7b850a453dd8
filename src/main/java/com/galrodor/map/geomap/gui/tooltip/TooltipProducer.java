/*
 * Supplies the tooltip component for a map position.
 */
package com.galrodor.map.geomap.gui.tooltip;

public interface TooltipProducer {
	public TooltipComponent getTooltipComponent(double x, double y);
}
