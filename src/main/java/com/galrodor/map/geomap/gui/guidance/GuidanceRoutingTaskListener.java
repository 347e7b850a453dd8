/*
 * Handles the outcome of a RoutingTask for the guidance module. Failures and aborts are reported
 * to the module's listener. A found route is installed and, outside guidance mode, framed in the
 * map view. Progress values are forwarded unchanged.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

class GuidanceRoutingTaskListener implements RoutingTaskListener
{
	GuidanceModule guidance;
	RoutingTask task;
	
	public GuidanceRoutingTaskListener(GuidanceModule guidance, RoutingTask task)
	{
		this.guidance = guidance;
		this.task = task;
	}
	
	public void finished(RouteFeature route)
	{						
		// An aborted task is reported as an abort even if it produced a route.
		if(route == null || task.isAborted())
		{
			if(guidance.listener != null)
			{
				if(task.isAborted())
					guidance.listener.onRouteCalcAbort();
				else
					guidance.listener.onRouteCalcFail();
			}
		}
		else
		{
			guidance.setRoute(route);
			
			if(!guidance.isGuidance())
			{
				// Fits the map view to the route's bounding box, only when guidance is not active.
				BoundingBox bb = new BoundingBox();
				route.shape.getBoundingBox(bb);
				DrawPointTransformation transform = guidance.mapComponent.getMapNavigator().getTransformation();
				transform.setDisplayArea(bb, 0.5, 0.003, Double.MAX_VALUE);
				guidance.mapComponent.getMapNavigator().setTransformation(transform);			
			}
		
			if(guidance.listener != null)
				guidance.listener.onRouteCalcDone();
		}
		
		// Clears the module's reference only if no newer task has replaced this one in the
		// meantime.
		if(guidance.routingTask == task)
			guidance.routingTask = null;
		
		// Runs after success, failure and abort alike.
		if(guidance.animationTask != null)
			guidance.animationTask.updateRoute();
	}
	
	public void progress(float progress)
	{
		if(guidance.listener != null)
			guidance.listener.onRouteCalcProgress(progress);
	}
}
