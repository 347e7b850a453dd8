package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.Guide;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.PathDesc;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.jni.MicroMap.Tracker;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * This class implements a router using the native EBMD routing.
 */
public class EBMDNativeGuidanceFeatureLoader extends EBMDNativeRoutingFeatureLoader
{
    /** the objects needed for location matching */
    private Search locSearch = null;

    /** the tracker used for location matching */
    private Tracker tracker = null;

    /** the tracker used for off routing at the beginning */
    private Tracker offroadTracker = null;

    /** the accuracy for the off routing */
    private double offroadAccuracy = 0.0;

    /** the guide used for location matching */
    private Guide guide = null;

    /** the points used for location matching */
    private Point mp1 = null, mp2 = null;
    private Point mp3 = null, mp4 = null;

    /** the minimum speed for calculation a direction */
    private final static double MIN_SPEED_FOR_DIRECTION = 1.0;

    /**
     * Creates a EBMDNativeGuidanceFeatureLoader with given name and cache size (bytes).
     *
     * @param name      the name
     * @param cacheSize the cache size
     */
    public EBMDNativeGuidanceFeatureLoader(String name, int cacheSize)
    {
        super(name, cacheSize);

        // create the server part of the MicroMap position matching
        locSearch = MicroMap.searchNew(umapDatabase, MicroMap.getSEARCH_POLYLINE());
        // guide is built on the router and path from the superclass, so those must already exist
        // when super returns.
        tracker = MicroMap.trackerNew(umapDatabase);
        guide = MicroMap.guideNew(umapRouter, tracker, umapPath);

        // Scratch points, reused by every getLocation call.
        mp1 = MicroMap.pointNew();
        mp2 = MicroMap.pointNew();
        mp3 = MicroMap.pointNew();
        mp4 = MicroMap.pointNew();
    }

    /**
     * Creates a new EBMDNativeGuidanceFeatureLoader with given cache size (bytes).
     *
     * @param cacheSize the cache size
     */
    public EBMDNativeGuidanceFeatureLoader(int cacheSize)
    {
        this(null, cacheSize);
    }

    /**
     * Returns <code>true</code> if this feature loader was diosposed.
     *
     * @return <code>true</code> if this feature loader was diosposed
     */
    public boolean isDisposed()
    {
        return disposed;
    }

    /**
     * Disposes this FeatureLoader and all its MicroMap handles.
     */
    public void dispose()
    {
        if (mp1 != null)
        {
            MicroMap.pointFree(mp1);
            // Nulling each handle makes a second dispose skip it.
            mp1 = null;
        }
        if (mp2 != null)
        {
            MicroMap.pointFree(mp2);
            mp2 = null;
        }
        if (mp3 != null)
        {
            MicroMap.pointFree(mp3);
            mp3 = null;
        }
        if (mp4 != null)
        {
            MicroMap.pointFree(mp4);
            mp4 = null;
        }

        // guide is freed before the tracker it was created with. All handles built on umapDatabase
        // are freed before super.dispose runs.
        if (guide != null)
        {
            MicroMap.guideFree(guide);
            guide = null;
        }
        if (tracker != null)
        {
            MicroMap.trackerFree(tracker);
            tracker = null;
        }
        if (offroadTracker != null)
        {
            MicroMap.trackerFree(offroadTracker);
            offroadTracker = null;
        }
        if (locSearch != null)
        {
            MicroMap.searchFree(locSearch);
            locSearch = null;
        }

        super.dispose();
    }

    /**
     * Sets the navigation configuration for this router and configures the tracker.
     *
     * @param newConfig the navigation configuration
     */
    public void setNavigationConfig(NavigationConfig newConfig)
    {
        super.setNavigationConfig(newConfig);
        // super is called first so that getTrackerConfig is read after the new configuration is in
        // place. The offroad tracker keeps its own profile.
        MicroMap.trackerConfigure(tracker, getTrackerConfig());
    }

    /**
     * Adds a Location to this Router. That is the position-provider for the guidance.
     *
     * @param location the location
     * @see com.galrodor.map.geomap.feature.navigation.Location
     */
    public void addLocation(Location location)
    {
        MicroMap.logWrite(LOG_TRACE, logKey, "--> add location");

        double accuracy = location.accuracy;
        // The profile's minimum accuracy is added and the result is clamped at 0. For example, 5 +
        // (-8) gives -3, which is stored as 0.
        accuracy += ebmdNavProfile.getMinAccuracy();
        if (accuracy < 0)
        {
            accuracy = 0;
        }

        // Time stamps are milliseconds, and the guide takes seconds: 1500 ms becomes 1.5.
        MicroMap.guideAddSensorData(guide, location.posX, location.posY, location.altitude, accuracy, location.timeStamp / 1000.0, 2, 8, 0, false);

        if (offroadTracker != null)
        {
            // The offroad tracker gets the distance to the network added to the accuracy, so its
            // uncertainty reaches the road.
            MicroMap.trackerAddSensorData(offroadTracker, location.posX, location.posY, accuracy + offroadAccuracy, location.timeStamp / 1000.0, 2, 8, 0, false);
        }

        MicroMap.logWrite(LOG_TRACE, logKey, "<-- add location");
    }

    /**
     * Resets all added locations.
     */
    public void resetLocations()
    {
        // Only the main tracker is cleared; an active offroad tracker keeps its data.
        MicroMap.trackerClear(tracker);
    }

    /**
     * Modifies the given LocationTask with the position informations. The algorithm used is the MicroMap Routing-Engine or/and a position estimation based on available
     * locations.
     *
     * @param task     the LocationTask
     * @param listener a LocationTaskListener to receive the result, or <code>null</code>
     */
    public void getLocation(LocationTask task, LocationTaskListener listener)
    {
        MicroMap.logWrite(LOG_TRACE, logKey, "--> get location");

        double t = task.timeStamp / 1000.0;

        int idx, idx2;
        double speed = 0;
        double eta = 0;

        // -3: no position available at all
        if ((idx = MicroMap.guideGetPosition(guide, t, 0, mp1, mp2, locSearch)) == -3)
        {
            // On -3 only accuracy is set; all other task fields keep their previous values.
            task.accuracy = -1.0;
            if (listener != null)
            {
                listener.finished(false);
            }
        }
        else
        {
            task.posX = MicroMap.pointLongitude(mp1);
            task.posY = MicroMap.pointLatitude(mp1);
            task.altitude = MicroMap.pointAltitude(mp1);

            idx2 = -3;
            // Speed, ETA and the look-ahead position are only queried for a matched position.
            // Otherwise idx2 keeps -3.
            if (idx >= -1)
            {
                speed = MicroMap.guideGetSpeed(guide, t, 0);
                eta = MicroMap.guideGetEta(guide, t, 0);

                // get the position in 1 seconds to compute the differences for the direction
                idx2 = MicroMap.guideGetPosition(guide, t + 1.0, 0, mp3, mp4, null);
            }

            if (idx >= -1 && idx2 >= -1)
            {
                if (offroadTracker != null)
                {
                    // Once matched on the network, the offroad tracker is dropped. Resetting
                    // offroadAccuracy to 0 allows a new search the next time the position leaves
                    // the network.
                    MicroMap.logWrite(LOG_INFO, logKey, "remove offroad tracker, position on net found");

                    MicroMap.trackerFree(offroadTracker);
                    offroadTracker = null;
                    offroadAccuracy = 0;
                }

                task.dirX = MicroMap.pointLongitude(mp2) - task.posX;
                task.dirY = MicroMap.pointLatitude(mp2) - task.posY;

                task.viewDirX = MicroMap.pointLongitude(mp3) - task.posX;
                task.viewDirY = MicroMap.pointLatitude(mp3) - task.posY;

                task.speed = speed;
                // ETA is an absolute time in seconds, so subtracting t gives the remaining
                // seconds.
                task.remainTime = eta - t;
                task.roadDistance = 0.0;

                // avoid to range to small for view direction
                if (GeometryUtils.sphereDistanceDeg(task.posX, task.posY, task.posX + task.viewDirX,
                        task.posY + task.viewDirY) * GeometryUtils.EARTH_RADIUS < MIN_SPEED_FOR_DIRECTION)
                {
                    task.viewDirX = task.dirX;
                    task.viewDirY = task.dirY;
                }

                task.streetName = MicroMap.searchGetName(locSearch, "Strassenname");
                task.streetNumber = MicroMap.searchGetName(locSearch, "Strassennummer");

                // mp4 is reused here as a buffer; its look-ahead value is no longer needed.
                MicroMap.searchGetDestNode(locSearch, mp4);
                task.nextX = MicroMap.pointLongitude(mp4);
                task.nextY = MicroMap.pointLatitude(mp4);

                if (listener != null)
                {
                    listener.finished(true);
                }
                MicroMap.logWrite(LOG_TRACE, logKey, "<-- get location");
            }
            else
            {
                // offroadAccuracy acts as a once-only flag. It is set to -1 before the network
                // search, so if no feature is found, later calls skip the search. It goes back to
                // 0 only when a position on the network is found again.
                if (offroadTracker == null && offroadAccuracy >= 0)
                {
                    offroadAccuracy = -1.0;
                    
                    // search network for starting point
                    String[] typeCodes = ebmdNavProfile.getAllowedTypeCodes();
                    if (typeCodes != null)
                    {
                        EBMDNativeVicinityFeatureLoader.EBMDVicinityEnumeration ve = new EBMDNativeVicinityFeatureLoader.EBMDVicinityEnumeration(typeCodes, task.posX, task.posY);
                        DoubleHolder measure = new DoubleHolder();
                        // At most 10 features are enumerated. offroadAccuracy ends up as the
                        // measure of the last one read, and stays -1 if none are found.
                        for (int co=0; co<10 && ve.nextFeature(measure) != null; co++)
                        {
                            offroadAccuracy = measure.value;
                        }
                    }
                    if (offroadAccuracy >= 0)
                    {
                        MicroMap.logWrite(LOG_INFO, logKey, "create offroad tracker with accuracy "+offroadAccuracy+"m, no position on net found");

                        offroadTracker = MicroMap.trackerNew(umapDatabase);

                        StringBuffer tb = new StringBuffer();
                        tb.append("model=Distance");
                        tb.append("|oneway=false");
                        tb.append("|max_speed=").append(ebmdNavProfile.getMaxSpeed());
                        tb.append("|uturn=true");
                        tb.append("|types=").append(ebmdNavProfile.getAllowedTypeCodesString());
                        
                        String trackerProfile = tb.toString();
                        Debug.output("offroad tracker profile: "+trackerProfile);
                        MicroMap.trackerConfigure(offroadTracker, trackerProfile);

                        // The offroad tracker is seeded with the current position, using
                        // offroadAccuracy as its accuracy, so the first fix is already that wide.
                        MicroMap.trackerAddSensorData(offroadTracker, task.posX, task.posY, offroadAccuracy, t, 2, 8, 0, false);
                    }
                }
                
                if (offroadTracker != null)
                {
                    MicroMap.trackerGetRouteOptionPosition(offroadTracker, 0L, mp3);
                    
                    task.nextX = MicroMap.pointLongitude(mp3);
                    task.nextY = MicroMap.pointLatitude(mp3);

                    // mp2 still holds the direction point from the first guideGetPosition call in
                    // this method.
                    task.dirX = MicroMap.pointLongitude(mp2) - task.posX;
                    task.dirY = MicroMap.pointLatitude(mp2) - task.posY;
                    task.viewDirX = task.dirX;
                    task.viewDirY = task.dirY;

                    task.roadDistance = MicroMap.trackerGetRouteOptionDistance(offroadTracker, 0L);
                }
                else
                {
                    // -1 tells the caller that no offroad tracker exists, so there is no distance
                    // to the network.
                    task.roadDistance = -1.0;
                }
                
                if (listener != null)
                {
                    listener.finished(true);
                }
            }
        }
    }

    /**
     * Performs a route calculation in this router. Uses a routing profile specified by the NavigationConfig of this Router.
     * Without a source in the task, a rerouting from the current position is performed.
     *
     * @param task     the routing task
     * @param listener the routing task listener
     * @returns <code>true</code> if the routing was successfull
     */
    public boolean calculateRoute(RoutingTask task, RoutingTaskListener listener)
    {
        MicroMap.logWrite(LOG_TRACE, logKey, "--> calculate route");

        boolean result;
        if (task.source == null)
        {
            result = doRerouting(task, listener);
        }
        else
        {
            result = super.calculateRoute(task, listener);
        }

        MicroMap.logWrite(LOG_TRACE, logKey, "<-- calculate route: "+result);

        return result;
    }

    /**
     * Performs a reroute calculation.
     *
     * @param task     the routing task
     * @param listener the routing task listener
     *
     * @returns <code>true</code> if the routing was successfull
     */
    public boolean doRerouting(RoutingTask task, RoutingTaskListener listener)
    {
        MicroMap.logWrite(LOG_TRACE, logKey, "  --> rerouting");

        // source is read before task.source is replaced below.
        DoublePoint source = task.source;
        DoublePoint target = task.target;

        // prepare routing feature
        Debug.output("calculate reroute with mode " + ebmdNavProfile.getConfig().getVehicleTypeString());

        // get current position for rerouting
        LocationTask locationTask = new LocationTask();
        locationTask.timeStamp = System.currentTimeMillis();

        getLocation(locationTask, null);
        // The caller's task is changed: its source becomes the current position.
        task.source = new DoublePoint(locationTask.posX, locationTask.posY);

        String rprof = ebmdNavProfile.getRoutingProfile(task);

        if (rprof == null)
        {
            Debug.error("could not create router configuration, missing files?");
            return false;
        }
        else
        {
            // set router configuration
            MicroMap.routerConfigure(umapRouter, rprof);

            MicroMap.logWrite(LOG_TRACE, logKey, "  rerouting source: " + task.source);

            MicroMap.guideSetDestination(guide, target.x, target.y, task.targetSearchRadius, 10);

            Debug.output("rerouting from [" + locationTask.posX + "," + locationTask.posY + "]");
            Debug.output("rerouting to [" + target.x + "," + target.y + "]");
            Debug.output("rerouting profile: " + rprof);

            // start router and step through
            MicroMap.guideRouterStart(guide, 0, task.sourceSearchRadius, 10);
            float progress = 0;
            float lastProgress = 0;
            // listener must not be null here; it is called without a check.
            listener.progress(progress);

            int ico = 0;

            while (MicroMap.guideRouterStep(guide, 100))
            {
                progress = (float) MicroMap.routerGetProgress(umapRouter);
                // Progress is only reported after it grows by at least 0.01, which keeps the
                // number of callbacks low.
                if (progress >= lastProgress + 0.01)
                {
                    Debug.output("router progress: " + progress+" (itearations: "+ico+")");
                    listener.progress(progress);
                    lastProgress = progress;
                }

                if (task.isAborted())
                {
                    Debug.warning("  routing interrupted");
                    return false;
                }

                // Each step allows 100 units and ico grows by 100, so routing stops after 1000
                // steps.
                if (ico >= 100000)
                {
                    Debug.warning("  routing stopped at " + progress + "%, " + ico + " iterations reached");
                    return false;
                }
                ico += 100;
            }
            listener.progress(100.0f);

            Debug.output("router status: " + MicroMap.routerGetStatus(umapRouter));

            if (!MicroMap.routerHasResult(umapRouter))
            {
                Debug.warning("  no route found");
                return false;
            }

            // modify path
            MicroMap.pathModifyBegin(umapPath, true, true, true);
            MicroMap.pathModifyEnd(umapPath, true, false, true);

            if (task.isAborted())
            {
                Debug.warning("  routing aborted");
                return false;
            }

            // create path description
            Debug.output("GUIDANCE:  generate path description");
            PathDesc pathDesc = MicroMap.pathDescNew(umapPath, true, ebmdNavProfile.getAllowedTypeCodesString());
            Debug.output("GUIDANCE:   ready");
            double len = MicroMap.pathDescGetLength(pathDesc);

            Debug.output("  route with length " + len + " found");

            // create route feature
            RouteFeature result = new RouteFeature();

            result.setWayDescriptionConfig(getWayDescriptionConfig());

            // creare routing result
            String navModeStr = ebmdNavProfile.getConfig().getVehicleTypeString();
            Debug.output("GUIDANCE: get real way description for "+ navModeStr);
            MicroMap.pathDescFilter(pathDesc, navModeStr);
            result.crossingDescription = generateCrossingDescription(pathDesc);
            Debug.output("GUIDANCE:   ready");

            // free path description
            MicroMap.pathDescFree(pathDesc);

            // add source and target
            result.shape = getRouteShape();
            result.sourceText = task.sourceText;
            result.targetText = task.targetText;

            if (task.isAborted())
            {
                Debug.warning("  routing aborted");
                return false;
            }
            listener.finished(result);
        }
        MicroMap.logWrite(LOG_TRACE, logKey, "  <-- rerouting");

        return true;
    }
}
