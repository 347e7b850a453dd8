/*
 * Plans routes with a native MicroMap router and turns the found path into a RouteFeature: a line
 * shape built from the path points and a crossing description built from a filtered path
 * description, with distances, times, angles and branch data for each item. The constructor
 * allocates one router, one path and one scratch point from the inherited umapDatabase, and
 * dispose frees them. setNavigationConfig must run before calculateRoute, because it fills
 * ebmdNavProfile from the routing config and creates and loads wayDescriptionConfig with guidance
 * shortcuts and rules. Every calculateRoute call reuses the same native router, path and point
 * held in fields. getTrackerConfig derives a separate pipe-separated configuration string from the
 * same profile.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Path;
import com.galrodor.jni.MicroMap.PathDesc;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Router;
import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionConfig;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.io.InputStream;

public class EBMDNativeRoutingFeatureLoader extends EBMDNativeNameFeatureLoader implements NavigationFeatureLoader
  {
    /**
     * Resource paths are relative to the stream locator used by the read methods and are joined
     * with the inherited PATH_SEP.
     */
    private static final String ROUTING_DIR = "routing"+PATH_SEP;
    private static final String ROUTING_CONFIG = ROUTING_DIR+"routing_config.xsv";
   
    private static final String GUIDANCE_DIR = "guidance"+PATH_SEP;
    private static final String GUIDANCE_SHORTCUTS = GUIDANCE_DIR+"guidance_shortcuts.csv";
    /**
     * Only a prefix: readDescriptionConfig appends "feet" or "car" and ".xsv", giving for example
     * GUIDANCE_DIR + "guidance_rules_feet.xsv".
     */
    private static final String GUIDANCE_RULES = GUIDANCE_DIR+"guidance_rules_";
    
    // navigation and routing config
    protected EBMDNavigationProfile ebmdNavProfile = new EBMDNavigationProfile();

    // micromap router
    protected Router umapRouter = null;
    /**
     * Receives the router result in calculateRoute and is then walked by getRouteShape; umapP1 is
     * a scratch point that is overwritten for each path point.
     */
    protected Path umapPath = null;
    private Point umapP1 = null;
    
    /**
     * Stays null until the first readRoutingConfig call creates it; after that the same instance
     * is reused and handed to every RouteFeature.
     */
    private WayDescriptionConfig wayDescriptionConfig = null;
    
    // control reading of routing config from file
    boolean updateRoutingConfig = false;
    
    /**
     * super runs first so that the inherited umapDatabase exists before the router and path are
     * created from it.
     */
    public EBMDNativeRoutingFeatureLoader(String name, int cacheSize)
      {
        super(name, cacheSize);
        
        // init router variables
        umapRouter = MicroMap.routerNew(umapDatabase);
        umapPath = MicroMap.pathNew(umapDatabase);
        umapP1 = MicroMap.pointNew();
      }
    
    @Override 
    public void dispose()
      {
        // Each native object is freed once and its field set to null, so a second dispose call
        // skips it; the superclass is disposed last.
        if(umapRouter!=null) { MicroMap.routerFree(umapRouter); umapRouter = null; }
        if(umapPath!=null) { MicroMap.pathFree(umapPath); umapPath = null; }
        if(umapP1!=null) { MicroMap.pointFree(umapP1); umapP1 = null; }
        
        super.dispose();
      }
    
    ///////////////////////////// Location
    @Override
    public void addLocation(Location location)
      {
      }
    
    /**
     * Location lookup reports failure at once through the listener; addLocation and resetLocations
     * do nothing.
     */
    @Override
    public void getLocation(LocationTask location, LocationTaskListener listener)
      {
        // not implemented
        if(listener!=null) listener.finished(false);
      }

    @Override
    public void resetLocations()
      {
      }

    ///////////////////////////// Routing
    @Override
    public void setNavigationConfig(NavigationConfig config)
      {
        // config must be non-null, since toString is called on it before anything else.
        Debug.output("navigation config: "+config.toString()+"  update: "+updateRoutingConfig);
        
        // readDescriptionConfig calls readRoutingConfig as well, so the profiles are loaded before
        // its rules are restricted to the allowed type codes.
        readRoutingConfig();
        readDescriptionConfig(config);
      }
    
    @Override
    public boolean calculateRoute(RoutingTask task, RoutingTaskListener listener)
      {
        MicroMap.logWrite(LOG_TRACE, "MicroMap", "  --> route planning");
        
        DoublePoint source = task.source;
        DoublePoint target = task.target;
        
        // clear router
        MicroMap.routerClear(umapRouter);
        
        // search source and target points and calculate path
        Debug.output("calculate route with mode " + ebmdNavProfile.getConfig().getVehicleTypeString());
        // A null profile string ends the call with false, and listener.finished is never called on
        // this or any later failure path.
        String rprof = ebmdNavProfile.getRoutingProfile(task);
        if (rprof == null)
          {
            Debug.error("could not create router configuration, missing files?");
            return false;
          }
        MicroMap.routerConfigure(umapRouter, rprof);
        // Each end point is searched within the radius given by the task.
        MicroMap.routerAddStartPoint(umapRouter, source.x, source.y, task.sourceSearchRadius, 10);
        MicroMap.routerAddDestinationPoint(umapRouter, target.x, target.y, task.targetSearchRadius, 10);
        
        Debug.output("source: "+source+"  (r="+task.sourceSearchRadius+")");
        Debug.output("target: "+target+"  (r="+task.targetSearchRadius+")");
        Debug.output("profile: "+rprof);
        
        // step-wise calculation with stop condition
        MicroMap.routerStart(umapRouter);
        float lastProgress = 0f;
        listener.progress(lastProgress);
        // iterations grows by 100 per step, so after 1000 steps have run, the next loop pass whose
        // step still reports work returns false.
        final int maxIterations = 100000;
        int iterations = 0;
        while (MicroMap.routerStep(umapRouter, 100))
          {
            // update progress
            float progress = (float) MicroMap.routerGetProgress(umapRouter);
            // Progress is forwarded only after it rises by at least 0.01 over the last reported
            // value: with 0.50 reported, 0.505 is skipped and 0.52 is sent.
            if (progress >= lastProgress + 0.01)
              {
                Debug.output("router progress: "+progress+" (itearations: "+iterations+")");
                listener.progress(progress);
                lastProgress = progress;
              }
            // stop condition 1: aborting the thread
            if (task.isAborted()) { Debug.warning("  routing interrupted"); return false; }
            
            // stop condition 2: max iterations reached
            if (iterations >= maxIterations) { Debug.warning("  routing stopped at "+progress+"%, "+maxIterations+" iterations reached"); return false; }
            iterations += 100;
          }
        // Reached only once routerStep returns false, meaning the router has no more work; whether
        // a route exists is checked next.
        listener.progress(100f);
        
        // check if route was found
        Debug.output("router status: " + MicroMap.routerGetStatus(umapRouter));
        if (!MicroMap.routerHasResult(umapRouter)) { Debug.warning("  no route found"); return false; }
        
        // get calculated path to local path object
        MicroMap.routerGetPath(umapRouter, umapPath);
        MicroMap.pathModifyBegin(umapPath, true, false, true);
        MicroMap.pathModifyEnd(umapPath, true, false, true);
        Debug.output("ROUTING:   ready");
        
        // check if task is aborted
        if (task.isAborted()) { Debug.warning("  routing aborted"); return false; }
        
        // generate path description of all path segments with allowed types
        Debug.output("ROUTING:  generate path description");
        // The description only covers segments whose type codes are in the profile's allowed list;
        // it is freed once the crossing description is built, while the shape is read from
        // umapPath instead.
        PathDesc pathDesc = MicroMap.pathDescNew(umapPath, true, ebmdNavProfile.getAllowedTypeCodesString());
        Debug.output("ROUTING:   ready");
        
        // get route length
        double len = MicroMap.pathDescGetLength(pathDesc);
        Debug.output("  route with length "+len+" found");
        
        // create route feature object
        RouteFeature result = new RouteFeature();
        result.setWayDescriptionConfig(wayDescriptionConfig);
        
        // filter path description for the navigation mode
        String navModeStr = ebmdNavProfile.getConfig().getVehicleTypeString();
        Debug.output("ROUTING: get real way description for "+navModeStr);
        // The filter is applied before the items are read, so the crossing description holds only
        // the filtered items, while rawIndex keeps each item's unfiltered position.
        MicroMap.pathDescFilter(pathDesc,navModeStr);
        result.crossingDescription = generateCrossingDescription(pathDesc);
        Debug.output("ROUTING:   ready");
        
        // free path description 
        MicroMap.pathDescFree(pathDesc);
        
        // generate route shape
        result.shape = getRouteShape();
        
        // forward search string
        result.sourceText = task.sourceText;
        result.targetText = task.targetText;
        
        // check if task is aborted
        if (task.isAborted()) { Debug.warning("  routing aborted"); return false; }
        
        // forward the result
        listener.finished(result);
        
        MicroMap.logWrite(LOG_TRACE, "MicroMap", "  <-- route planning");
        return true;
      }

    
    /**
     * Takes effect on the next setNavigationConfig call, which then re-reads the routing profiles.
     */
    public void setUpdateRoutingConfig(boolean update)
      {
        updateRoutingConfig = update;
      }

    private void readRoutingConfig()
      {
        // Profiles are read on the first call, when wayDescriptionConfig is still null, and
        // afterwards only while updateRoutingConfig is set.
        if(wayDescriptionConfig==null || updateRoutingConfig)
          {
            // Created before the file is opened, so a missing or broken config still leaves a
            // usable WayDescriptionConfig.
            if(wayDescriptionConfig==null) wayDescriptionConfig = new WayDescriptionConfig();
            
            try
              {
                // read routing profiles
                InputStream cstream = locator.getStream(ROUTING_CONFIG);
                if (cstream == null)
                    Debug.error("Could not find file "+ROUTING_CONFIG);
                else
                  {
                    // The finally block closes the stream even when readProfiles throws; the outer
                    // catch then only logs, and the profile keeps whatever state it had reached.
                    try { ebmdNavProfile.readProfiles(cstream); }
                    finally { cstream.close(); }
                  }
              }
            catch(Exception e)
              {
                Debug.error("Error while reading routing config", e);
              }
          }
      }
    
    /**
     * Builds field=value pairs joined by '|', for example
     * "model=Guidance|hdop_ignore=1|...|oneway=true|max_speed=<profile
     * speed>|uturn=true|types=<codes>".
     */
    protected String getTrackerConfig()
      {
        // get list of accepted type codes
        String typeCodesStr = ebmdNavProfile.getAllowedTypeCodesString();
        
        // create configuration (field=value separated by pipe characters)
        StringBuffer tb = new StringBuffer();
        tb.append("model=Guidance");
        tb.append("|hdop_ignore=1");
        tb.append("|hdop_perc=30");
        tb.append("|time_ignore=4");
        tb.append("|time_perc=1000");
        tb.append("|start=30");
        tb.append("|oneway=");
        tb.append(ebmdNavProfile.considerOnway() ? "true" : "false");
        tb.append("|max_speed=");
        tb.append(ebmdNavProfile.getMaxSpeed());
        // u-turns allowed for vehicle types 1 and 2
        if (ebmdNavProfile.navConfig.vehicleType == NavigationConfig.VEHICLE_FEET)
          tb.append("|uturn=true");
        else if (ebmdNavProfile.navConfig.vehicleType == NavigationConfig.VEHICLE_BICYCLE)
          tb.append("|uturn=true");
        else
          tb.append("|uturn=false");
        tb.append("|types=").append(typeCodesStr);

        return tb.toString();
      }
    
    private void readDescriptionConfig(NavigationConfig newConfig)
      {
        // Fields of the object returned by getConfig are overwritten below, so its values are what
        // the next call compares against.
        NavigationConfig oldConfig = ebmdNavProfile.getConfig();
        
        // read routing profiles
        readRoutingConfig();
        
        // Guidance is reloaded when the vehicle type differs, or when the stored language or
        // region is null or differs; old and new "de" with the same type and region skip the
        // reload.
        if ((oldConfig.vehicleType != newConfig.vehicleType)
          || (oldConfig.guidanceLanguage==null || !oldConfig.guidanceLanguage.equals(newConfig.guidanceLanguage))
          || (oldConfig.guidanceRegion==null   || !oldConfig.guidanceRegion.equals(newConfig.guidanceRegion)))
          {
            // update navigation settings
            oldConfig.vehicleType = newConfig.vehicleType;
            oldConfig.guidanceLanguage = newConfig.guidanceLanguage;
            oldConfig.guidanceRegion = newConfig.guidanceRegion;
            
            // determine used guidance settings file
            String guidanceConfig;
            // Only VEHICLE_FEET selects the "feet" rules; car and every other type, bicycle
            // included, use "car".
            switch (newConfig.vehicleType)
              {
                case NavigationConfig.VEHICLE_FEET:  guidanceConfig = "feet";      break;
                case NavigationConfig.VEHICLE_CAR:  guidanceConfig = "car";       break; 
                default: guidanceConfig = "car";       break;
               }
            
            if(guidanceConfig == null)
              wayDescriptionConfig.setDefaultRules();
            else
              {
                try
                  {  
                    // read shortcuts
                    Debug.output("selected guidance shortcut file:  "+GUIDANCE_SHORTCUTS);
                    // A missing shortcuts file falls back to default shortcuts, and the rules are
                    // still read afterwards.
                    InputStream shortcutsStream = locator.getStream(GUIDANCE_SHORTCUTS);
                    if(shortcutsStream==null)
                      {
                        Debug.error("Could not find file "+GUIDANCE_SHORTCUTS);
                        wayDescriptionConfig.setDefaultShortcuts();
                      }
                    else
                      {
                        try { wayDescriptionConfig.readShortcuts(shortcutsStream); }
                        finally { shortcutsStream.close(); }
                      }

                    // read rules
                    String ruleFileName = GUIDANCE_RULES + guidanceConfig + ".xsv";
                    Debug.output("selected guidance rule file:  "+ruleFileName);
                    InputStream rulesStream = locator.getStream(ruleFileName);
                    if(rulesStream == null)
                      {
                        Debug.error("Could not find file "+ruleFileName);
                        wayDescriptionConfig.setDefaultRules();
                      }
                    else
                      {
                        try {
                        // The reader is chosen by file suffix, and the finally block closes the
                        // stream whichever branch runs.
                        if (ruleFileName.endsWith(".csv"))
                            wayDescriptionConfig.readRules(rulesStream);
                        else if (ruleFileName.endsWith(".xsv"))
                            wayDescriptionConfig.readRulesExcel(rulesStream, newConfig.guidanceLanguage, newConfig.guidanceRegion);
                        else
                            Debug.error("Unknown file suffix for guidance rules");
                        } finally { rulesStream.close(); }
                      }
                  }
                catch(Exception e)
                  {
                    // Any read error is only logged; the type restriction and merging setting
                    // below are still applied.
                    Debug.error("problem while reading guidance settings!",e);
                  }
              }
                        
            // set the type codes to be consider for calculating and describing segments to generate instructions for
            String[] typeCodes = ebmdNavProfile.getAllowedTypeCodes();
            if (typeCodes != null)
                wayDescriptionConfig.restrictToAllowedFeatureTypes(typeCodes);
            
            // Merging is turned off only for travel on foot.
            if (newConfig.vehicleType == NavigationConfig.VEHICLE_FEET)
                wayDescriptionConfig.setMergingAllowed(false);
            else
                wayDescriptionConfig.setMergingAllowed(true);
         }
        
        // update the guidance verbosity level in case it has changed
        if (oldConfig.guidanceVerbosity != newConfig.guidanceVerbosity)
          {
            oldConfig.guidanceVerbosity = newConfig.guidanceVerbosity;
            wayDescriptionConfig.setVerbosity(newConfig.guidanceVerbosity);
          }
        
        //tracking optimization type
        oldConfig.optType = newConfig.optType;
      }
    
    /**
     * Returns the shared instance, which is null until setNavigationConfig has run once.
     */
    protected WayDescriptionConfig getWayDescriptionConfig()
      {
        return wayDescriptionConfig;
      }
    
    /**
     * Reads umapPath, so it must follow routerGetPath; the first point opens a line and every
     * later point extends it, and a path with no points yields an empty shape.
     */
    protected DoubleGeometryShape getRouteShape()
      {
        DoubleGeometryShape shape = new DoubleGeometryShape(); int pointNum = 0;
        if (MicroMap.pathBeginPoints(umapPath))
          {
            do
              {
                MicroMap.pathGetPoint(umapPath, umapP1);
                
                // read point coordinates
                double lng = MicroMap.pointLongitude(umapP1);
                double lat = MicroMap.pointLatitude(umapP1);
                
                // start a new line with the first point, append the others
                if (shape.size == 0)
                    shape.newLine(lng, lat);
                else
                    shape.addLinearCurve(lng, lat);
                
                pointNum++;
              }
            while (MicroMap.pathNextPoint(umapPath));
          }
        Debug.output("GUIDANCE:  route shape with "+pointNum+" points found");
        return shape;
      }
    
    /**
     * Returns null when the description has no items. Each item's relative distance and time are
     * filled in while the next item is processed, so the last item keeps its defaults. With items
     * at distances 0, 120 and 300 and a speed of 10 for the first item's type, item 0 gets 120 and
     * 12 and item 1 gets an absolute time of 12.
     */
    protected CrossingDescription generateCrossingDescription(PathDesc pathDesc)
      {
        CrossingDescription result = null;
        
        long numOfItems = MicroMap.pathDescGetSize(pathDesc);
        if (numOfItems > 0)
          {
            result = new CrossingDescription();
            CrossingDescriptionItem lastItem = null;
                double speed;
                for (long itemIndex = 0; itemIndex < numOfItems; itemIndex++)
                  {
                    CrossingDescriptionItem item = new CrossingDescriptionItem();

                    // crossing data
                    item.longitude = MicroMap.pathDescGetLongitude(pathDesc, itemIndex);
                    item.latitude = MicroMap.pathDescGetLatitude(pathDesc, itemIndex);
                    // The native indices are returned as long and narrowed to int.
                    item.pointIndex = (int)MicroMap.pathDescGetPointIndex(pathDesc, itemIndex); 
                    item.rawIndex = (int)MicroMap.pathDescGetUnfilteredIndex(pathDesc, itemIndex);
                    
                    // absolute distance equals the distance from the start of the path to this point
                    item.absoluteDistance = MicroMap.pathDescGetLength(pathDesc, itemIndex);

                    if (lastItem != null)
                      {
                        // relative time equals the distance from last point and the speed of last segment
                        lastItem.relativeDistance = item.absoluteDistance - lastItem.absoluteDistance;
                        speed = ebmdNavProfile.getSpeed(lastItem.typeCode);
                        // A zero or negative gap gives a time of 0 instead of dividing by the
                        // speed.
                        if (lastItem.relativeDistance > 0)
                            lastItem.relativeTime = lastItem.relativeDistance / speed;
                        else
                            lastItem.relativeTime = 0d;
                        
                        // absolute time equals the last absolute time plus last relative time
                        item.absoluteTime = lastItem.absoluteTime + lastItem.relativeTime;
                      }
                    else
                        item.absoluteTime = 0;

                    item.absoluteDirection = MicroMap.pathDescGetAbsAngle(pathDesc, itemIndex);
                    // The final item is the destination, so its relative direction is set to 180
                    // rather than read from the path.
                    if (itemIndex == numOfItems - 1)
                      {
                        // set uturn for last item (the destination) manually
                        item.relativeDirection = 180d;
                      }
                    else
                        item.relativeDirection = MicroMap.pathDescGetRelAngle(pathDesc, itemIndex);

                    // type and name
                    item.typeCode = MicroMap.pathDescGetTypeCode(pathDesc, itemIndex);
                    item.streetName = MicroMap.pathDescGetStreetName(pathDesc, itemIndex);
                    item.streetNumber = MicroMap.pathDescGetStreetNumber(pathDesc, itemIndex);
                    item.roundaboutNumber = MicroMap.pathDescGetRoundaboutNumber(pathDesc, itemIndex);
                    
                    // crossing and branch data
                    item.crossingCounter = (int) MicroMap.pathDescGetCrossingIndex(pathDesc, itemIndex);
                    item.branchSize = (int) MicroMap.pathDescGetBranchSize(pathDesc, itemIndex);
                    item.branchNumber = (int) MicroMap.pathDescGetBranchNumber(pathDesc, itemIndex);
                    
                    // add branch data
                    item.branchTypeCode = new String[item.branchSize];
                    item.branchRelativeDirection = new double[item.branchSize];
                    item.branchAbsoluteDirection = new double[item.branchSize];
                    item.branchForbidden = new boolean[item.branchSize];
                    for (int branchIndex = 0; branchIndex < item.branchSize; branchIndex++)
                      {
                        item.branchTypeCode[branchIndex] =  MicroMap.pathDescGetBranchTypeCode(pathDesc, itemIndex, branchIndex);
                        item.branchRelativeDirection[branchIndex] = MicroMap.pathDescGetBranchRelAngle(pathDesc, itemIndex, branchIndex);
                        item.branchAbsoluteDirection[branchIndex] = MicroMap.pathDescGetBranchAbsAngle(pathDesc, itemIndex, branchIndex);
                        item.branchForbidden[branchIndex] = MicroMap.pathDescGetBranchForbidden(pathDesc, itemIndex, branchIndex);
                      }

                    // lastItem is updated only after the item is added, so the next pass can fill
                    // in this item's relative distance and time.
                    result.addItem(item);
                    lastItem = item;
                  }
          }
        return result;
      }

  }
