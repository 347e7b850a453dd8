package com.galrodor.map.geomap.feature.navigation;

public class NavigationConfig
{
/** 'feet'*/
public static final int VEHICLE_FEET=1;
/** 'bicycle'*/
public static final int VEHICLE_BICYCLE=2;
/** 'car'*/
public static final int VEHICLE_CAR=4;
/** 'truck'*/
public static final int VEHICLE_TRUCK=8;
/** 'public transportation'*/
public static final int VEHICLE_PUBLIC_TRANSPORTATION=16;
/** The vehicle type of the navigation (for example VEHICLE_BICYCLE).*/
public int vehicleType=0;

public String getVehicleTypeString(){return getVehicleTypeString(vehicleType);}
/**
 * Matches exact values only, so a combination of the bit-valued vehicle constants, such as 6,
 * yields "other".
 */
private static String getVehicleTypeString(int vehicleType)
  {return
    (vehicleType==VEHICLE_FEET?"feet":
     (vehicleType==VEHICLE_BICYCLE?"bicycle":
      (vehicleType==VEHICLE_CAR?"car":
       (vehicleType==VEHICLE_TRUCK?"truck":
        (vehicleType==VEHICLE_PUBLIC_TRANSPORTATION?"public transportation":
         "other")))));
  }

public static final int OPT_SHORTEST=1;
public static final int OPT_FASTEST=2;
public static final int OPT_EASIEST=3;
/** The optimization of the navigation (for example OPT_SHORTEST).*/
public int optType=0;

public String getOptimizationString(){return getOptimizationString(optType);}
private static String getOptimizationString(int optType)
  {return
    (optType==OPT_SHORTEST?"shortest":
     (optType==OPT_FASTEST?"fastest":
      (optType==OPT_EASIEST?"easiest":
       "other")));
  }

/** The measurement system for the guidance (for example distance). 
 * <br/>Values:<ul>
 * <li>MEASUREMENT_METRIC metres, km</li>
 * <li>MEASUREMENT_IMPERIAL_YARD yards, miles</li>
 * <li>MEASUREMENT_IMPERIAL_FOOT feet, miles</li>
 * </ul>
 */
public int measurement=0;
public static final int MEASUREMENT_METRIC=0;
public static final int MEASUREMENT_IMPERIAL_YARD=1;
public static final int MEASUREMENT_IMPERIAL_FOOT=2;

/** All guidance verbosity.*/
public static final int VERBOSITY_ALL=Integer.MAX_VALUE;
/** High guidance verbosity (verbose)*/
public static final int VERBOSITY_HIGH=3;
/** Medium guidance verbosity (normal)*/
public static final int VERBOSITY_MEDIUM=2;
/** Low guidance verbosity (short)*/
public static final int VERBOSITY_LOW=1;
/** No guidance*/
public static final int VERBOSITY_NO=0;
public int guidanceVerbosity=VERBOSITY_HIGH;

public String guidanceLanguage="en";
public String guidanceRegion=null;

/**
 * The field initializers leave vehicleType and optType at 0 ("other"); the constructor switches
 * them to feet and fastest.
 */
public NavigationConfig()
 {
  vehicleType=VEHICLE_FEET;
  optType=OPT_FASTEST;
 }
public NavigationConfig(NavigationConfig cfg)
 {
  copyFrom(cfg);
 }
/**
 * measurement is copied here but appears neither in toString nor in the serialized string.
 */
public void copyFrom(NavigationConfig cfg)
 {
  vehicleType=cfg.vehicleType;
  optType=cfg.optType;
  guidanceVerbosity=cfg.guidanceVerbosity;
  guidanceLanguage=cfg.guidanceLanguage;
  guidanceRegion=cfg.guidanceRegion;
  measurement=cfg.measurement;
 }

@Override
public String toString()
 {
  StringBuffer buf=new StringBuffer();
  buf.append("mode=");
  buf.append(getVehicleTypeString());
  buf.append(" optimization=");
  buf.append(getOptimizationString());
  buf.append(" guidanceVerbosity=");
  buf.append(guidanceVerbosity);
  buf.append(" guidanceLanguage=");
  buf.append(guidanceLanguage);
  buf.append(" guidanceRegion=");
  buf.append(guidanceRegion);
  return buf.toString();
 }

/**
 * Format is vehicle;opt;verbosity;language;region, for example "1;2;3;en;<null>". A null string is
 * written as "<null>". measurement is not included.
 */
public String getSerializedString()
 {
  String result="";
  try
   {
    StringBuffer buf=new StringBuffer();
    buf.append(String.valueOf(vehicleType));
    buf.append(';');
    buf.append(String.valueOf(optType));
    buf.append(';');
    buf.append(String.valueOf(guidanceVerbosity));
    buf.append(';');
    buf.append(guidanceLanguage==null?"<null>":guidanceLanguage);
    buf.append(';');
    buf.append(guidanceRegion==null?"<null>":guidanceRegion);
    result=buf.toString();
   }
  catch(Exception e){}
  return result;
 }  

/**
 * Reverses getSerializedString. Fewer than four ';' makes indexOf return -1 and substring throw. A
 * non-numeric first three fields throw NumberFormatException. "<null>" is read back as null.
 */
public void setSerializedString(String src)
 {
  int i0=0;
  int i1;
  i1=src.indexOf(';',i0);
  vehicleType=Integer.parseInt(src.substring(i0,i1));
  i0=i1+1;
  i1=src.indexOf(';',i0);
  optType=Integer.parseInt(src.substring(i0,i1));
  i0=i1+1;
  i1=src.indexOf(';',i0);
  guidanceVerbosity=Integer.parseInt(src.substring(i0,i1));
  i0=i1+1;
  i1=src.indexOf(';',i0);
  guidanceLanguage=src.substring(i0,i1);
  if("<null>".equals(guidanceLanguage)) guidanceLanguage=null;
  i0=i1+1;
  // Region takes the rest of the string, so it may itself contain ';', but a ';' inside the
  // language shifts every later field.
  guidanceRegion=src.substring(i0);
  if("<null>".equals(guidanceRegion)) guidanceRegion=null;
 }  
}
