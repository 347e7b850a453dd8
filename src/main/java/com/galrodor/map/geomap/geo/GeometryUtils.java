package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.geo.shape.Shape;

/**
* Geometrische Funktionen und Konstanten
*/

public class GeometryUtils
{
   /**
    * Full turn in radians; getRadAngle and normalizeRad map angles into a range starting at 0 and
    * below DOUBLE_PI.
    */
   static final double DOUBLE_PI  = 2.0*Math.PI;
/**
 *
 * Durchschnittlicher Erdradius.
 *
 */
   public final static double EARTH_RADIUS    = 6371009;

   public final static double METER_PER_RAD= EARTH_RADIUS;
/**
 * Umrechnung Grad nach Meter
 */
   public final static double METER_PER_DEG= 111195.08372419141;
/**
 * Umrechnung Screen-Pixel nach Meter.
 *
 * Diese Konstante liefert die Entfernung, die auf einen Pixel entfällt.<BR>
 * <B>ACHTUNG:</B> Diese Konstante ist fest. Möchte man mit anderen Bildschirmen
 *  arbeiten muß man mit angepaßten Werten selbst rechnen.
 *
 */
   public final static double METER_PER_SCREEN_PIXEL= 0.0003257;
   
   /**
    * 513 entries: entry i holds acos((i-256)/256), so the arguments run from -1 to 1 in steps of
    * 1/256.
    */
   public final static double[] ACOS_TABLE = new double[1+2*256];
   
   static {
      for ( int i=0; i<ACOS_TABLE.length; i++) 
         ACOS_TABLE[i] = MathUtils.acos((i-256)/256.0);
   }
   
   /**
    * Truncates toward zero instead of rounding, so the result is exact only on multiples of 1/256.
    * For example, x = 0.5 reads entry 384, while x = -0.003 reads entry 256, which is acos(0). At
    * or beyond ±(1 + 1/256) the index leaves the table and an ArrayIndexOutOfBoundsException is
    * thrown.
    */
   public static double fastAcos ( double x) {
      int i = (int)(256*x);
      return ACOS_TABLE[i+256];
   }

   public static double degToRad(double angdeg)
   {
      return angdeg / 180.0  * Math.PI;
   }

   public static double radToDeg(double angrad)
   {
      return angrad * 180.0  / Math.PI;
   }

   /**
    * Angle of the vector (x, y) from the positive x-axis, in [0, 2π). acos only covers [0, π], so
    * for y < 0 the angle is mirrored: (0, -1) gives 2π - π/2 = 3π/2. The zero vector would make
    * x/len 0/0, so it returns 0.
    */
   public static double getRadAngle(double x, double y)
   {
      double len;

      len= Math.sqrt(x*x+y*y);

      if ( len== 0.0) return 0.0;

      if ( y >= 0.0)
      {
         return MathUtils.acos(x/len);
      }
      else
      {
         return DOUBLE_PI - MathUtils.acos(x/len);
      }
   }

   /**
    * Same as getRadAngle, in degrees in [0, 360): (1, -1) gives 360 - 45 = 315.
    */
   public static double getDegAngle(double x, double y)
   {
      double len;

      len= Math.sqrt(x*x+y*y);

      if ( len== 0.0) return 0.0;

      if ( y >= 0.0)
      {
         return MathUtils.acos(x/len)*(180.0/Math.PI);
      }
      else
      {
         return 360.0 - MathUtils.acos(x/len)*(180.0/Math.PI);
      }
   }

   /**
    * Writes the unit normal of p1→p2, i.e. (dx, dy) turned to (-dy, dx), a quarter turn
    * counterclockwise with y up. p1 (0,0) and p2 (2,0) give (0, 1). Equal points make len 0 and
    * both components NaN.
    */
   public final static void getNormale(double p1x, double p1y, double p2x, double p2y, DoublePoint result)
   {
      double len;

      result.x= -(p2y-p1y);
      result.y=  (p2x-p1x);

      len= Math.sqrt(result.x*result.x+result.y*result.y);
      result.x/= len;
      result.y/= len;
   }

    /**
     * Hilfsfunktion zur Distanzberechnung.
     *
     * Liefert die Distanz von Winkel a1 nach a2 ( a1+dist ~ a2 )
     *
     * @param a1 Winkel 1
     * @param a2 Winkel 2
     * @return Winkeldifferenz
     */

   public final static double degDistance (double a1, double a2)
   {
      // Removes whole turns by truncating toward zero, so the result keeps the sign of a2 - a1 and
      // lies in (-360, 360). a1 = 350, a2 = 10 gives -340; a1 = 10, a2 = 730 gives 0.
      double dist;

      dist= (a2-a1);
      dist-= (int)(dist/360.0)*360;
      return dist;
   }

   /**
    * Longitudes x and latitudes y in radians; returns the central angle in radians. The haversine
    * form stays accurate for short distances, where a law-of-cosines acos loses precision.
    */
   public final static double sphereDistanceRad(double x1,double y1,double x2,double y2)
   {
      double res, atan_arg1, atan_arg2;
      double dx, dy;

      // Haversine-Formel
      dy= y2-y1;
      dx= x2-x1;

      atan_arg1= Math.sin(dy/2)*Math.sin(dy/2) +
                  Math.cos(y1)*Math.cos(y2) * Math.sin(dx/2)*Math.sin(dx/2);
      atan_arg2= Math.sqrt(1-atan_arg1);

      res= 2 * MathUtils.atan2( Math.sqrt( atan_arg1), atan_arg2);

      return res;
   }

   public final static double sphereDistanceDeg(double x1,double y1,double x2,double y2)
   {
      return sphereDistanceRad(degToRad(x1), degToRad(y1), degToRad(x2), degToRad(y2));
   }

   /**
    * Degrees in, meters out, on a sphere of EARTH_RADIUS. One degree along a meridian gives about
    * 111195 m, the value of METER_PER_DEG.
    */
   public final static double metricDistance(double x1,double y1,double x2,double y2)
   {
      return sphereDistanceRad(degToRad(x1), degToRad(y1), degToRad(x2), degToRad(y2)) * GeometryUtils.EARTH_RADIUS;
   }

	/**
	 * Great-circle destination from (x, y) in radians. bearing is clockwise from north. dist is an
	 * angular distance in radians, i.e. meters divided by EARTH_RADIUS. dest.x is not wrapped and
	 * may leave [-π, π].
	 */
	public final static void sphereDestinationPointRad(double x, double y, double bearing, double dist,
                                                      DoublePoint dest)
   {
      // dest.y must be set first, because the longitude formula on the next line reads it.
      dest.y = MathUtils.asin(  Math.sin(y)*Math.cos(dist) + Math.cos(y)*Math.sin(dist)*Math.cos(bearing) );
      dest.x = x+MathUtils.atan2( Math.sin(bearing)*Math.sin(dist)*Math.cos(y), Math.cos(dist)-Math.sin(y)*Math.sin(dest.y) );
   }

	/**
	 * Only the position and bearing are converted from degrees. dist is passed on unchanged and
	 * must be radians of arc, not meters or degrees.
	 */
	public final static void sphereDestinationPointDeg(double x, double y, double bearing, double dist,
                                                      DoublePoint dest)
   {
      sphereDestinationPointRad( degToRad(x), degToRad(y),
                                 degToRad(bearing), dist, dest);

      dest.x= radToDeg(dest.x);
      dest.y= radToDeg(dest.y);
   }

   /**
    * The result lies in [-180, 180], and both ends occur: 540 becomes 180, -540 becomes -180, and
    * -190 becomes 170.
    */
   public final static double normalizeDeg180(double a)
   {
      a-= (int)(a/360.0)*360;
      if ( a < -180) a+= 360;
      if ( a >  180) a-= 360;
      return a;
   }

   /**
    * floor, unlike the truncation in normalizeDeg180, lifts negative angles by whole turns: -π/2
    * becomes 3π/2.
    */
   public final static double normalizeRad(double angle)
   {
     double f = angle/DOUBLE_PI;
     return angle - DOUBLE_PI*Math.floor(f);
   }

/**
 * Distanz zweier Punkte.
 *
 * @return Entfernung der beiden Punkte
 */
   public static final double getDistance( double p1x, double p1y, double p2x, double p2y)
   {
      double dx, dy;
      dx= (p2x-p1x);
      dy= (p2y-p1y);
      return Math.sqrt(dx*dx+dy*dy);
   }

   // Polylinenunterstützung

/**
 * Länge einer Polylinienkette berechnen.
 *
 * @param polyline Punktenachfolge
 * @param start_index Anfangsindex (0-Basiert)
 * @param end_index Endindex (0 basiert bis Index ungleich Endindex)
 * @return Länge der Polylinie
 */
   public static final double getPolylineLength( DoublePointBuffer polyline,
                                                int start_index, int end_index)
   {
      // end_index is exclusive. Empty and single-point ranges give 0.
      if ( start_index == end_index) return 0.0;

      double[] x= polyline.x;
      double[] y= polyline.y;
      int i;
      double len;
      double last_x, last_y;
      double cur_x, cur_y;
      double dx, dy;

      len= 0.0;
      last_x= x[start_index];
      last_y= y[start_index];
      for ( i=start_index+1; i<end_index; i++)
      {
         cur_x= x[i];
         cur_y= y[i];

         dx= (cur_x-last_x);
         dy= (cur_y-last_y);
         len+= Math.sqrt(dx*dx+dy*dy);

         last_x= cur_x;
         last_y= cur_y;
      }
      return len;
   }

/**
 * Länge einer Polylinienkette berechnen.
 *
 * @param polyline Polylinienpunkte
 * @return Länge der Polylinienkette
 */
   public static final double getPolylineLength( DoublePointBuffer polyline)
   {
      return getPolylineLength(polyline, 0, polyline.size);
   }

/**
 * Punkt und Gradient (normalisiert) an gegebener Distanz einer Polylinienkette berechnen.
 *
 * @param polyline Polylinienpunkte
 * @param start_index Anfangsindex der Polylinie (0-basiert)
 * @param end_index Endindex der Polylinie (0-basiert bis Index ungleich Endindex)
 * @param length Entfernung vom Linienanfang bis zum Zielpunkt
 * @param pos Punktkoordinaten
 * @param grad Richtung der Linie
 * @return Liefert den Index des Vorherigen Polylineneintrags einer Polylinienkette
 */
   public static final int getPolylinePosition(DoublePointBuffer polyline,
                                        int start_index, int end_index,
                                        double length, DoublePoint pos, DoublePoint grad)
   {
      // Walks along [start_index, end_index) until the accumulated length reaches length, then
      // interpolates there. Returns the index of the vertex that starts the hit segment. grad may
      // be null; pos is always written.
      double[] x= polyline.x;
      double[] y= polyline.y;
      int i;
      double cur_length;
      double last_x, last_y;
      double cur_x, cur_y;
      double dx, dy;
      double dist;
      double fac;

      cur_length= 0.0;
      dist = dx = dy = 0.0;
      last_x= x[start_index];
      last_y= y[start_index];
      for ( i=start_index+1; i<end_index; i++)
      {
         cur_x= x[i];
         cur_y= y[i];

         dx= (cur_x-last_x);
         dy= (cur_y-last_y);
         dist= Math.sqrt(dx*dx+dy*dy);

         // With >=, a target exactly on a vertex resolves at the end of the segment (fac = 1), so
         // the returned index is that segment's start.
         if ( cur_length+dist >= length) // Ziel Punkt ?
         {
            fac= (length-cur_length)/dist;   // Faktor des Abstandes auf diesem Segment

            // Linear interpolation last + fac*(cur - last): fac 0.25 between (0,0) and (4,0) gives
            // (1,0).
            cur_x*= fac;
            cur_x+= (1-fac)*last_x;

            pos.x= cur_x;

            cur_y*= fac;
            cur_y+= (1-fac)*last_y;

            pos.y= cur_y;

            if ( grad != null)
            {
               grad.x= dx/dist;
               grad.y= dy/dist;
            }

            return i-1;
         }

         cur_length+= dist;
         last_x= cur_x;
         last_y= cur_y;
      }

      // length is beyond the total, so the position is clamped to the last vertex and grad takes
      // the direction of the last segment. With a single point, dist stays 0 and grad is left
      // untouched.
      pos.x= last_x;
      pos.y= last_y;

      if ( grad != null && dist > 0.0)
      {
         grad.x= dx/dist;
         grad.y= dy/dist;
      }

      return end_index-1;  // Kann z.B. wg. Numerik vorkommen
   }

/**
 * Punkt und Gradient (normalisiert) an gegebener Distanz einer Polylinienkette berechnen.
 *
 * @param polyline Polylinienpunkte
 * @param length Entfernung vom Linienanfang bis zum Zielpunkt
 * @param pos Punktkoordinaten
 * @param grad Richtung der Linie
 * @return Liefert den Index des Vorherigen Polylineneintrags einer Polylinienkette
 */
   public static final int getPolylinePosition(DoublePointBuffer polyline,
                                        double length, DoublePoint pos, DoublePoint grad)
   {
      return getPolylinePosition(polyline, 0, polyline.size, length, pos, grad);
   }

/**
 * Punkt und Gradient (normalisiert) an gegebener Distanz einer Polylinienkette berechnen.
 *
 * @param polyline Polylinienpunkte
 * @param length Entfernung vom Linienanfang bis zum Zielpunkt
 * @param matchInfo MatchInfo
 */
   public static final void getPolylinePosition(DoublePointBuffer polyline,
                                                double length, PolylineMatchInfo matchInfo)
   {
      getPolylinePosition(polyline, 0, polyline.size,length, matchInfo);
   }

/**
 * Punkt und Gradient (normalisiert) an gegebener Distanz einer Polylinienkette berechnen.
 *
 * @param polyline Polylinienpunkte
 * @param start_index Anfangsindex der Polylinie (0-basiert)
 * @param end_index Endindex der Polylinie (0-basiert bis Index ungleich Endindex)
 * @param length Entfernung vom Linienanfang bis zum Zielpunkt
 * @param matchInfo MatchInfo
 */
   public static final void getPolylinePosition(DoublePointBuffer polyline, int start_index, int end_index,
                                                double length, PolylineMatchInfo matchInfo)
   {
      // Same walk as the DoublePoint variant, but all fields of matchInfo are written.
      // edgeMatchDistance is measured from the hit segment's start; fullMatchDistance echoes
      // length.
      double[] x= polyline.x;
      double[] y= polyline.y;
      int i;
      double cur_length;
      double last_x, last_y;
      double cur_x, cur_y;
      double dx, dy;
      double dist;
      double fac;

      cur_length = 0.0;
      dist = dx = dy = 0.0;  // unnötige Initialisierung, um "Variable might not have been initialized" zu umgehen
      last_x= x[start_index];
      last_y= y[start_index];
      for ( i=start_index+1; i<end_index; i++)
      {
         cur_x= x[i];
         cur_y= y[i];

         dx= (cur_x-last_x);
         dy= (cur_y-last_y);
         dist= Math.sqrt(dx*dx+dy*dy);

         if ( cur_length+dist >= length) // Ziel Punkt ?
         {
            fac= (length-cur_length)/dist;   // Faktor des Abstandes auf diesem Segment

            cur_x*= fac;
            cur_x+= (1-fac)*last_x;

            matchInfo.posX= cur_x;

            cur_y*= fac;
            cur_y+= (1-fac)*last_y;

            matchInfo.posY= cur_y;

            matchInfo.gradX= dx/dist;
            matchInfo.gradY= dy/dist;

            matchInfo.prevIndex= i-1;

            matchInfo.edgeMatchDistance= length-cur_length;
            matchInfo.fullMatchDistance = length;

            return;
         }

         cur_length+= dist;
         last_x= cur_x;
         last_y= cur_y;
      }

      // length is beyond the total: the position is the last vertex and edgeMatchDistance is the
      // whole last segment. fullMatchDistance still holds the requested length, which can exceed
      // the polyline's length.
      matchInfo.posX= last_x;
      matchInfo.posY= last_y;

      matchInfo.gradX= dx/dist;
      matchInfo.gradY= dy/dist;

      matchInfo.prevIndex= end_index-1;

      matchInfo.edgeMatchDistance= dist;
      matchInfo.fullMatchDistance= length;
   }

/**
 * Geringste Entfernung zu einer Linie berechnen.
 *
 * @param x1 Linienanfang x-Ordinate
 * @param y1 Linienanfang y-Ordinate
 * @param x2 Linienende x-Ordinate
 * @param y2 Linienende y-Ordinate
 * @param px x-Ordinate des zu untersuchenden Punkts
 * @param py y-Ordinate des zu untersuchenden Punkts
 * @return geringste Entfernung zwischen der Linie und dem Punkt
 */
   public static final double getLineDistance( double x1, double y1, double x2, double y2, double px, double py)
   {
      // Distance to the segment, not to the infinite line. projection is the parameter t of the
      // perpendicular foot, with t = 0 at (x1, y1) and t = 1 at (x2, y2).
      double p_vec_x, p_vec_y;
      double l_vec_x, l_vec_y;
      double l_len;
      double projection;
      double temp;
      double temp_dist;

      p_vec_x= px -x1;
      p_vec_y= py -y1;

      l_vec_x= x2-x1;
      l_vec_y= y2-y1;
      l_len= Math.sqrt(l_vec_x*l_vec_x+l_vec_y*l_vec_y);

      // A zero-length segment gives 0/0 = NaN. Both tests below fail for NaN, so the endpoint
      // branch returns the plain point distance.
      projection= (p_vec_x*l_vec_x + p_vec_y*l_vec_y)/(l_len*l_len);

      if ( projection >= 0.0 && projection <= 1.0)
      {  // Projektion fällt auf Linie
         // Cross product over length is the perpendicular distance. Segment (0,0)-(2,0) and point
         // (1,3) give t = 0.5 and |2*3 - 0|/2 = 3.
         return Math.abs(l_vec_x*p_vec_y - l_vec_y*p_vec_x)/l_len;
      }
      else
      {  // Abstand zu den Endpunkte
         temp= p_vec_x*p_vec_x + p_vec_y*p_vec_y;
         temp_dist= Math.sqrt(temp); // Endpunkt 1<-> Testpunkt

         p_vec_x= px -x2;
         p_vec_y= py -y2;
         temp= p_vec_x*p_vec_x + p_vec_y*p_vec_y;
         temp= Math.sqrt(temp);      // Endpunkt 2<-> Testpunkt

         return (temp_dist<temp?temp_dist:temp);
      }
   }

/**
 * Geringste Entfernung zu einer Polylinienkette.
 *
 * @param polyline Polylinienkette
 * @param px x-Ordinate des zu untersuchenden Punkts
 * @param py y-Ordinate des zu untersuchenden Punkts
 * @param matchInfo MatchInfo
 * @return geringste Entfernung zwischen der Polylinie und dem Punkt
 */
   public static final double getPolylineDistance(DoublePointBuffer polyline,
                               double px, double py, PolylineMatchInfo matchInfo)
   {
      return getPolylineDistance(polyline,0,polyline.size,px,py,matchInfo);
   }

/**
 * Geringste Entfernung zu einer Polylinienkette.
 *
 * @param polyline Polylinienkette
 * @param start_index Anfangsindex der Linienkette in den Punkten (0-basiert)
 * @param end_index Endindex der Polylinienkette in den Punkten (0 basiert bis Index ungleich Endindex )
 * @param px x-Ordinate des zu untersuchenden Punkts
 * @param py y-Ordinate des zu untersuchenden Punkts
 * @param matchInfo MatchInfo
 * @return geringste Entfernung zwischen der Polylinie und dem Punkt
 */
   public static final double getPolylineDistance(DoublePointBuffer polyline,
                               int start_index, int end_index,
                               double px, double py, PolylineMatchInfo matchInfo)
   {
      // Stays Double.MAX_VALUE only when start_index >= end_index. x[start_index] is read
      // regardless, so start_index must be a valid index.
      double distance= Double.MAX_VALUE;
      double temp_dist;

      double[] x= polyline.x;
      double[] y= polyline.y;
      double last_x, last_y;
      double cur_x, cur_y;

      double length_sum;

      double p_vec_x, p_vec_y;
      double l_vec_x, l_vec_y;
      double l_len;
      double projection;
      double temp;

      int i;

      length_sum= 0.0;
      last_x= x[start_index];
      last_y= y[start_index];
      l_vec_x = 0.0;
      l_vec_y = 0.0;  // unnötige Initialisierung, um "Variable might not have been initialized" zu umgehen
      for ( i=start_index+1; i<end_index; i++)
      {
         cur_x= x[i];
         cur_y= y[i];

         p_vec_x= px -last_x;
         p_vec_y= py -last_y;

         l_vec_x= cur_x-last_x;
         l_vec_y= cur_y-last_y;
         l_len= Math.sqrt(l_vec_x*l_vec_x+l_vec_y*l_vec_y);

         projection= (p_vec_x*l_vec_x + p_vec_y*l_vec_y)/(l_len*l_len);

         // Only t <= 0 is handled here, never t > 1: this segment's end vertex is the next
         // segment's start, and the last one is checked after the loop. A zero-length segment
         // yields NaN, matches neither branch, and its vertex is covered the same way.
         if ( projection <= 0.0)
         {  // Projektion fällt auf Eckpunkt
            // Abstand zu den Endpunkt 1 über Satz des Pythagoras
            temp= p_vec_x*p_vec_x + p_vec_y*p_vec_y;
            temp_dist= Math.sqrt(temp); // Endpunkt 1<-> Testpunkt

            // Strict < keeps the earliest match on ties.
            if ( temp_dist < distance)
            {
               distance = temp_dist;
               if ( matchInfo != null)
               {
                  matchInfo.posX= last_x;
                  matchInfo.posY= last_y;
                  // grad here is the raw segment vector, not normalized as in getPolylinePosition.
                  matchInfo.gradX= l_vec_x;
                  matchInfo.gradY= l_vec_y;
                  matchInfo.prevIndex= i-1;
                  matchInfo.edgeMatchDistance= 0.0;
                  // fullMatchDistance is the length along the polyline from start_index to the
                  // matched point.
                  matchInfo.fullMatchDistance= length_sum;
               }
            }
         }
         else if ( projection <= 1.0)
         {  // Projektion fällt auf Linie
            temp_dist= Math.abs(l_vec_x*p_vec_y - l_vec_y*p_vec_x)/l_len;

            if ( temp_dist < distance)
            {
               distance = temp_dist;
               if ( matchInfo != null)
               {
                  matchInfo.posX= last_x+projection*l_vec_x;
                  matchInfo.posY= last_y+projection*l_vec_y;
                  matchInfo.gradX= l_vec_x;
                  matchInfo.gradY= l_vec_y;
                  matchInfo.prevIndex= i-1;
                  matchInfo.edgeMatchDistance= projection*l_len;
                  matchInfo.fullMatchDistance= length_sum+matchInfo.edgeMatchDistance;
               }
            }
         }

         last_x= cur_x;
         last_y= cur_y;

         // Added after the tests, so inside the loop length_sum is the length up to the current
         // segment's start.
         length_sum+= l_len;
      }

      // Tests the final vertex. For a single-point range the loop never ran, grad stays (0, 0) and
      // prevIndex becomes start_index. Otherwise i equals end_index here, and prevIndex is the
      // last vertex.
      if ( start_index < end_index)
      {
         p_vec_x= px -last_x;
         p_vec_y= py -last_y;

         // Abstand zum Ende des Polylinienz.
         temp= p_vec_x*p_vec_x + p_vec_y*p_vec_y;
         temp= Math.sqrt(temp); // Endpunkt 1<-> Testpunkt

         if ( temp < distance)
         {
            distance= temp;
            if ( matchInfo != null)
            {
               matchInfo.posX= last_x;
               matchInfo.posY= last_y;
               matchInfo.gradX= l_vec_x;
               matchInfo.gradY= l_vec_y;
               matchInfo.prevIndex= i-1;
               matchInfo.edgeMatchDistance= 0.0;
               matchInfo.fullMatchDistance= length_sum;
            }
         }
      }

      return distance;
   }

   public final static boolean isInsideGeometryPolygon(DoubleGeometry geometry,
                                                       double p_x, double p_y)
   {
      return isInsideGeometryPolygon(geometry,0,geometry.size,p_x,p_y);
   }

/**
 * Inside Test für Polygon
 *
 * @param geometry Geometrie
 * @param polygon_start Anfang der Linienkette
 * @param polygon_end Ende der Linienkette (Exklusiv)
 * @param p_x Testkoordinate x
 * @param p_y Testkoordinate y
 * @return Liefert true wenn das Polygon den Punkt umschließt
 */
   public final static boolean isInsideGeometryPolygon(DoubleGeometry geometry,
                                                int polygon_start, int polygon_end,
                                                double p_x, double p_y)
   {
      // Even-odd ray cast: counts the edges crossed by a ray from (p_x, p_y) toward +x. Type 3
      // opens a polygon, 4 a further ring, 2 a polyline and 1 a point. Any other type value, 5
      // included, falls through and adds an edge ending at its vertex.
      double[] x= geometry.x;
      double[] y= geometry.y;
      byte[] types= geometry.types;
      int poly_co;
      int hit_count;
      double last_x, last_y;
      double cur_x, cur_y;
      double left_x;
      double dx, dy;
      int type;
      int start_index;

      // Fewer than two entries cannot form an edge.
      if ( (polygon_end-polygon_start) <= 1) return false;

      hit_count= 0;
      last_x= cur_x= last_y= cur_y= 0.0;

      for ( poly_co=polygon_start; poly_co<polygon_end; poly_co++)
      {
         type= types[poly_co];
         if ( type==DoubleGeometry.TYPE_COORD) {
            // nextPrimitive unn. loop delay
         } else if (type == DoubleGeometry.TYPE_AREA)
         {  // Anfang Polygon, beginnt mit der schließenden Kante vom letzten Punkt
            // A new polygon closes the previous one; odd parity means the point lay inside it, so
            // being inside any polygon suffices. Type 4 rings keep the count, so a hole flips the
            // parity back.
            if((hit_count&1)!=0) return true;
            hit_count= 0;
            // Seeds cur with the entry before the next primitive, the ring's last vertex. The
            // fall-through below then processes the closing edge from it to this first vertex.
            start_index= geometry.nextPrimitive(poly_co+1);
            cur_x= x[start_index-1];
            cur_y= y[start_index-1];
         }
         else if (type==DoubleGeometry.TYPE_AREA_PART)
         {  // Anfang Ring, beginnt mit der schließenden Kante vom letzten Punkt
            start_index= geometry.nextPrimitive(poly_co+1);
            cur_x= x[start_index-1];
            cur_y= y[start_index-1];
         }
         else if ( type==DoubleGeometry.TYPE_LINE)
         {  // Polylinie überspringen
            if((hit_count&1)!=0) return true;
            // -1 because the loop's ++ then lands on the returned index.
            poly_co= geometry.nextPrimitive(poly_co+1)-1;
            continue;
         }
         else if ( type==DoubleGeometry.TYPE_POINT)
         {
            if((hit_count&1)!=0) return true;
            continue;
         }

         last_x= cur_x;
         last_y= cur_y;
         cur_x= x[poly_co];
         cur_y= y[poly_co];

         // Horizontal edges never cross the ray and would divide by zero below.
         if ( cur_y==last_y)
         {}
         else if ( cur_y < last_y)
         {   // von cur nach last
            // If the point is at or right of both ends the edge is skipped; if it is left of both
            // ends (p_x < left_x) it is a hit without computing the crossing.
            if ( cur_x < last_x)
            {
               if ( p_x >= last_x) continue;
               left_x= cur_x;
            }
            else
            {
               if ( p_x >= cur_x) continue;
               left_x= last_x;
            }

            // Half-open y range [lower, upper): a vertex shared by two edges is counted once. The
            // rising branch below uses the same rule.
            if ( p_y < cur_y) continue;
            if ( p_y >= last_y) continue;

            if ( p_x < left_x)
            {
                  // Berechnung der Schnittstelle overflüssig
               hit_count++;
            }
            else
            {
               dx= p_x- cur_x;
               dy= p_y- cur_y;
               // dx becomes p_x minus the edge's x at height p_y; negative means the crossing is
               // right of the point. Edge (0,0)-(2,2) with point (0.5, 1) crosses at x = 1, dx =
               // -0.5: a hit.
               dx-= dy/(last_y-cur_y)*(last_x-cur_x);
               if ( dx<0) hit_count++;
            }
         }
         else  // if ( last_y < cur_y)
         {   // von last nach cur
            if ( last_x < cur_x)
            {
               if ( p_x >= cur_x) continue;
               left_x= last_x;
            }
            else
            {
               if ( p_x >= last_x) continue;
               left_x= cur_x;
            }

            if ( p_y < last_y) continue;
            if ( p_y >= cur_y) continue;

            if ( p_x < left_x)
            {
                  // Berechnung der Schnittstelle overflüssig
               hit_count++;
            }
            else
            {
               dx= p_x-last_x;
               dy= p_y-last_y;
               dx-= dy/(cur_y-last_y)*(cur_x-last_x);
               if ( dx<0) hit_count++;
            }
         }
      }

      // Parity of the last polygon; earlier polygons have already returned.
      return ((hit_count&1)!=0);
   }

/**
 * Distanz eines Punktes zu einem Geometry-Objekt berechnen.
 *
 * Bei aktiven Polygonen wird eine Distanz von 0 zurückgegeben wenn der Punkt
 * innerhalb der geschlossenen Fäche des Polygons liegt. Die Orientierung der Polygone
 * spielt dabei keine Rolle.
 *
 * @param geometry Geometrieobjekt
 * @param px x-Ordinate
 * @param py y-Ordinate
 * @return Entfernung zum Geometry-Objekt
 */
   public final static double getGeometryDistance(DoubleGeometry geometry, double px, double py)
   {
      return getGeometryDistance(geometry, true, true, true, px, py);
   }

/**
 * Distanz eines Punktes zu einem Geometry-Objekt berechnen.
 *
 * Bei aktiven Polygonen wird eine Distanz von 0 zurückgegeben wenn der Punkt
 * innerhalb der geschlossenen Fäche des Polygons liegt. Die Orientierung der Polygone
 * spielt dabei keine Rolle.
 *
 * @param geometry Geometrieobjekt
 * @param with_points Berechnung bei Punkten mit berücksichtigen
 * @param with_lines Berechnung bei Linien mit berücksichtigen
 * @param with_areas Berechnung bei Flächen mit berücksichtigen
 * @param px x-Ordinate
 * @param py y-Ordinate
 * @return Mindestentfernung (0 wenn innerhalb)
 */
   public final static double getGeometryDistance(DoubleGeometry geometry,
                                                  boolean with_points, boolean with_lines, boolean with_areas,
                                                  double px, double py)
   {
      // Minimum over all primitives enabled by the flags, or Double.MAX_VALUE if none matched. An
      // area containing the point returns 0 at once and skips the rest.
      int type;
      int start_index;
      int end_index;
      int size;
      double dist, temp_dist;

      start_index= 0;
      start_index= geometry.nextPrimitive(start_index);
      size= geometry.size;

      dist= Double.MAX_VALUE;

      while ( start_index<size)
      {
         end_index= start_index+1;
         end_index= geometry.nextPrimitive(end_index);

         type= geometry.types[start_index];

         if ( with_points && type == DoubleGeometry.TYPE_POINT)
         {
            temp_dist= getDistance(geometry.x[start_index],geometry.y[start_index],px,py);
            if ( temp_dist < dist) dist = temp_dist;
         }
         else if ( with_lines && type == DoubleGeometry.TYPE_LINE)
         {
            temp_dist= getPolylineDistance(geometry, start_index, end_index, px, py, null);
            if ( temp_dist < dist) dist = temp_dist;
         }
         else
         if ( with_areas && (type == DoubleGeometry.TYPE_AREA || type == DoubleGeometry.TYPE_AREA_PART) )
         {
            // The inside test of a polygon also covers its following type 4 rings, so a hole
            // flips the parity back.
            int poly_end= end_index;
            while ( type == DoubleGeometry.TYPE_AREA && poly_end<size && geometry.types[poly_end]==DoubleGeometry.TYPE_AREA_PART)
               poly_end= geometry.nextPrimitive(poly_end+1);
            if ( type == DoubleGeometry.TYPE_AREA && isInsideGeometryPolygon( geometry, start_index, poly_end, px,py))
            {
               return 0.0;
            }
            else
            {   // Gegebenenfalls Abstand zu den Liniensegmenten ermitteln
                temp_dist= getPolylineDistance(geometry, start_index, end_index, px, py, null);
                if ( temp_dist < dist) dist = temp_dist;
                // getPolylineDistance treats the ring as open, so the closing edge from the last
                // vertex back to the first is measured here.
                temp_dist= getLineDistance(geometry.x[end_index-1],geometry.y[end_index-1],geometry.x[start_index],geometry.y[start_index],px,py);
                if ( temp_dist < dist) dist = temp_dist;
            }
         }

         start_index= end_index;
      }

      return dist;
   }

/**
 * Dient der Ermittlung ob eine Gerade durch einen Kreis geht.
 *
 */
   public final static boolean intersectSphereLine(DoublePoint center, double rad,
                                                   DoublePoint p1, DoublePoint p2)
   {
      // Changes p1 and p2 as described below.
      return intersectSphereLine(center, rad, p1, p2, true) > 0;
   }

/**
 * Dient der Ermittlung ob eine Strecke durch einen Kreis geht.
 *
 */
   public final static int intersectSphereLineSegment(DoublePoint center, double rad,
                                                      DoublePoint p1, DoublePoint p2)
   {
      return intersectSphereLine(center, rad, p1, p2, false);
   }

/**
 * Dient der Ermittlung ob eine Gerade oder Strecke durch einen Kreis geht.
 *
 * Dabei wird das Ursprungssystem zum Kreis übernommen, p1 und p2 werden verändert.
 *
 * @param center Sphäre Mittelpunkt
 * @param rad Sphäre Radius
 * @param p1  Strecke 1.Punkt
 * @param p2  Strecke 2.Punkt
 * @param include_outside Geraden? (ansonsten Strecken)
 * @return Anzahl der Schnittpunkte (0, 1 oder 2)
 */
   public final static int intersectSphereLine(DoublePoint center, double rad,
                                               DoublePoint p1, DoublePoint p2, boolean include_outside)
   {
      // p1 and p2 are first shifted by -center. Results are written back in absolute coordinates,
      // but on a 0 return both stay shifted.
      double a,b,c;   // eq: a*x+b*y = c
      double p,q;
      double x1, y1;
      double x2, y2;
      double s1, s2;
      double temp;

      // Ursprung zum Mittelpunkt der Sphäre verschieben
      p1.x-= center.x;
      p1.y-= center.y;

      p2.x-= center.x;
      p2.y-= center.y;

      // Bestimmung der Geradenparameter
      a= p1.y-p2.y;
      b= p2.x-p1.x;
      c= p2.x*p1.y-p1.x*p2.y;

      // b is zero when p1.x equals p2.x; y = c - a*x cannot express such a line.
      if ( b == 0.0)
      {  // Senkrechte Gerade x = p1.x
         temp= rad*rad - p1.x*p1.x;
         if ( a == 0.0 || temp < 0) return 0;
         temp= Math.sqrt(temp);

         x1= p1.x;
         y1= temp;

         x2= p1.x;
         y2= -temp;
      }
      else
      {
         // Gerade in der Form y = c - a*x
         a/= b;
         c/= b;

         // x*x + (c - a*x)*(c - a*x) = rad*rad in p/q-Form
         p= -2*c*a/(1 + a*a);
         q= (c*c - rad*rad)/(1 + a*a);

         temp= p*p/4-q;

         // A tangent gives temp = 0 and two equal roots, which still count as 2.
         if ( temp < 0)
         {  // Keine Lösung, Gerade geht nicht durch Kreis
            return 0;
         }

         temp= Math.sqrt(temp);

         x1= -p/2+temp;
         y1= c-a*x1;

         x2= -p/2-temp;
         y2= c-a*x2;
      }

      if ( include_outside)
      {
         p1.x= center.x+x1;
         p1.y= center.y+y1;

         p2.x= center.x+x2;
         p2.y= center.y+y2;

         return 2;
      }

      // Bestimmung ob die Lösungen innerhalb des Streckenteils liegen
      if ( Math.abs(p2.y-p1.y) >= Math.abs(p2.x-p1.x))
      {
         s1= (y1-p1.y)/(p2.y-p1.y);
         s2= (y2-p1.y)/(p2.y-p1.y);
      }
      else
      {  // Flache Strecke: Parameter über x bestimmen
         s1= (x1-p1.x)/(p2.x-p1.x);
         s2= (x2-p1.x)/(p2.x-p1.x);
      }
      if ( s1 >= 0.0 && s1 <= 1.0)
      {  // Schnittpunkt 1 liegt im Segmentstrecken-Bereich
         if ( s2 >= 0.0 && s2 <= 1.0)
         {  // Schnittpunkt 2 liegt auch im Segmentstrecken-Bereich
            p1.x= center.x+x1;
            p1.y= center.y+y1;

            p2.x= center.x+x2;
            p2.y= center.y+y2;

            return 2;
         }

         p1.x= center.x+x1;
         p1.y= center.y+y1;

         return 1;
      }
      else if ( s2 >= 0.0 && s2 <= 1.0)
      {  // nur Schnittpunkt 2 liegt im Segmentstrecken-Bereich
         // In both one-hit cases the hit is returned in p1, and p2 keeps its shifted endpoint.
         p1.x= center.x+x2;
         p1.y= center.y+y2;

         return 1;
      }

      return 0;
   }

   /**
    * Schwerpunkt einer Polygonfläche berechnen.
    */
   public final static void getCentroid(DoublePointBuffer points, int start, int end, DoublePoint p)
   {
      // Shoelace formula over [start, end) as a closed ring: the index after end-1 wraps to start.
      // area collects twice the signed area, so the centroid is cx/(3*area). The sign cancels,
      // making orientation irrelevant. Square (0,0),(2,0),(2,2),(0,2): area = 8, cx = cy = 24,
      // centroid (1,1).
      double area, cx, cy, fac, div;
      double[] x, y;
      double xi, yi, xni, yni;
      int i, ni;

      x= points.x;
      y= points.y;

      area=cx=cy= 0.0;

      for ( i=start; i<end; i++)
      {
         ni= i+1;
         if ( ni==end) ni= start;

         xi=  x[i];
         yi=  y[i];
         xni= x[ni];
         yni= y[ni];

         fac= xi*yni - xni*yi;
         area+= fac;

         xi+= xni; xi*= fac;
         cx+= xi;

         xi= yi+yni; xi*= fac;
         cy+= xi;
      }

      div= 3*area;
      p.x= cx/div;
      p.y= cy/div;
   }

   /**
    * Holt einen beliebigen guten Punkt im Inneren der Geometrie.
    *
    * Es wird lediglich ein Punkt für die jeweilige Geometrie
    * berechnet, nicht etwa alle vorhandenen Multi-Punkte!
    * @param geometry Geometrieobjekt
    * @param p Punkt
    * @return True wenn ein Punkt gefunden wurde
    */
   public final static boolean getInteriorPoint(DoubleGeometry geometry, DoublePoint p)
   {
      // Only the first primitive is used: type 1 gives its point, type 2 the midpoint by length,
      // type 3 the centroid. Any other first type, 4 included, returns false and leaves p
      // unchanged.
      int size, type;

      size= geometry.size;
      if ( size == 0) return false;

      type= geometry.types[0];
      if ( type == DoubleGeometry.TYPE_POINT)
      {  // Punkt
         p.x= geometry.x[0];
         p.y= geometry.y[0];
         return true;
      }
      else if ( type == DoubleGeometry.TYPE_LINE)
      {  // Polylinie
         int end_index;
         double length;

         end_index= geometry.nextPrimitive(1);
         length= getPolylineLength(geometry, 0, end_index);
         getPolylinePosition(geometry, 0, end_index, 0.5*length, p, null);
         return true;
      }
      else if ( type == DoubleGeometry.TYPE_AREA)
      {  // Polygon: Schwerpunkt
         int end_index;

         end_index= geometry.nextPrimitive(1);
         getCentroid(geometry, 0, end_index, p);
         return true;
      }

      return false;
   }

   /**
    * Holt einen beliebigen guten Punkt im Inneren der Geometrie.
    *
    * Es wird lediglich ein Punkt für die jeweilige Geometrie
    * berechnet, nicht etwa alle vorhandenen Multi-Punkte!
    */
   public final static boolean getInteriorPoint(Shape shape, DoublePoint p)
   {
      // Other shapes are converted into a new DoubleGeometry on every call.
      if ( shape instanceof DoubleGeometry) return getInteriorPoint((DoubleGeometry)shape, p);

      DoubleGeometry g;

      g= new DoubleGeometry();
      shape.getGeometry(g);
      return getInteriorPoint(g, p);
   }

}
