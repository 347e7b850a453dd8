/*
 * Animates the street map's view from one transformation to another over a timed animation. While
 * factor is below 1, each frame sets the intermediate transformation for that factor and turns
 * fast rendering on. Once factor reaches 1, the exact target is set and fast rendering is turned
 * off, so the last frame is drawn in full quality.
 */
package com.galrodor.map.geomap.layout.street.animation;

import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.TimedAnimationTask;

public class TransformAnimationTask extends TimedAnimationTask
{
  DrawPointTransformation source_transform;
  DrawPointTransformation target_transform;
  StreetMapRenderable street_map;

  public TransformAnimationTask(
    StreetMapRenderable street_map,
    DrawPointTransformation source_transform,
    DrawPointTransformation target_transform)
  {
    super(street_map);
    // The task keeps the results of cloneTransform and interpolates only between these two.
    this.source_transform = source_transform.cloneTransform();
    this.target_transform = target_transform.cloneTransform();
    this.street_map = street_map;
  }

  public void prepareNextFrame
    (RenderContext context, RenderEngine engine, double factor, long time_diff)
  {
    if(factor < 1)
    {
      DrawPointTransformation scaled_transform =
        source_transform.getIntermediateTransformation
          (target_transform, factor);
      street_map.setTransformation(scaled_transform);
      context.setFastRendering(true);
    }
    else
    {
      printFPS();
      street_map.setTransformation(target_transform);
      context.setFastRendering(false);
    }
  }
}
