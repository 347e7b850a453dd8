package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.geo.DoublePoint;

/** Class representing only a basic routing task.*/
public class RoutingTask
{
/** The source point for the routing.*/
public DoublePoint source=null;
/** The name of the source point (for the routing).*/
public String sourceText=null;
/** The source search radius around the source point for the routing.*/
public double sourceSearchRadius=DEFAULT_SEARCH_RADIUS;
/** The target point for the routing.*/
public DoublePoint target=null;
/** The name of the target point (for the routing).*/
public String targetText=null;
/** The target search radius around the target point for the routing.*/
public double targetSearchRadius=DEFAULT_SEARCH_RADIUS;
/** The default search radius.*/
private static final int DEFAULT_SEARCH_RADIUS=5000;

/**
 * Only sets a flag that is never cleared; it takes effect only where isAborted() is checked.
 */
public void abort(){_isAborted=true;}
public boolean isAborted(){return _isAborted;}

private boolean _isAborted=false;

}
