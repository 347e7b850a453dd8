/*
 * A route shape that builds two WayDescriptions from its CrossingDescription on demand: a guidance
 * one using the current config, and a text one built at verbosity 2 with no minimum distance to
 * the next maneuver. A config passed to setWayDescriptionConfig takes precedence over the shared
 * static default. Each description is cached the first time it is requested. Changing the config
 * or crossingDescription afterwards does not rebuild a cached description.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.feature.Feature;

/** RouteFeature class for a route feature (shape).*/
public class RouteFeature extends Feature
{
private static WayDescriptionConfig defaultWayDescriptionConfig=null;
/**
 * Built once per class load with the default shortcuts and rules. Every instance without its own
 * config shares this object, so changes to it affect all of them.
 */
static
 {
  WayDescriptionConfig cfg=new WayDescriptionConfig();
  cfg.setDefaultShortcuts();
  cfg.setDefaultRules();
  defaultWayDescriptionConfig=cfg;
 }

public String sourceText=null;
public String targetText=null;

public CrossingDescription crossingDescription=null;

  private WayDescription textWayDescription =null;
  private WayDescription guidanceWayDescription =null;
  private WayDescriptionConfig wayDescriptionConfig=null;
 public void setWayDescriptionConfig(WayDescriptionConfig cfg)
  {
   wayDescriptionConfig =cfg;
  }
 /** Returns the internal CrossingDescription. This method can return null. */
 public CrossingDescription getCrossingDescription(){return crossingDescription;}
 public WayDescriptionConfig getWayDescriptionConfig(){return wayDescriptionConfig !=null?wayDescriptionConfig :defaultWayDescriptionConfig;}

 /** Returns the internal GuidanceWayDescription. This method can return null. */
 public WayDescription getGuidanceWayDescription()
  {
   // While crossingDescription is null this returns null and caches nothing, so a description can
   // still be built once crossingDescription is set later.
   return crossingDescription==null?null:(guidanceWayDescription==null?(guidanceWayDescription=new WayDescription(getWayDescriptionConfig(),crossingDescription)):guidanceWayDescription);
  }
 /** Returns the internal TextWayDescription. This method can return null. */
 public WayDescription getTextWayDescription()
  {
   if(crossingDescription==null)
    return null;
   else if(textWayDescription ==null)
    {
     WayDescriptionConfig cfg=getWayDescriptionConfig();
     double minNextManeuverDist=cfg.getMinDistanceNextManeuver();
     // This temporarily changes the config, which may be the shared default, for the text build
     // only. Both values are restored right afterwards so that guidance descriptions built later
     // still see the original settings.
     cfg.setMinDistanceNextManeuver(-1);
     int lastVerbosity=cfg.getVerbosity();
     cfg.setVerbosity(2);
     textWayDescription =new WayDescription(cfg,crossingDescription);
     cfg.setMinDistanceNextManeuver(minNextManeuverDist);
     cfg.setVerbosity(lastVerbosity);
    }
   return textWayDescription;
  }
  @Override
public String toString()
  {
   String result="";
   result+="Shape:\n";
   // Calling the description getters here also builds and caches the descriptions as a side
   // effect.
   result+=super.toString();
   CrossingDescription cd=getCrossingDescription();
   if(cd!=null)
    {
     result+="Crossing Description:\n";
     result+=crossingDescription.toString();
    }
   WayDescription gwd=getGuidanceWayDescription();
   if(gwd!=null)
    {
     result+="Guidance Way Description:\n";
     result+=gwd.toString();
    }
   WayDescription twd=getTextWayDescription();
   if(twd!=null)
    {
     result+=" Way Description:\n";
     result+=twd.toString();
    }
   return result;
  }  
}
