/*
 * Mouse interaction that shows a tooltip after the pointer rests on the map. A move clears the
 * current tooltip, stores the pointer in render coordinates and restarts a timer. When the timer
 * fires, run posts a ShowTooltipRunnable through the map component's asyncExec.
 * showTooltipComponent asks the map for a component first, then the feature factory, and hands the
 * result to an overlay TooltipRenderable. Press, release and exit cancel the timer and clear the
 * tooltip.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

public class TooltipInteraction extends MapInteraction implements MouseListener, Initializable, Runnable {
	FeatureTooltipFactoryComposite tooltip_factory = new FeatureTooltipFactoryComposite();
	TooltipComponent tooltip_comp = null;
	/**
	 * Timer delay, overridden by the "delay" property with the same default.
	 */
	long delay = 1000;
	TooltipRenderable tooltip_renderable = null;
	/**
	 * Last pointer position, already converted to render coordinates, used when the tooltip is
	 * shown.
	 */
	DoublePoint last = new DoublePoint();

	public TooltipInteraction() {
		tooltip_renderable = new TooltipRenderable();
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		delay = props.getInteger("delay", 1000);
		tooltip_factory.init(props, locator);
	}

	public void enable(MapComponent map_component) {
		super.enable(map_component);
		map_component.addOverlayRenderable(tooltip_renderable);
	}

	/**
	 * Removes the overlay and any pending timer, so no tooltip appears after disabling.
	 */
	public void disable() {
		map_component.removeOverlayRenderable(tooltip_renderable);
		TimerThread timers = TimerThread.defaultTimer();
		if(timers != null)
			timers.remove(this);
	}

	public void reset() {
		setTooltipComponent(0, 0, null);
	}

	public boolean handleMouseEvent(MouseEvent event) {
		TimerThread timers = TimerThread.defaultTimer();
		if(timers != null) {
			// press, release and exit hide the tooltip; a move schedules it after the delay
			if(event.type==MouseEvent.TYPE_PRESS || event.type==MouseEvent.TYPE_RELEASE || event.type==MouseEvent.TYPE_EXIT) {
				timers.remove(this);
				reset();
			} else if(event.type==MouseEvent.TYPE_MOVE) {
				// Any tooltip already shown is hidden as soon as the pointer moves.
				setTooltipComponent(0, 0, null);
				last.x = event.pos_x;
				last.y = event.pos_y;
				// Left unchanged when the map has no inverse matrix.
				screenToRenderBounds(last);
				timers.remove(this);
				// Removing and re-appending restarts the countdown, so run fires only after a
				// pause of the full delay since the last move.
				timers.append(delay, this);
			}
		}
		return false;
	}

	protected void screenToRenderBounds(DoublePoint p) {
		PerspectiveMatrix matrix = map_component.getInverseMatrix();
		if(matrix != null)
			matrix.apply(p);
	}

	protected void setTooltipComponent(double x, double y, TooltipComponent comp) {
		// Clearing an already empty tooltip is skipped, so repeated moves do not request redraws.
		if(tooltip_comp != null || comp != null) {
			tooltip_comp = comp;
			tooltip_renderable.setTooltipComponent(comp, x, y);
			tooltip_renderable.requestRendering();
		}
	}

	public void showTooltipComponent() {
		TooltipComponent comp = getTooltipComponent(last.x, last.y);
		setTooltipComponent(last.x, last.y, comp);
	}

	public TooltipComponent getTooltipComponent(double x, double y) {
		// A component from the map component takes precedence. The factory is used only when none
		// is returned and a feature lies under the point.
		TooltipComponent component = map_component.getTooltipComponent(x, y);
		if(component == null) {
			Feature feature = map_component.getFeatureAt(x, y);
			component = (feature == null) ? null : tooltip_factory.createTooltipComponent(map_component.getFeatureDatabase(), feature);
		}
		return component;
	}

	/**
	 * Runs on the timer; the tooltip work is handed to the map component through asyncExec instead
	 * of being done here.
	 */
	public void run() {
		map_component.asyncExec(new ShowTooltipRunnable(this));
	}
}
