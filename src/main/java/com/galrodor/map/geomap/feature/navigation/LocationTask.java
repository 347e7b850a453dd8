package com.galrodor.map.geomap.feature.navigation;

/** Class representing a (calculated) location including additional map based information for example road names.*/
public class LocationTask extends Location
{
/** The street name or null if not set*/
public String streetName=null;
/** The street number or null if not set*/
public String streetNumber=null;
/** The horizontal direction x axis of the view.*/
public double viewDirX=0;
/** The horizontal direction y axis of the view.*/
public double viewDirY=0;
/** The next corner of the current road.*/
public double nextX=0,nextY=0;
/** The estimated remain time.*/
public double remainTime=0;
/** The road distance (-1 if unknown).*/
public double roadDistance=-1;

public LocationTask(){}
@Override
public void copyFrom(Location loc)
 {
  super.copyFrom(loc);
  // A plain Location only overwrites the inherited fields; street data, view direction, next
  // corner, remain time and road distance keep their current values instead of being reset.
  if(loc instanceof LocationTask)
   {
    LocationTask locTask=(LocationTask)loc;
    this.streetName=locTask.streetName;
    this.streetNumber=locTask.streetNumber;
    this.viewDirX=locTask.viewDirX;
    this.viewDirY=locTask.viewDirY;
    this.nextX=locTask.nextX;
    this.nextY=locTask.nextY;
    this.remainTime=locTask.remainTime;
    this.roadDistance=locTask.roadDistance;
   }
 }

@Override
public void toStringBuffer(StringBuffer buf)
 {
  // Base fields come first, then the task fields.
  super.toStringBuffer(buf);
  buf.append("  viewDir:(");
  buf.append(viewDirX);
  buf.append(",");
  buf.append(viewDirY);
  buf.append(")");
  buf.append("  next:(");
  buf.append(nextX);
  buf.append(",");
  buf.append(nextY);
  buf.append(") remain time: ");
  buf.append(remainTime);
  buf.append(", road distance: ");
  buf.append(roadDistance);
  // Street name and number are only written when non-null, so either may be absent from the
  // output.
  if(streetName!=null)
   {
    buf.append(" name: ");
    buf.append(streetName);
   }
  if(streetNumber!=null)
   {
    buf.append(" nr: ");
    buf.append(streetNumber);
   }
 }

@Override
public String toString()
 {
  StringBuffer buf=new StringBuffer();
  toStringBuffer(buf);
  return buf.toString();
 }

}
