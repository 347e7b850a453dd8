/*
 * Starts a route calculation for a stored routing task and relays its outcome to a listener
 * through the map component's asyncExec. run wraps the caller's listener in
 * RoutingTaskDelegateListener, whose finished and progress calls each post a small Runnable that
 * forwards the value, so the caller's listener is only reached from runnables given to asyncExec.
 * When no routing loader exists or calculateRoute returns false, finished(null) is posted
 * directly, and handleTaskEvent posts the same null result after an error event.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;

class CalculateRoutingRunnable implements Runnable,TaskListener
{
	private MapComponent mapComponent;
	private RoutingTask task;
	private RoutingTaskListener listener;
	
	public CalculateRoutingRunnable(MapComponent mapComponent,RoutingTask task,RoutingTaskListener listener)
	{
		this.mapComponent=mapComponent;
		this.task=task;
		this.listener=listener;
	}

	@Override
	public void run()
	{
		NavigationFeatureLoader l=mapComponent.getFeatureDatabase().getRoutingFeatureLoader();
		RoutingTaskDelegateListener dl=new RoutingTaskDelegateListener(mapComponent,listener);
		//a routing task was not started, so report the task as finished without a route.
		if(l==null || !l.calculateRoute(task,dl))
			mapComponent.asyncExec(new RoutingFinishedRunnable(listener,null));
	}

	/**
	 * Only error events are acted on: the stack trace is printed and the listener is told that
	 * routing finished with no route.
	 */
	@Override
	public void handleTaskEvent(TaskEvent event)
	{
		//event type 4 carries an exception
		if(event.type==TaskEvent.TYPE_TASK_ERROR)
		{
			event.exception.printStackTrace();
			mapComponent.asyncExec(new RoutingFinishedRunnable(listener,null));
		}
	}
	
	static class RoutingFinishedRunnable implements Runnable
	{
		RoutingTaskListener listener;
		RouteFeature route;
		public RoutingFinishedRunnable(RoutingTaskListener listener,RouteFeature route)
		{
			this.listener=listener;
			this.route=route;
		}
		@Override
		public void run()
		{
			listener.finished(route);
		}
	}
	static class RoutingProgressRunnable implements Runnable
	{
		RoutingTaskListener listener;
		float progress;
		public RoutingProgressRunnable(RoutingTaskListener listener,float progress)
		{
			this.listener=listener;
			this.progress=progress;
		}
		@Override
		public void run()
		{
			listener.progress(progress);
		}
	}
	/**
	 * Forwards every callback as a new runnable, so progress values and the final route reach the
	 * listener in the order in which asyncExec runs them.
	 */
	static class RoutingTaskDelegateListener implements RoutingTaskListener
	{
		MapComponent mapComponent;
		RoutingTaskListener listener;
		public RoutingTaskDelegateListener(MapComponent mapComponent,RoutingTaskListener listener)
		{
			this.mapComponent=mapComponent;
			this.listener=listener;
		}
		@Override
		public void finished(RouteFeature route)
		{
			mapComponent.asyncExec(new RoutingFinishedRunnable(listener,route));
		}
		@Override
		public void progress(float progress)
		{
			mapComponent.asyncExec(new RoutingProgressRunnable(listener,progress));
		}
	}
}
