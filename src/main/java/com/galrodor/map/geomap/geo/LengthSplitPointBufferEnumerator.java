package com.galrodor.map.geomap.geo;

/**
 * Teilt die PointBuffer entlang der Liniengeometrie jeweils bei
 * konstanter Distanz auf. Spezialfall dabei ist der letzte
 * Teilabschnitt, dieser ist i.A. kürzer als die Distanz.
 *
 * Im übergebenen DoublePointBuffer stehen dannach die Daten das jeweiligen
 * Segmentes.
 */

public class LengthSplitPointBufferEnumerator implements PointBufferEnumeration
{
   /**
    * x, y and pNum are the buffer's arrays and size at construction. cur_x/cur_y is where the next
    * piece starts; next_index is the next vertex to reach.
    */
   double split_length;
   int    next_index;
   double cur_x, cur_y;
   double[] x, y;
   int pNum;
   
   /**
    * Konstruiert die Empfangsinstanz dieses Splitters auf den übergebenen
    * DoublePointBuffer mit der übergebenen Segmentlänge
    * @param argSplitLength maximale Segmentlänge
    */
   public LengthSplitPointBufferEnumerator(DoublePointBuffer buffer, double argSplitLength)
   {
      pNum = buffer.size;
      x = buffer.x;
      y = buffer.y;
      split_length= argSplitLength;
      // With 0 or 1 points cur stays unset, but next_index 1 >= pNum makes nextPointBuffer return
      // false at once.
      if (pNum>1)
      {
         cur_x= x[0];
         cur_y= y[0];
      }
      next_index= 1;
   }

   /**
    * Liefert true wenn noch ein weiteres Segment gesplittet werden konnte.
    * In diesem Falle wird eine valide Polylinie im PointBuffer zurückgegeben.
    */
   public boolean nextPointBuffer(DoublePointBuffer pointBuffer)
   {
      double next_x, next_y;
      double dx, dy;
      double dist, dist_sum;
      double fac;

      pointBuffer.setSize(0);

      if ( next_index >= pNum) return false;

      // Ersten Punkt unabhängig hinzufügen
      dist_sum= 0.0;
      // Each piece begins at the previous cut, so consecutive pieces share an endpoint.
      pointBuffer.addPoint(cur_x,cur_y);

      while ( next_index<pNum)
      {
         next_x = x[next_index];
         next_y = y[next_index];

         dx= next_x-cur_x;
         dy= next_y-cur_y;
         dist = Math.sqrt(dx*dx+dy*dy);

         // The cut becomes cur while next_index stays (unless the cut is that vertex), so the next call continues the same
         // segment. Split length 10 on (0,0)-(25,0) gives pieces ending at 10, 20 and 25.
         if ( (dist_sum+dist) >= split_length)
         {  // Segment überschreitet split_length
            fac= (split_length-dist_sum)/dist;
            cur_x= (1.0-fac)*cur_x+fac*next_x;
            cur_y= (1.0-fac)*cur_y+fac*next_y;
            pointBuffer.addPoint(cur_x,cur_y);
            if ( (dist_sum+dist) == split_length) next_index++;

            return true;
         }

         // Aktueller Punkt noch im Segment
         dist_sum+= dist;
         pointBuffer.addPoint(next_x, next_y);

         cur_x= next_x;
         cur_y= next_y;
         next_index++;
      }

      return true;  // Restliches Segment
   }

}
