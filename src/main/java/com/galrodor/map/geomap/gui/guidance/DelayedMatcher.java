/*
 * Runnable that acts only while guidance is still active when it runs: it asks the animation task
 * for a GPS regression match while a route is still being calculated, and otherwise for a
 * micro-map match.
 */
package com.galrodor.map.geomap.gui.guidance;

class DelayedMatcher implements Runnable
{ 
    private GuidanceModule guidanceModule;
    private GuidanceAnimationTask animationTask;

    public DelayedMatcher(GuidanceModule guidanceModule, GuidanceAnimationTask animationTask)
    {
        this.guidanceModule = guidanceModule;
        this.animationTask = animationTask;
    }
            
    public void run()
    {
        if (guidanceModule.isGuidance())
        {
            // guidance is still active.
            if (guidanceModule.isCalculatingRoute())
            {
                // we are still calculating the route.
                animationTask.matchGPSRegression(false);
            } else animationTask.matchMicroMap();
        }
    }
}
