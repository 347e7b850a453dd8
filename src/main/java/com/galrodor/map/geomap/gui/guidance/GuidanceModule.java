/*
 * Coordinates guidance for a map component: it manages user, bookmark and route markers on a
 * MarkerOverlay, builds RoutingTask requests for the map component, and runs guidance by
 * registering a GuidanceAnimationTask as a listener on the current LocationProducer. The shared
 * NavigationConfig is changed through setters and pushed to the map component only when a value
 * changes. Route start and end markers drive route calculation, and the end marker also decides
 * cruise mode and the target tags written into GPX traces. A LocationProducer must be set before
 * startGuidance does anything, and replacing the producer stops guidance first, because the
 * animation task stays registered with the old producer. During guidance, callers feed
 * GuidanceData into checkManeuverMessage, which raises far, soon and near maneuver messages
 * through the GuidanceListener.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class GuidanceModule
{
    public static final int FEATURE_ID_ROUTE = 1;

    static final double REROUTE_DISTANCE = 5.0d;

    /**
     * These keys are written into each GPX trace by startGPXLog and read back by
     * startGPXLogSimulation, so replaying a trace restores its target marker, vehicle type and
     * optimization type.
     */
    static final String TAG_TARGET_LON = "targetLon";
    static final String TAG_TARGET_LAT = "targetLat";
    static final String TAG_TARGET_LABEL = "targetLabel";
    static final String TAG_VEHICLE_TYPE = "vehicleType";
    static final String TAG_OPTIMIZATION_TYPE = "optimizationType";

    MapComponent mapComponent = null;

    boolean running = false;

    GuidanceListener listener = null;
    SimpleTracking simpleTracker = null;
    /**
     * Both overlays exist from construction; they are attached to or detached from the map
     * component by enableMarker and enableLocationOverlay.
     */
    protected MarkerOverlay markerOverlay = new MarkerOverlay();
    protected LocationOverlay locationOverlay = new LocationOverlay();

    LocationProducer locationProducer = null;
    GuidanceAnimationTask animationTask = null;

    // markers ...
    RenderFont markerFont = new RenderFont("Arial", RenderFont.BOLD, 14);
    public static final RenderColor MARKER_COLOR_DEFAULT = RenderColor.WHITE;
    public static final RenderColor MARKER_COLOR_BOOKMARK = new RenderColor(255, 255, 150);

    /**
     * Holds at most five markers in insertion order; addUserMarker evicts the oldest when a sixth
     * arrives.
     */
    Vector userMarkers = new Vector();
    Vector bookmarkMarkers = new Vector();

    RenderColor routeStartColor = new RenderColor(150, 230, 150);
    RenderColor routeEndColor = new RenderColor(230, 150, 150);

    /**
     * Each of these references points at a marker that is also on the overlay; removeMarker nulls
     * whichever one matches so that no role keeps a removed marker.
     */
    StringMarker routeStartMarker = null;
    StringMarker routeEndMarker = null;
    StringMarker routeDescriptionMarker = null;

    // current route data ...
    RoutingTask routingTask = null;
    RouteFeature route = null;
    /**
     * Index into the route's guidance way description of the item currently shown, or -1 when none
     * is shown.
     */
    int routeDescriptionIndex = 0;

    NavigationConfig navConfig = new NavigationConfig();
    NavigationConfig config = new NavigationConfig();

    // guidance statistics ...
    long guidanceStartTime = 0;
    double guidanceDistance = 0d;

    long lastRerouteTime = 0;

    // gpx logger ...
    File gpxLogDir = null;
    GPXLogger gpxLogger = null;
    /**
     * Quoted parts are literal text, so a trace started at 14:05:09 gets a name of the form
     * trace-yyyy.MM.dd-14.05.09.gpx with the current date filled in.
     */
    SimpleDateFormat gpxFilenamePattern = new SimpleDateFormat("'trace-'yyyy'.'MM'.'dd'-'HH'.'mm'.'ss'.gpx'");

    // global properties ...
    boolean showPosition = false;
    boolean trackPosition = false;

    // internal values ...
    long lastDistanceCalcTime = 0;
    double lastDistanceCalcX = 0d;
    double lastDistanceCalcY = 0d;
    int lastManeuverPointIndex = -1;
    boolean farMessage = false;
    boolean soonMessage = false;
    boolean nearMessage = false;

    /**
     * Attaches the marker overlay at once; setVehicleType pushes the config to the map component
     * only if the car type differs from the new NavigationConfig's vehicle type.
     */
    public GuidanceModule(MapComponent mapComponent)
    {
        this.mapComponent = mapComponent;
        enableMarker(true);
        setVehicleType(NavigationConfig.VEHICLE_CAR);
    }

    /**
     * Reuses an existing tracker and syncs it with the current running flag, so enabling it while
     * paused leaves it paused.
     */
    public void enableSimpleTracker(boolean tracePosition, boolean traceOrientation)
    {
        if (simpleTracker == null)
            simpleTracker = new SimpleTracking(this);
        simpleTracker.start(tracePosition, traceOrientation);
        simpleTracker.setRunning(running);
    }

    public void disableSimpleTracker()
    {
        if (simpleTracker != null)
        {
            simpleTracker.stop();
            simpleTracker = null;
        }
    }

    /**
     * Acts only on a change of state. Pausing unregisters the animation task from the producer but
     * keeps it, so isGuidance stays true; resuming registers it again and requests a map update
     * with it.
     */
    public void setRunning(boolean value)
    {
        if (running != value)
        {
            this.running = value;

            if (simpleTracker != null)
                simpleTracker.setRunning(value);

            if (value)
            {
                if ((animationTask != null) && (locationProducer != null))
                {
                    locationProducer.addLocationListener(animationTask, LocationProducer.FLAG_LOCATION_FINE);
                    mapComponent.requestMapUpdate(animationTask);
                }
            }
            else
            {
                if ((animationTask != null) && (locationProducer != null))
                    locationProducer.removeLocationListener(animationTask);
            }
        }
    }

    public void showGPSLocations(boolean enabled)
    {
        locationOverlay.enableShowGPSLocations(enabled);
    }

    public void showAccuracy(boolean enabled)
    {
        locationOverlay.enableShowAccuracy(enabled);
    }

    /**
     * The overlay gets its map component before it is added and loses it only after removal, so it
     * is never rendered without one. GPS location display is switched together with the overlay.
     */
    public void enableLocationOverlay(boolean enabled)
    {
        if (enabled)
        {
            locationOverlay.setMapComponent(mapComponent);
            mapComponent.addOverlayRenderable(locationOverlay);
        }
        else
        {
            mapComponent.removeOverlayRenderable(locationOverlay);
            locationOverlay.setMapComponent(null);
        }

        showGPSLocations(enabled);
    }

    public File getGPXLogDir()
    {
        return gpxLogDir;
    }

    public void setGPXLogDir(File dir)
    {
        this.gpxLogDir = dir;
    }

    /**
     * Creating a logger while guidance is active starts a trace file immediately; otherwise the
     * first trace starts with the next startGuidance. Disabling stops the current trace and drops
     * the logger.
     */
    public void enableGPXLog(boolean value)
    {
        if (value)
        {
            if (gpxLogger == null)
            {
                gpxLogger = new GPXLogger();

                if (isGuidance())
                    startGPXLog();
            }
        }
        else
        {
            if (gpxLogger != null)
            {
                gpxLogger.stop();
                gpxLogger = null;
            }
        }
    }

    public boolean isGPXLogEnabled()
    {
        return gpxLogger != null;
    }

    /**
     * Simulated producers are excluded so that replaying a trace does not record a new one, and
     * nothing is written without a log directory. Tags are added only when a route end marker
     * exists; otherwise the trace is started with null tags.
     */
    public void startGPXLog()
    {
        if ((gpxLogger != null) && (gpxLogDir != null) && (!(locationProducer instanceof GPXSimulator)) && (!(locationProducer instanceof RouteSimulator)))
        {
            String filename = gpxFilenamePattern.format(new Date());
            StringMarker marker = getRouteEndMarker();
            Hashtable tags = null;
            if (marker != null)
            {
                tags = new Hashtable();
                tags.put(TAG_TARGET_LON, Double.toString(marker.lon));
                tags.put(TAG_TARGET_LAT, Double.toString(marker.lat));
                tags.put(TAG_TARGET_LABEL, marker.getText());
                tags.put(TAG_VEHICLE_TYPE, Integer.toString(getVehicleType()));
                tags.put(TAG_OPTIMIZATION_TYPE, Integer.toString(getOptimizationType()));
            }
            gpxLogger.start(new File(gpxLogDir, filename), tags);
        }
    }

    public void stopGPXLog()
    {
        if (gpxLogger != null)
            gpxLogger.stop();
    }

    public void setGuidanceListener(GuidanceListener listener)
    {
        this.listener = listener;
    }

    public MarkerOverlay getMarkerOverlay()
    {
        return markerOverlay;
    }

    public void updateLocation(Location loc)
    {
        locationOverlay.updateLocation(loc);
    }

    public void addGPSLoaction(Location loc)
    {
        locationOverlay.addGPSLocation(loc);
    }

    public void addAddressMarker(double x, double y)
    {
        addAddressMarker(x, y, null);
    }

    /**
     * x and y are screen coordinates, converted in place to map coordinates. The marker is shown
     * at once with a "..." label while findAddress runs, and the listener receives the marker and
     * point so the result can be applied to them.
     */
    public void addAddressMarker(double x, double y, OnMarkerListener markerListener)
    {
        // calculate map position ...
        DoublePoint p = new DoublePoint();
        p.x = x;
        p.y = y;
        mapComponent.screenToMap(p);

        // add string marker ...
        StringMarker marker = new StringMarker(p.x, p.y, "...", MARKER_COLOR_DEFAULT);
        addUserMarker(marker);

        mapComponent.findAddress(p.x, p.y, new GuidanceOnPostalAddressListener(this, marker, p, markerListener));
    }

    public void enableMarker(boolean value)
    {
        if (value)
        {
            markerOverlay.setMapComponent(mapComponent);
            mapComponent.addOverlayRenderable(markerOverlay);
        }
        else
        {
            mapComponent.removeOverlayRenderable(markerOverlay);
            markerOverlay.setMapComponent(null);
        }
    }

    public void enableShowPosition(boolean value)
    {
        this.showPosition = value;
    }

    public void enableTrackPosition(boolean value)
    {
        this.trackPosition = value;
    }

    public void addMarker(Marker marker)
    {
        markerOverlay.addMarker(marker);
    }

    public void updateMarkers()
    {
        markerOverlay.requestRendering();
    }

    public Marker getMarkerAt(double x, double y)
    {
        return markerOverlay.getMarkerAt(mapComponent.getRenderEngine(), x, y);
    }

    public int getUserMarkerNum()
    {
        return userMarkers.size();
    }

    public Marker getUserMarker(int index)
    {
        return (Marker) userMarkers.elementAt(index);
    }

    /**
     * Returns null when the hit marker is not a StringMarker or when there is no hit.
     */
    public StringMarker getStringMarkerAt(double x, double y)
    {
        Marker marker = getMarkerAt(x, y);
        if (marker instanceof StringMarker)
            marker = (StringMarker) marker;
        else
            marker = null;

        return (StringMarker) marker;
    }

    /**
     * Linear search that returns the first bookmark marker with a matching id, or null when there
     * is none.
     */
    public BookmarkMarker getBookmarkMarker(int bookmark_id)
    {
        for (int i = 0; i < this.bookmarkMarkers.size(); i++)
        {
            Marker m = (Marker) this.bookmarkMarkers.get(i);
            if (m instanceof BookmarkMarker)
            {
                BookmarkMarker bm = (BookmarkMarker) m;
                if (bm.id == bookmark_id)
                    return bm;
            }
        }

        return null;
    }

    public boolean isUserMarker(Marker marker)
    {
        return userMarkers.indexOf(marker) >= 0;
    }

    public boolean isBookmarkMarker(Marker marker)
    {
        return bookmarkMarkers.indexOf(marker) >= 0;
    }

    /**
     * Removes the marker from every list and role it might hold; removing it from a list it is not
     * in has no effect.
     */
    public void removeMarker(Marker marker)
    {
        if (marker == routeStartMarker)
            routeStartMarker = null;

        if (marker == routeEndMarker)
            routeEndMarker = null;

        if (marker == routeDescriptionMarker)
            routeDescriptionMarker = null;

        userMarkers.remove(marker);
        bookmarkMarkers.remove(marker);
        markerOverlay.removeMarker(marker);
    }

    /**
     * Route start and end are cleared even when they hold bookmark markers. The route description
     * marker is not in userMarkers, so it stays on the overlay.
     */
    public void clearUserMarkers()
    {
        for (int i = 0; i < userMarkers.size(); i++)
            markerOverlay.removeMarker((Marker) userMarkers.elementAt(i));
        userMarkers.removeAllElements();

        routeStartMarker = null;
        routeEndMarker = null;
    }

    public BookmarkMarker addBookmarkMarker(int id, String label, double lon, double lat)
    {
        BookmarkMarker marker = new BookmarkMarker(id, lon, lat, label, MARKER_COLOR_BOOKMARK);
        addBookmarkMarker(marker);
        return marker;
    }

    public StringMarker addUserMarker(String label, double lon, double lat)
    {
        StringMarker marker = new StringMarker(lon, lat, label, MARKER_COLOR_DEFAULT);
        addUserMarker(marker);

        return marker;
    }

    public void addBookmarkMarker(BookmarkMarker marker)
    {
        bookmarkMarkers.add(marker);
        addMarker(marker);
    }

    /**
     * With five markers stored, adding a sixth removes element 0 and then calls removeMarker on
     * it. That call drops any route role the marker had and takes it off the overlay, leaving five
     * markers.
     */
    public void addUserMarker(Marker marker)
    {
        // we only keep 5 user markers ...
        if (userMarkers.size() >= 5)
        {
            Marker first_marker = (Marker) userMarkers.remove(0);

            // this first marker might be the start/end marker,
            // so we have to remove it from all possible markers ...
            removeMarker(first_marker);
        }

        userMarkers.add(marker);

        addMarker(marker);
    }

    /**
     * Pushes navConfig to the map component even when nothing in it changed.
     */
    public void reset()
    {
        clearRoute();
        clearUserMarkers();
        mapComponent.setNavigationConfig(navConfig);
    }

    public void setMeasurementSystem(int measurement)
    {
        if (navConfig.measurement != measurement)
        {
            navConfig.measurement = measurement;
            mapComponent.setNavigationConfig(navConfig);
        }
    }

    public int getMeasurementSystem()
    {
        return navConfig.measurement;
    }

    public void setVehicleType(int type)
    {
        if (navConfig.vehicleType != type)
        {
            navConfig.vehicleType = type;
            mapComponent.setNavigationConfig(navConfig);
        }
    }

    public int getVehicleType()
    {
        return navConfig.vehicleType;
    }

    public void setOptimizationType(int type)
    {
        if (navConfig.optType != type)
        {
            navConfig.optType = type;
            mapComponent.setNavigationConfig(navConfig);
        }
    }

    public int getOptimizationType()
    {
        return navConfig.optType;
    }

    /**
     * Nothing happens when both the old and new values are all null. Otherwise the config is
     * pushed unless both stored values are non-null and equal to the new ones. For example, with
     * "en"/"US" stored, setLocale("en", "US") does nothing, while with "en"/null stored,
     * setLocale("en", null) pushes again.
     */
    public void setLocale(String language, String region)
    {
        if (((language != null) || (navConfig.guidanceLanguage != null) || (region != null) || (navConfig.guidanceRegion != null)) &&
            ((navConfig.guidanceLanguage == null) || (!navConfig.guidanceLanguage.equals(language)) || (navConfig.guidanceRegion == null) || (!navConfig.guidanceRegion.equals(region))))
        {
            navConfig.guidanceLanguage = language;
            navConfig.guidanceRegion = region;
            mapComponent.setNavigationConfig(navConfig);
        }
    }

    public String getLanguage()
    {
        return navConfig.guidanceLanguage;
    }

    public String getRegion()
    {
        return navConfig.guidanceRegion;
    }

    public void setGuidanceVerbosity(int verbosity)
    {
        if (navConfig.guidanceVerbosity != verbosity)
        {
            navConfig.guidanceVerbosity = verbosity;
            mapComponent.setNavigationConfig(navConfig);
        }
    }

    public int getGuidanceVerbosity()
    {
        return navConfig.guidanceVerbosity;
    }

    public void setLocationIcon(VectorImage icon, double scale)
    {
        locationOverlay.setIcon(icon, scale);
    }

    public void setLocationIcon(VectorImage icon, VectorImage shadowIcon, double scale, boolean perspective, boolean rotate)
    {
        locationOverlay.setIcon(icon, shadowIcon, scale, perspective, rotate);
    }

    /**
     * Gives the previous start marker its normal color back (bookmark or default) and colors the
     * new one. Any existing route is removed because it was computed from the old start.
     */
    public void setRouteStartMarker(StringMarker marker)
    {
        if (routeStartMarker != null)
        {
            if (routeStartMarker instanceof BookmarkMarker)
                routeStartMarker.setColor(MARKER_COLOR_BOOKMARK);
            else
                routeStartMarker.setColor(MARKER_COLOR_DEFAULT);
        }
        if (marker != null)
            marker.setColor(routeStartColor);
        this.routeStartMarker = marker;

        removeRoute();

        updateMarkers();
    }

    public StringMarker getRouteStartMarker()
    {
        return this.routeStartMarker;
    }

    public StringMarker getRouteEndMarker()
    {
        return this.routeEndMarker;
    }

    public boolean isCruiseMode()
    {
        return routeEndMarker == null;
    }

    /**
     * Unlike setRouteStartMarker, this keeps the current route and resets the guidance statistics
     * for the new target.
     */
    public void setRouteEndMarker(StringMarker marker)
    {
        if (routeEndMarker != null)
        {
            if (routeEndMarker instanceof BookmarkMarker)
                routeEndMarker.setColor(MARKER_COLOR_BOOKMARK);
            else
                routeEndMarker.setColor(MARKER_COLOR_DEFAULT);
        }
        if (marker != null)
            marker.setColor(routeEndColor);
        this.routeEndMarker = marker;

        updateMarkers();

        resetGuidanceStatistics();
    }

    /**
     * Both roles are nulled before reassignment because each setter recolors the marker it
     * replaces. Without this, setRouteEndMarker would repaint the new start marker, the old end,
     * with its normal color after it had just been given the start color.
     */
    public void revertRoute()
    {
        if ((routeStartMarker != null) && (routeEndMarker != null))
        {
            StringMarker newStart = routeEndMarker;
            StringMarker newEnd = routeStartMarker;

            this.routeStartMarker = null;
            this.routeEndMarker = null;

            this.setRouteStartMarker(newStart);
            this.setRouteEndMarker(newEnd);

            calculateRoute();
        }
    }

    /**
     * Records the reroute time even when there is no target. The task has only a target, with no
     * source. The animation task is told about the removed route before the new calculation
     * starts.
     */
    protected void reroute()
    {
        lastRerouteTime = System.currentTimeMillis();

        if (routeEndMarker != null)
        {
            abortRouteCalc();

            removeRoute();

            if (animationTask != null)
                animationTask.updateRoute();

            routingTask = new RoutingTask();
            routingTask.target = new DoublePoint(routeEndMarker.lon, routeEndMarker.lat);
            routingTask.targetText = routeEndMarker.getText();

            // notify listener ...
            if (listener != null)
                listener.onRouteCalcStart(routingTask);

            mapComponent.calculateRoute(routingTask, new GuidanceRoutingTaskListener(this, routingTask));
        }
    }

    public void clearRoute()
    {
        setRouteStartMarker(null);
        setRouteEndMarker(null);

        removeRoute();
    }

    /**
     * Hides the route description first, then removes the route feature and notifies the listener;
     * nothing happens and no event fires when there is no route.
     */
    public void removeRoute()
    {
        if (route != null)
        {
            showRouteDescription(-1);

            route = null;
            mapComponent.getMapRenderable().removeDynamicFeature(FEATURE_ID_ROUTE);
            mapComponent.requestMapUpdate();
            if (listener != null)
                listener.onRouteClear();
        }
    }

    /**
     * Requires both start and end markers; any running calculation is aborted before the old route
     * is dropped and a new one is requested.
     */
    public void calculateRoute()
    {
        if ((routeStartMarker != null) && (routeEndMarker != null))
        {
            // we dont need the old route anymore ...
            abortRouteCalc();
            removeRoute();

            calculateRoute(routeStartMarker, routeEndMarker);
        }
    }

    /**
     * Replaces routingTask, so abortRouteCalc later aborts only this newest task.
     */
    protected void calculateRoute(StringMarker start, StringMarker end)
    {
        routingTask = new RoutingTask();
        routingTask.source = new DoublePoint(start.lon, start.lat);
        routingTask.sourceText = start.getText();
        routingTask.target = new DoublePoint(end.lon, end.lat);
        routingTask.targetText = end.getText();

        if (listener != null)
            listener.onRouteCalcStart(routingTask);

        mapComponent.calculateRoute(routingTask, new GuidanceRoutingTaskListener(this, routingTask));
    }

    public boolean isCalculatingRoute()
    {
        return routingTask != null;
    }

    public void abortRouteCalc()
    {
        if (routingTask != null)
            routingTask.abort();
    }

    /**
     * A null route clears both route markers as well, not only the route. A new route gets the
     * fixed feature id and resets lastManeuverPointIndex, so maneuver messages start again from
     * its first maneuver.
     */
    public void setRoute(RouteFeature route)
    {
        if (route == null)
            clearRoute();
        else
        {
            this.route = route;
            route.id = FEATURE_ID_ROUTE;
            route.type = "route";

            mapComponent.getMapRenderable().addDynamicFeature(route);
            showRouteDescription(-1);
            lastManeuverPointIndex = -1;
        }
    }

    public RouteFeature getRoute()
    {
        return this.route;
    }

    /**
     * Guidance and the simple tracker are stopped first because their listeners are registered
     * with the old producer; stored locations in the map component are reset as well.
     */
    public void setLocationProducer(LocationProducer producer)
    {
        stopGuidance();
        disableSimpleTracker();
        this.locationProducer = producer;

        mapComponent.resetLocations();
    }

    public LocationProducer getLocationProducer()
    {
        return locationProducer;
    }

    public boolean isGuidance()
    {
        return animationTask != null;
    }

    public void resetGuidanceStatistics()
    {
        guidanceStartTime = System.currentTimeMillis();
        guidanceDistance = 0d;
    }

    /**
     * Samples at most once per second; lastDistanceCalcTime starts at 0, so the first call always
     * samples. The first sample stores the position and sets guidanceDistance to Double.MIN_VALUE,
     * so later samples add the spherical distance between consecutive samples, scaled by
     * GeometryUtils.EARTH_RADIUS.
     */
    public void updateGuidanceDistance(Location location)
    {
        // update distance information of current guidance ...
        long curTime = System.currentTimeMillis();
        if (curTime - lastDistanceCalcTime >= 1000)
        {
            lastDistanceCalcTime = curTime;
            if (guidanceDistance == 0d)
            {
                guidanceDistance = Double.MIN_VALUE;
                lastDistanceCalcX = location.posX;
                lastDistanceCalcY = location.posY;
            }
            else
            {
                double step = GeometryUtils.EARTH_RADIUS * GeometryUtils.sphereDistanceDeg(lastDistanceCalcX, lastDistanceCalcY, location.posX, location.posY);
                guidanceDistance += step;
                lastDistanceCalcX = location.posX;
                lastDistanceCalcY = location.posY;
            }
        }
    }

    /**
     * A non-positive offset leaves the simulator's start offset unchanged. Installing the
     * simulator through setLocationProducer stops any running guidance.
     */
    public void startGPXLogSimulation(String gpxFile, int offset) throws Exception
    {
        GPXSimulator simulator = new GPXSimulator(mapComponent, gpxFile);
        if (offset > 0)
            simulator.setStartOffset(offset);
        setLocationProducer(simulator);

        Hashtable tags = simulator.getTags();
        if (tags != null)
        {
            // Missing coordinates or unparseable numbers throw here, and guidance then runs in
            // cruise mode with no end marker. The vehicle type may already be applied when a later
            // parse fails, and the label may be null.
            try
            {
                double lon = Double.parseDouble((String) tags.get(TAG_TARGET_LON));
                double lat = Double.parseDouble((String) tags.get(TAG_TARGET_LAT));
                String label = (String) tags.get(TAG_TARGET_LABEL);
                String vehicleType = (String) tags.get(TAG_VEHICLE_TYPE);
                if (vehicleType != null)
                    setVehicleType(Integer.parseInt(vehicleType));
                String optimizationType = (String) tags.get(TAG_OPTIMIZATION_TYPE);
                if (optimizationType != null)
                    setOptimizationType(Integer.parseInt(optimizationType));

                setRouteEndMarker(addUserMarker(label, lon, lat));
            }
            catch (Exception e)
            {
                setRouteEndMarker(null);
            }
        }
        else
            setRouteEndMarker(null);

        startGuidance();
    }

    /**
     * Clears the start marker and sets the target before starting, so guidance always begins with
     * no start marker.
     */
    public void startGuidance(StringMarker marker)
    {
        setRouteStartMarker(null);
        setRouteEndMarker(marker);
        startGuidance();
    }

    /**
     * The simple tracker is disabled even when there is no producer and guidance does not start.
     * Repeated calls reuse the existing animation task without registering it again, but each call
     * still calls startGPXLog.
     */
    public void startGuidance()
    {
        disableSimpleTracker();

        if (locationProducer != null)
        {
            if (listener != null)
                listener.onGuidanceStart();

            // show current position ...
            enableLocationOverlay(true);
            showAccuracy(false);

            if (animationTask == null)
            {
                // start animation task for guidance ...
                animationTask = new GuidanceAnimationTask(this);
                locationProducer.addLocationListener(animationTask, LocationProducer.FLAG_LOCATION_FINE);
            }

            mapComponent.getFeatureDatabase().enableTiledLoading(true);
            mapComponent.requestLoading();

            animationTask.updateRoute();

            mapComponent.requestMapUpdate(animationTask);

            startGPXLog();
        }
    }

    /**
     * Messages are tracked per maneuver: an item with a lower crossing index than the last
     * announced one is ignored, and a higher index resets all three flags. Time left d is distance
     * divided by speed, or infinite at speed 0. For example, 1500 at speed 20 gives d = 75, which
     * fires the far message. The far, soon and near conditions never overlap, so one call fires at
     * most one message.
     */
    protected void checkManeuverMessage(GuidanceData gData)
    {
        WayDescriptionItem item = gData.curItem;
        double distance = gData.manDistance;
        double speed = gData.speed;

        if (item.crossing.pointIndex >= lastManeuverPointIndex)
        {
            if (lastManeuverPointIndex < item.crossing.pointIndex)
            {
                // reset maneuver messsages, since we are now on the way to
                // the next maneuver ...
                lastManeuverPointIndex = item.crossing.pointIndex;
                farMessage = false;
                soonMessage = false;
                nearMessage = false;
            }

            // currently we only support seconds as base for far/soon messages,
            // so lets find out how many seconds we have left ...
            double d;
            if (speed == 0)
                d = Double.MAX_VALUE;
            else
                d = distance / speed;

            if (!farMessage && (60 <= d) && (d <= 90) && (distance > 800))
            {
                if (listener != null)
                    listener.onManeuverMessage(item, distance);
                farMessage = true;
            }
            if (!soonMessage && (((10 <= d) && (d <= 20)) || ((speed <= 2) && (200 <= distance) && (distance <= 300))))
            {
                if (listener != null)
                    listener.onManeuverMessage(item, distance);
                soonMessage = true;
            }
            // The near message is reported with distance 0 rather than the measured distance.
            if (!nearMessage && ((d <= 5) || ((speed <= 2) && (distance <= 25))))
            {
                if (listener != null)
                    listener.onManeuverMessage(item, 0d);
                nearMessage = true;
            }
        }
    }

    /**
     * locationProducer is non-null here, because the animation task is only created with a
     * producer and setLocationProducer stops guidance before replacing it.
     */
    public void stopGuidance()
    {
        if (isGuidance())
        {
            enableLocationOverlay(false);

            // stop tiled map loading ...
            mapComponent.getFeatureDatabase().enableTiledLoading(false);

            // stop animation ...
            mapComponent.getMapRenderable().setAnimationTask(null);
            locationProducer.removeLocationListener(animationTask);
            animationTask = null;

            if (listener != null)
                listener.onGuidanceStop();

            stopGPXLog();
        }
    }

    /**
     * Any index of 0 or more requires a route with a guidance way description; -1 only hides the
     * marker. Showing an item also moves the map view to the maneuver's crossing point.
     */
    public void showRouteDescription(int index)
    {
        if (this.routeDescriptionMarker != null)
        {
            removeMarker(routeDescriptionMarker);
            this.routeDescriptionMarker = null;
        }
        this.routeDescriptionIndex = index;
        if (index >= 0)
        {
            WayDescriptionItem item = this.route.getGuidanceWayDescription().getItem(index);

            // create the maneuver text ...
            String s;
            if (listener != null)
                s = listener.createManeuverLabel(item);
            else
                s = "<description>";

            this.routeDescriptionMarker = new StringMarker(item.crossing.longitude, item.crossing.latitude, s, MARKER_COLOR_DEFAULT);
            addMarker(this.routeDescriptionMarker);

            DrawPointTransformation transform = mapComponent.getMapNavigator().getTransformation();
            transform.setPosition(item.crossing.longitude, item.crossing.latitude);
            mapComponent.getMapNavigator().setTransformation(transform);
        }
    }

    /**
     * The first call shows item 0; later calls advance and stop at the last item without wrapping.
     */
    public void nextRouteDescription()
    {
        if (this.route != null)
        {
            WayDescription description = this.route.getGuidanceWayDescription();
            if ((description != null) && (description.getNumOfItems() > 0))
            {
                if (this.routeDescriptionMarker == null)
                    showRouteDescription(0);
                else
                {
                    if (this.routeDescriptionIndex < (description.getNumOfItems() - 1))
                        showRouteDescription(this.routeDescriptionIndex + 1);
                }
            }
        }
    }

    /**
     * The first call shows the last item; later calls step back and stop at item 0 without
     * wrapping.
     */
    public void previousRouteDescription()
    {
        if (this.route != null)
        {
            WayDescription description = this.route.getGuidanceWayDescription();
            if ((description != null) && (this.route != null) && (description != null) && (description.getNumOfItems() > 0))
            {
                if (this.routeDescriptionMarker == null)
                    showRouteDescription(description.getNumOfItems() - 1);
                else
                {
                    if (this.routeDescriptionIndex > 0)
                    {
                        showRouteDescription(this.routeDescriptionIndex - 1);
                    }
                }
            }
        }
    }

    public void dispose()
    {
        stopGuidance();
        disableSimpleTracker();
    }

    /**
     * Fourteen entries, set once when the class loads; the float literals are widened to double.
     */
    static double[] SPEED_SCALE_TABLE = null;
    static
    {
        SPEED_SCALE_TABLE = new double[14];
        SPEED_SCALE_TABLE[0] = 0f;
        SPEED_SCALE_TABLE[1] = 150f;
        SPEED_SCALE_TABLE[2] = 20f;
        SPEED_SCALE_TABLE[3] = 150f;
        SPEED_SCALE_TABLE[4] = 40f;
        SPEED_SCALE_TABLE[5] = 300f;
        SPEED_SCALE_TABLE[6] = 60f;
        SPEED_SCALE_TABLE[7] = 400f;
        SPEED_SCALE_TABLE[8] = 90f;
        SPEED_SCALE_TABLE[9] = 800f;
        SPEED_SCALE_TABLE[10] = 120f;
        SPEED_SCALE_TABLE[11] = 1200f;
        SPEED_SCALE_TABLE[12] = 500f;
        SPEED_SCALE_TABLE[13] = 5000f;
    }
}
