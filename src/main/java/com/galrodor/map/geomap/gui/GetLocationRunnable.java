/*
 * Asks the feature database's routing feature loader to resolve a location task and reports
 * success or failure to a LocationTaskListener. run passes the task to the loader together with a
 * delegate listener. Each outcome shown here is wrapped in a FinishedRunnable and queued through
 * the map component's asyncExec, so the caller's listener is never called directly from this
 * class. Those outcomes are the delegate's finished call, a missing loader and an error event
 * reaching handleTaskEvent.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;

class GetLocationRunnable implements Runnable, TaskListener
{
  private MapComponent mapComponent;
  private LocationTask locationTask;
  private LocationTaskListener listener;

  public GetLocationRunnable(MapComponent mapComponent, LocationTask locationTask, LocationTaskListener listener)
  {
    this.mapComponent = mapComponent;
    this.locationTask = locationTask;
    this.listener = listener;
  }

  public void run()
  {
    NavigationFeatureLoader loader = mapComponent.getFeatureDatabase().getRoutingFeatureLoader();

    // Without a routing loader there is nothing to ask, so failure is reported at once through the
    // same asyncExec path.
    if (loader != null)
    {
      // The delegate's fields are assigned directly after construction. Both must be set before
      // the loader calls finished, or that call fails on a null reference.
      LocationTaskDelegateListener delegateListener = new LocationTaskDelegateListener();
      delegateListener.mapComponent = mapComponent;
      delegateListener.listener = listener;

      loader.getLocation(locationTask, delegateListener);
    }
    else
      mapComponent.asyncExec(new FinishedRunnable(listener, false));
  }

  /**
   * Only error events are acted on and all other event types are ignored. On an error the stack
   * trace is printed and failure is reported.
   */
  public void handleTaskEvent(TaskEvent event)
  {
    // event type 4 carries the task's exception
    if (event.type == TaskEvent.TYPE_TASK_ERROR)
    {
      event.exception.printStackTrace();
      mapComponent.asyncExec(new FinishedRunnable(listener, false));
    }
  }

  static class FinishedRunnable implements Runnable
  {
    private LocationTaskListener listener;
    private boolean success;

    public FinishedRunnable(LocationTaskListener listener, boolean success)
    {
      this.listener = listener;
      this.success = success;
    }

    public void run()
    {
      listener.finished(success);
    }
  }

  /**
   * Wraps the caller's listener so that the loader's result is queued through asyncExec before it
   * reaches that listener.
   */
  static class LocationTaskDelegateListener implements LocationTaskListener
  {
    private LocationTaskListener listener;
    private MapComponent mapComponent;

    public void finished(boolean success)
    {
      mapComponent.asyncExec(new FinishedRunnable(listener, success));
    }
  }
}
