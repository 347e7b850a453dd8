/*
 * Animates the map from a source to a target transformation, one frame per call.
 * MapNavigator.animateTransformation builds it from the current and target transforms, sets its
 * duration and start time, and gives it to the map renderable. prepareNextFrame treats factor
 * below 1.0 as an in-between frame: it interpolates, applies and announces the transform with fast
 * rendering on. The first frame at or past 1.0 applies the target, and one more call finishes it.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;

class NavigationAnimationTask
        extends com.galrodor.map.geomap.render.TimedAnimationTask
{
DrawPointTransformation source_transform;
DrawPointTransformation target_transform;
StreetMapRenderable map_renderable;
MapNavigator navigator;

/**
 * Set once the target is applied, so the next call finishes instead of interpolating.
 */
boolean final_frame = false;

public NavigationAnimationTask(MapNavigator navigator,StreetMapRenderable street_map,
DrawPointTransformation source_transform,DrawPointTransformation target_transform)
{
        super(street_map);
        this.navigator = navigator;
        // Clones keep the endpoints fixed even though the source passed in is the renderable's
        // live transform.
        this.source_transform = source_transform.cloneTransform();
        this.target_transform = target_transform.cloneTransform();
        this.map_renderable = street_map;
}

public void prepareNextFrame(RenderContext context,RenderEngine engine,double factor,long time_diff)
{
        if(!final_frame)
        {
                DrawPointTransformation transform;

                if(factor < 1.0)
                {
                        // intermediate transformation between source and target
                        transform = source_transform.getIntermediateTransformation(target_transform,factor);
                }
                else
                {
                        transform = target_transform;
                        final_frame = true;
                }

                navigator.fireNavigationEvent(NavigationEvent.TYPE_INTERMEDIATE_TRANSFORM,transform);

                map_renderable.setTransformation(transform);

                context.setFastRendering(true);

                // Left false on the target frame so one more call restores full rendering and
                // sends TYPE_NEW_TRANSFORM.
                done = false;
        }
        else
        {
                printFPS();

                navigator.fireNavigationEvent(NavigationEvent.TYPE_NEW_TRANSFORM,target_transform);

                map_renderable.checkClearMemory(target_transform);
                map_renderable.setTransformation(target_transform);

                context.setFastRendering(false);

                done = true;
        }
}

} // End: NavigationAnimationTask
