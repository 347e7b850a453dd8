package com.galrodor.map.geomap.feature.navigation;

/** Class representing a (calculated) location for example by a gps receiver.*/
public class Location
{
/**
 * Type values are compared by exact equality, so other values are neither fine nor rough.
 */
public static final int TYPE_FINE=0;
public static final int TYPE_ROUGH=1;
/**
 * The type of the location.
 * Currently, the following types are supported:
 * <ul>
 *  <li> type==<code>Location.TYPE_FINE</code>: A normal high accuracy location. </li>
 *  <li> type==<code>Location.TYPE_ROUGH</code>: A location with low accuracy. </li>
 * </ul>
 */
public int type=TYPE_FINE;
/** The x coordinate of the location.*/
public double posX;
/** The y coordinate of the location.*/
public double posY;
/** The heading (horizontal direction x axis).*/
public double dirX;
/** The heading (horizontal direction y axis).*/
public double dirY;
/** The speed.*/
public double speed;
/** The altitude.*/
public double altitude;
/** The time stamp.*/
public long timeStamp;
/** The accuracy.*/
public double accuracy;

/** Creates an empty location.*/
public Location(){}
/**
 * Copy constructor; loc must not be null, and copyFrom is dispatched dynamically, so a subclass
 * override runs here too.
 */
public Location(Location loc){copyFrom(loc);}
/**
 * Copies all nine fields; a field added to this class must be added here, and subclasses chain to
 * this method.
 */
public void copyFrom(Location loc)
 {
  type=loc.type;
  posX=loc.posX;
  posY=loc.posY;
  dirX=loc.dirX;
  dirY=loc.dirY;
  speed=loc.speed;
  altitude=loc.altitude;
  timeStamp=loc.timeStamp;
  accuracy=loc.accuracy;
 }

/**
 * Appends to buf without clearing it, so subclasses can add their own fields after these.
 */
public void toStringBuffer(StringBuffer buf)
 {
  buf.append("pos:(");
  buf.append(posX);
  buf.append(",");
  buf.append(posY);
  buf.append(") dir:(");
  buf.append(dirX);
  buf.append(",");
  buf.append(dirY);
  buf.append(")");
  buf.append(" alt:");
  buf.append(altitude);
  buf.append(" time:");
  buf.append(timeStamp);
  buf.append(" speed:");
  buf.append(speed);
  buf.append(" acc:");
  buf.append(accuracy);
 }

@Override
public String toString()
 {
  StringBuffer buf=new StringBuffer();
  toStringBuffer(buf);
  return buf.toString();
 }

}
