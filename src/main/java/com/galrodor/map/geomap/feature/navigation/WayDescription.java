/*
 * Turns a route's crossing description into an ordered list of maneuver items, plus a keyed set of
 * standalone message items. The constructor runs generate once. generate walks the crossings in
 * order and picks a rule, text and icon from the config for each. It classifies each crossing as
 * start, end, roundabout entry, pass or exit, or a plain turn, and it may fold a run of close,
 * gently turning crossings into one merged turn. generate also writes back into the shared
 * crossing description: it sets ruleId on the crossings it visits and overwrites the first
 * crossing of each merged run. A final pass fills in the distances between consecutive maneuvers.
 */
package com.galrodor.map.geomap.feature.navigation;

import java.util.Hashtable;
import java.util.Vector;

/** Generate and keep way/route description as special texts */
public class WayDescription {
  /**
   * Message items keyed by the MESSAGE_ constants; a key is absent when the config has no text for
   * it.
   */
  private Hashtable specialMessages = new Hashtable();
  /**
   * Maneuver items in route order; only items with non-null, valid text are kept, so indices here
   * do not match crossing indices.
   */
  private Vector items = new Vector();
  private CrossingDescription crossingDescription;

  public WayDescription( WayDescriptionConfig config, CrossingDescription crossingDescription ) {
    this.crossingDescription = crossingDescription;
    generate( config );
    addSpecialItem( config, MESSAGE_NO_GPS );
    addSpecialItem( config, MESSAGE_REROUTING );
    addSpecialItem( config, MESSAGE_FOLLOW );
  }

  private void addSpecialItem( WayDescriptionConfig config, String key ) {
    WayDescriptionText text = config.getText( key );
    if( text != null ) {
      // Message items carry no crossing, which keeps them out of items and out of index lookups by
      // point.
      WayDescriptionItem item = new WayDescriptionItem( null );
      item.type = WayDescriptionItem.TYPE_MESSAGE;
      item.text = text;
      specialMessages.put( key, item );
    }
  }

  public int getNumOfItems() {
    return items.size();
  }

  public WayDescriptionItem getItem( String key ) {
    return (WayDescriptionItem)specialMessages.get( key );
  }

  public WayDescriptionItem getItem( int index ) {
    return (WayDescriptionItem)items.elementAt( index );
  }

  private void addItem( WayDescriptionItem item ) {
    // Items without text or with invalid text are dropped without notice, so a crossing can
    // produce no maneuver.
    if( item.text != null && item.text.isValid() ) items.addElement( item );
  }

  /**
   * Returns the index of the first maneuver whose crossing point index is greater than pos, or -1
   * when pos is at or past the last one; e.g. with point indices 0, 12, 40 and pos 12 the result
   * is 2.
   */
  public int getItemIndexByPointIndex( int pos ) {
    int index = -1;
    for( int i = 0; i < items.size(); i ++ ) {
      CrossingDescriptionItem cdItem = ((WayDescriptionItem)items.elementAt( i )).crossing;
      if( pos < cdItem.pointIndex ) { index = i; break; }
    }
    return index;
  }

  private String getRoadName(CrossingDescriptionItem item) {
    // An empty name is reported as null so callers need only a null check; getRoadNumber does the
    // same for numbers.
    return (item.streetName != null && item.streetName.length() > 0)? item.streetName : null;
  }
  
  private String getRoadNumber(CrossingDescriptionItem item) {
    return (item.streetNumber != null && item.streetNumber.length() > 0)? item.streetNumber : null;
  }

  /**
   * Degree thresholds on relativeDirection, where negative values map to right turns and positive
   * values to left turns.
   */
  private static final double ANGLE_BACK    = 170.0;
  private static final double ANGLE_SHARP   = 120.0;
  private static final double ANGLE_NORMAL  = 60.0;
  private static final double ANGLE_SLIGHT  = 8.0;
  private static final double ANGLE_STRAIGHT = 0.0;
  private int getTurnType( CrossingDescriptionItem item ) {
    double ad = item.relativeDirection;
    int type;
    // Ranges are half-open. For example, -170 gives TURN_RIGHT_SHARPLY and +170 gives TURN_BACK.
    // Slight and normal turns are sharpened or softened depending on branches on the same side.
    // For example, 45 gives TURN_LEFT_KEEP when no branch lies in [60, 180], otherwise
    // TURN_LEFT_SLIGHTLY.
    if( ad < -ANGLE_BACK ) type = WayDescriptionItem.TURN_BACK;
    else if( ad < -ANGLE_SHARP ) type = WayDescriptionItem.TURN_RIGHT_SHARPLY;
    else if( ad < -ANGLE_NORMAL ) type = WayDescriptionItem.TURN_RIGHT;
    else if( ad < -ANGLE_SLIGHT ) type = (item.getNumOfBranches( -180.0, -ANGLE_NORMAL ) == 0)? WayDescriptionItem.TURN_RIGHT_KEEP : WayDescriptionItem.TURN_RIGHT_SLIGHTLY;
    else if( ad < ANGLE_STRAIGHT ) type = (item.getNumOfBranches( -ANGLE_NORMAL, 0.0 ) > 0)? WayDescriptionItem.TURN_RIGHT_KEEP : WayDescriptionItem.TURN_STRAIGHT;
    else if( ad < ANGLE_SLIGHT ) type = (item.getNumOfBranches( 0.0, ANGLE_NORMAL ) > 0)? WayDescriptionItem.TURN_LEFT_KEEP : WayDescriptionItem.TURN_STRAIGHT;
    else if( ad < ANGLE_NORMAL ) type = (item.getNumOfBranches( ANGLE_NORMAL, 180.0 ) == 0)? WayDescriptionItem.TURN_LEFT_KEEP : WayDescriptionItem.TURN_LEFT_SLIGHTLY;
    else if( ad < ANGLE_SHARP ) type = WayDescriptionItem.TURN_LEFT;
    else if( ad < ANGLE_BACK ) type = WayDescriptionItem.TURN_LEFT_SHARPLY;
    else type = WayDescriptionItem.TURN_BACK;
    return type;
  }
  private static final double MERGE_DISTANCE = 25.0;
  private static final double MERGE_DIRECTION = 120.0;
  private void generate( WayDescriptionConfig config ) {
    int crossingCount = crossingDescription.getNumOfItems();
    for( int i = 0; i < crossingCount; i ++ ) {
      // get current crossing item
      CrossingDescriptionItem item = crossingDescription.getItem( i );
      CrossingDescriptionItem prevItem = null;
      if( i > 0 ) prevItem = crossingDescription.getItem( i-1 );

      // get corresponding text for the current type of crossing
      String pattern = item.getPattern( config );
      item.ruleId = config.getRuleNumber( pattern );
      WayDescriptionText text = config.getText( item.ruleId );
      String icon = config.getIconId( item.ruleId );
      
      // The first crossing is handled before any branch reads prevItem, so prevItem is non-null
      // below. With a single crossing only a start item is produced.
      if( i == 0 ) {
        WayDescriptionItem wdItem = new WayDescriptionItem( item );
        wdItem.type = WayDescriptionItem.TYPE_START; // start
        wdItem.text = text;
        wdItem.iconId = icon;
        addItem( wdItem );
      } else if( i == crossingCount-1 ) {
        WayDescriptionItem wdItem = new WayDescriptionItem( item );
        wdItem.type = WayDescriptionItem.TYPE_END; // target
        wdItem.text = text;
        wdItem.iconId = icon;
        addItem( wdItem );
      } else if( prevItem.roundaboutNumber < 0 && item.roundaboutNumber > 0 ) {
        WayDescriptionItem wdItem = new WayDescriptionItem( item );
        wdItem.type = WayDescriptionItem.TYPE_ROUNDABOUT_ENTRY; // roundabout entry
        wdItem.fromRoadName = getRoadName(prevItem);
        wdItem.fromRoadNumber = getRoadNumber(prevItem);
        wdItem.text = text;
        wdItem.iconId = icon;
        addItem( wdItem );
      } else if( item.roundaboutNumber > 0 ) {
        WayDescriptionItem wdItem = new WayDescriptionItem( item );
        wdItem.type = WayDescriptionItem.TYPE_ROUNDABOUT_PASS; // inside roundabout
        wdItem.text = text;
        wdItem.iconId = icon;
        addItem( wdItem );
      } else if( item.roundaboutNumber == 0 ) {
        WayDescriptionItem wdItem = new WayDescriptionItem( item );
        wdItem.type = WayDescriptionItem.TYPE_ROUNDABOUT_EXIT; // roundabout exit
        wdItem.toRoadName = getRoadName(item);
        wdItem.toRoadNumber = getRoadNumber(item);
        wdItem.text = text;
        wdItem.iconId = icon;
        addItem( wdItem );
      } else {
        // Merging needs the config to allow it, a distance from the previous crossing of at most
        // 25, and a turn of at most 120 degrees either way.
        boolean mergingAllowed = config.getMergingAllowed();
        // check if crossings are close to each other
        if( item.relativeDistance > MERGE_DISTANCE ) mergingAllowed = false;
        // check if direction is not too sharp
        if( Math.abs( item.relativeDirection ) > MERGE_DIRECTION ) mergingAllowed = false;
        // do not merge near the end of the route
        if( i >= crossingCount-2 ) mergingAllowed = false;
        else {
          // check if direction together with the next crossing stays in range
          if( i < crossingCount - 1 ) {
            // Always reached here, since i < crossingCount-2; e.g. 100 plus a next turn of 90
            // gives 190, which leaves the range and blocks merging.
            CrossingDescriptionItem nextItem = crossingDescription.getItem( i + 1 );
            double dir = item.relativeDirection + nextItem.relativeDirection;
            if( dir > 180.0 || dir < -180.0 ) mergingAllowed = false;
          }
        }

        if( mergingAllowed ) {
          // calculate crossing direction that has to stay when crossing will be merged
          double absDir = 0.0;
          // The arrival branch is the one at or beyond plus or minus 180 relative; reversing its
          // absolute direction gives the arrival heading, e.g. -120 gives 60. If several match,
          // the last wins; if none, absDir stays 0.
          for( int k = 0; k < item.branchSize; k ++ ) {
            double dir = item.branchRelativeDirection[k];
            if( dir <= -180.0 || dir >= 180.0 ) {
              // this is the current branch where we came from
              absDir = item.branchAbsoluteDirection[k] + 180.0;
              while( absDir < -180.0 ) absDir += 360.0;
              while( absDir > 180.0 ) absDir -= 360.0;
            }
          }

          // find all crossings that could be merged here
          CrossingDescriptionItem item2 = null;
          double dir = 0.0, lastDir = 0.0;
          int start = i;
          double lastDirection = item.relativeDirection;
          // Starts at start+1, at most crossingCount-3, so the body runs at least once and item2
          // is never null. Each visited crossing gets ruleId MAX_VALUE, including the one where
          // the loop breaks, and that crossing still becomes item2, the end of the run.
          for( i ++; i < crossingCount-1; i ++ ) {
            item2 = crossingDescription.getItem( i );
            item2.ruleId = Integer.MAX_VALUE;
            if( item2.relativeDistance > MERGE_DISTANCE ) break;  // distance is too long

            // check if direction goes forward normally without strong oscillation
            lastDirection += item2.relativeDirection;
            if( lastDirection > 180.0 || lastDirection < -180 ) break;
            lastDir = dir;
            // A sign change in the running sum ends the run; e.g. item at 30 and next crossings at
            // -10 and -50 give sums 20 then -30, so the loop breaks on the second.
            if( lastDirection < 0.0 ) dir = -1.0; else dir = 1.0;
            if( lastDir != 0.0 && lastDir * dir < 0.0 ) break;
          }
          if( i == crossingCount-1 ) i --; // loop ended without break: item2 is at i-1
          // scan branches of merged crossings
          for( int k = start; k < i; k ++ ) {
            CrossingDescriptionItem cdi = crossingDescription.getItem( k );
            for( int j = 0; j < cdi.branchSize; j ++ ) {
              if( j == cdi.branchNumber ) continue; // this branch is taken into account above
              dir = cdi.branchRelativeDirection[j];
              if( dir <= -180.0 || dir >= 180.0 ) continue;
              if( cdi.branchForbidden[j] ) continue;
              String tc = cdi.branchTypeCode[j];

              // do not stop in a lower category road
              if( config.isLowerCategory( tc, prevItem.typeCode ) ) continue;
            }
          }

          // build super crossing
          CrossingDescriptionItem item3 = new CrossingDescriptionItem( item2 );
          // Modify common entries       
          item3.longitude = item.longitude;
          // The merged crossing keeps item2's road and branch data, but takes its position,
          // counter and absolute distance and time from the start crossing.
          item3.latitude = item.latitude;
          item3.absoluteDistance = item.absoluteDistance;
          item3.absoluteTime = item.absoluteTime;
          item3.crossingCounter = item.crossingCounter;

          // Relative values span the whole run; the direction compares item2's outgoing heading
          // with the arrival heading, e.g. absDir 90 and heading -150 give -240, normalized to
          // 120.
          item3.relativeDistance = item2.absoluteDistance - item.absoluteDistance;
          item3.relativeTime = item2.absoluteTime - item.absoluteTime;
          item3.relativeDirection = item2.absoluteDirection - absDir;
          while( item3.relativeDirection < -180.0 ) item3.relativeDirection += 360.0;
          while( item3.relativeDirection > 180.0 ) item3.relativeDirection -= 360.0;
          
          // Updating the taken branch keeps the pattern built next consistent with the combined
          // turn.
          item3.branchRelativeDirection[item3.branchNumber] = item3.relativeDirection;
          
          pattern = item3.getPattern( config );
          item3.ruleId = config.getRuleNumber( pattern );
          text = config.getText( item3.ruleId );
          icon = config.getIconId( item3.ruleId );

          // Overwrites the start crossing in the shared description with the merged data, so
          // getTurnType below and later readers see the combined turn.
          item.copyFrom( item3 ); // i>=2 is guaranty (look above)

          // Road names come from prevItem before the run and item2 at its end. The outer loop
          // resumes after item2 because i now points at it.
          WayDescriptionItem wdItem = new WayDescriptionItem( item3 );
          wdItem.type = WayDescriptionItem.TYPE_CROSSING; // turn
          wdItem.fromRoadName = getRoadName(prevItem);
          wdItem.fromRoadNumber = getRoadNumber(prevItem);
          wdItem.toRoadName = getRoadName(item2);
          wdItem.toRoadNumber = getRoadNumber(item2);
          wdItem.turnType = getTurnType( item );
          wdItem.text = text;
          wdItem.iconId = icon;
          addItem( wdItem );
        } else {
          WayDescriptionItem wdItem = new WayDescriptionItem( item );
          wdItem.type = WayDescriptionItem.TYPE_CROSSING; // turn
          wdItem.fromRoadName = getRoadName(prevItem);
          wdItem.fromRoadNumber = getRoadNumber(prevItem);
          wdItem.toRoadName = getRoadName(item);
          wdItem.toRoadNumber = getRoadNumber(item);
          wdItem.turnType = getTurnType( item );
          wdItem.text = text;
          wdItem.iconId = icon;
          addItem( wdItem );
        }
      }
    }
    
    // calculate distances to next manuever
    int size = items.size();
    double minNextDistance = config.getMinDistanceNextManeuver();
    // A negative minimum skips the pass and leaves distanceNextManeuver as initialized.
    if( minNextDistance < 0 ) return;   // no need to fill distances

    // Each item gets the gap to the following item only when that gap exceeds the minimum; e.g.
    // with minimum 50, crossings at 100 and 130 leave it unset, while 100 and 300 set it to 200.
    // The last item is never set.
    for( int i = 1; i < size; i ++ ) {
      WayDescriptionItem item = (WayDescriptionItem)items.elementAt( i-1 );
      WayDescriptionItem itemNext = (WayDescriptionItem)items.elementAt( i );
      double dst = itemNext.crossing.absoluteDistance - item.crossing.absoluteDistance;
      if( dst > minNextDistance ) item.distanceNextManeuver = dst;
    }
  }

  public String toString() {
    // Dumps the crossing description, then every maneuver with its index; special messages are not
    // included.
    String str = "CROSSING DESCRIPTION:\n" + crossingDescription.toString() + "\nWAY DESCRIPTION\n";
    for( int i = 0, size = items.size(); i < size; i ++ ) {
      str += i;
      str += ": ";
      str += getItem( i ).toString();
      str += "\n";
    }
    return str;
  }

  /**
   * Keys used both to look up texts in the config and to fetch message items with getItem(String).
   */
  public static final String MESSAGE_FOLLOW = "#FOLLOW";
  public static final String MESSAGE_REROUTING = "#REROUTING";
  public static final String MESSAGE_NO_GPS = "#NO-GPS";

}
