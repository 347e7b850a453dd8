/*
 * Wraps a tooltip interaction as a Runnable so that its showTooltipComponent call can be scheduled
 * to run later.
 */
package com.galrodor.map.geomap.gui.tooltip;

class ShowTooltipRunnable implements Runnable
{
	TooltipInteraction interaction = null;
	
	public ShowTooltipRunnable(TooltipInteraction interaction) { this.interaction = interaction; }
	
	public void run() { interaction.showTooltipComponent(); }
}
