/*
 * Receives routing progress as a percentage and the finished route.
 */
package com.galrodor.map.geomap.feature.navigation;

public interface RoutingTaskListener
{
public void progress(float percentage);
public void finished(RouteFeature routeFeature);
}
