/*
 * Holds a mutable x and y offset pair, both zero by default, with a copying constructor and a text
 * form.
 */
package com.galrodor.map.geomap.geo;

/**
 * Offset in x- und y-Richtung.
 */

public class OffsetDouble
{
   public double dx= 0;
   public double dy= 0;

   public OffsetDouble() {}

   public OffsetDouble(double dx, double dy)
   {
      this.dx= dx;
      this.dy= dy;
   }

   /**
    * Copies both values, so later changes to either object leave the other unchanged; a null
    * argument throws NullPointerException.
    */
   public OffsetDouble(OffsetDouble off)
   {
      this.dx= off.dx;
      this.dy= off.dy;
   }

	public String toString()
   {
      return "dx:"+dx+" dy:"+dy;
   }

}
