/*
 * Moves the map view along a polyline at a fixed speed. Each frame, elapsed wall-clock seconds
 * times speed advance the travelled distance. computePosAndAngle then finds the point and
 * direction at that distance, and the transformation is moved and rotated there before being set
 * back on the map renderable. The first frame only records the start time, so motion begins on the
 * second frame. Frames continue while the distance is below the polyline length. Each frame may
 * also ask for map data to be loaded, limited by the reload interval, and sets the fast-rendering
 * flag.
 */
package com.galrodor.map.geomap.layout.street.animation;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.AnimationTask;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;

public class PolylineAnimationTask extends AnimationTask
{
  protected DoublePointBuffer polyline = null;
  /**
   * Total length of the polyline, computed once in the constructor; the animation ends when
   * cur_length reaches it.
   */
  protected double polyline_length = 0;
  /**
   * Distance per second, in the same units as polyline_length, because it is multiplied by elapsed
   * seconds.
   */
  protected double speed = 0;

  protected DrawPointTransformation transform = null;
  protected MapComponent mapComponent = null;

  /**
   * Negative until the first frame, which marks that no time has yet elapsed.
   */
  protected long last_time = -1;
  protected double cur_length = 0;
  protected int cur_index = 0;
  protected DoublePoint cur_pos = new DoublePoint();
  protected DoublePoint cur_grad = new DoublePoint();
  protected boolean fastAnimation = false;
  protected double lookAheadDistance = 0.0;
  /**
   * Minimum milliseconds between loading requests; 0 or less lets every frame request loading.
   */
  protected int reloadInterval = 0;
  protected long lastReload = 0L;

  public PolylineAnimationTask(MapComponent mapComponent,
                               DoublePointBuffer polyline, double speed)
  {
    super(mapComponent.getMapRenderable());
    this.mapComponent = mapComponent;
    this.polyline = polyline;
    this.speed = speed;
    transform = mapComponent.getMapRenderable().getTransformation();
    polyline_length = GeometryUtils.getPolylineLength(polyline);
  }

  public void enableFastAnimation(boolean value)
  {
    fastAnimation = value;
  }

  public void setLookAheadDistance(double distance)
  {
    lookAheadDistance = distance;
  }

  public void setReloadInterval(int interval)
  {
    reloadInterval = interval;
  }

  public boolean hasMoreFrames()
  {
    return cur_length < polyline_length;
  }

  protected void computePosAndAngle()
  {
    // p receives the direction at cur_length and is then reused for the look-ahead point, so
    // cur_grad is copied from it first.
    DoublePoint p = new DoublePoint();
    cur_index = GeometryUtils.getPolylinePosition(polyline, cur_length,
                                                  cur_pos, p);
    cur_grad.x = p.x;
    cur_grad.y = p.y;

    // compute look ahead gradient
    if (lookAheadDistance > 0.0)
    {
      GeometryUtils.getPolylinePosition(polyline, (cur_length
          + lookAheadDistance), p, null);
      double dx = p.x - cur_pos.x;
      double dy = p.y - cur_pos.y;
      // A zero vector gives no direction, so the segment direction is kept when the look-ahead
      // point coincides with the current one.
      if ((dx != 0.0) || (dy != 0.0))
      {
        cur_grad.x = dx;
        cur_grad.y = dy;
      }
    }
  }

  public void prepareNextFrame(RenderContext context, RenderEngine engine)
  {
    if (last_time < 0)
      last_time = System.currentTimeMillis();
    else
    {
      // increment vehicle distance
      double time_diff = (double) (System.currentTimeMillis() - last_time)
          / 1000.0d;
      // Example: speed 20 and 50 ms since the last frame give time_diff 0.05 and advance
      // cur_length by 1.0.
      cur_length += speed * time_diff;
      last_time = System.currentTimeMillis();
    }

    computePosAndAngle();

    transform.setPosition(cur_pos);
    transform.setRotation(cur_grad.x, cur_grad.y);
    mapComponent.getMapRenderable().setTransformation(transform);

    // check reload interval
    boolean skipLoad = false;
    // lastReload starts at 0, so the first check always passes. With interval 500 and frames every
    // 100 ms, loading is requested at most about every fifth frame.
    if (reloadInterval > 0)
    {
      long curTime = System.currentTimeMillis();
      if ((curTime - lastReload) < reloadInterval)
        skipLoad = true;
      else
        lastReload = curTime;
    }

    if (!skipLoad)
    {
      // try to reload map data
      if (mapComponent.getFeatureDatabase().getWorkerThread().isIdle())
        mapComponent.requestLoading();
    }

    // set adaptive flag to enable/disable fast rendering
    context.setFastRendering(fastAnimation && cur_length< polyline_length);
  }
}
