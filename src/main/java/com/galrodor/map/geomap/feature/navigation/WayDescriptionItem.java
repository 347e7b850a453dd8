/*
 * Describes one step of a route: its kind, turn, compass direction, road names and numbers,
 * distances and a text template, and renders it for display. The constructor takes the compass
 * direction from the attached crossing's absolute angle. getText expands the template's bracketed
 * alternatives and %-variables from the item's fields. It calls getDistanceString for distances,
 * which rounds metres to metric, yard or foot units. The to-string methods turn the numeric codes
 * back into words for a readable dump.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * This class defines an item within a way description.
 * 
 * Properties that describe a {@link WayDescriptionItem}
 * <li> text/message:
 * The description of the item: like "next: turn left in mainstreet"
 * <li> properties:
 * Additional properties related to the item, for example the distance to the crossing or the name 
 * of the roads the crossing connects.
 * 
 */
public class WayDescriptionItem 
{
  public static final int TYPE_INVALID = 0;
  public static final int TYPE_START = 1;
  public static final int TYPE_END = 2;
  public static final int TYPE_MESSAGE = 3;
  public static final int TYPE_ROUNDABOUT_ENTRY = 10;
  public static final int TYPE_ROUNDABOUT_EXIT = 11;
  public static final int TYPE_ROUNDABOUT_PASS = 12;
  /*
   * A "crossing" item describe a map's crossing, including crossing ways, etc
   */
  public static final int TYPE_CROSSING = 20;
  
  public static final int TURN_INVALID = 0;
  public static final int TURN_STRAIGHT = 1;
  public static final int TURN_BACK = 2;
  public static final int TURN_LEFT = 10;
  public static final int TURN_LEFT_SLIGHTLY = 11;
  public static final int TURN_LEFT_KEEP = 12;
  public static final int TURN_LEFT_SHARPLY = 13;
  public static final int TURN_RIGHT = 20;
  public static final int TURN_RIGHT_SLIGHTLY = 21;
  public static final int TURN_RIGHT_KEEP = 22;
  public static final int TURN_RIGHT_SHARPLY = 23;
  
  public static final int DIR_UNKNOWN = 30;
  public static final int DIR_NORTH = 31;
  public static final int DIR_NORTH_EAST = 32;
  public static final int DIR_EAST = 33;
  public static final int DIR_SOUTH_EAST = 34;
  public static final int DIR_SOUTH = 35;
  public static final int DIR_SOUTH_WEST = 36;
  public static final int DIR_WEST = 37;
  public static final int DIR_NORTH_WEST = 38;
  /**
   * crossing properties if {@link #type} is {@link WayDescriptionItem#TYPE_CROSSING}
   */
  public CrossingDescriptionItem crossing = null;
  /**
   * The -1 starting values of type, turnType and direction are always replaced by the constructor.
   */
  public int type = -1;
  public String fromRoadName = null;
  public String fromRoadNumber = null;
  public String toRoadName = null;
  public String toRoadNumber = null;
  /**
   * Distances are in metres, since getDistanceString divides by 1609.344 to get miles; zero or
   * below counts as absent and renders as no distance.
   */
  public double distanceToManeuver = -1;
  public double distanceNextManeuver = -1;
  public int turnType = -1;
  public int direction = -1;
  /**
   * Template read by getText; it may hold [a|b] blocks and %-variables.
   */
  public WayDescriptionText text = null;
  public String iconId = null;
  
  public WayDescriptionItem (CrossingDescriptionItem crossing)
  {
    this.crossing = crossing;
    this.type=TYPE_INVALID;
    this.turnType = TURN_INVALID;
    // Without a crossing there is no angle to bin, so the direction stays unknown.
    if (crossing==null) {
    	this.direction = DIR_UNKNOWN;
    }
    else {
    	// The crossing's absolute angle is binned into eight 45-degree sectors; for example 100
    	// gives DIR_WEST.
    	this.direction = getDirection (crossing.absoluteDirection);
    }
  }

	public String typeToString ()
	{
		return (this.type==TYPE_INVALID)? "invalid" : (this.type==TYPE_START)? "start" : (this.type==TYPE_END)? "end" : (this.type==TYPE_MESSAGE)? "message" : (this.type==TYPE_ROUNDABOUT_ENTRY)?"roundabout entry":(this.type==TYPE_ROUNDABOUT_EXIT)? "roundabout exit" : (this.type==TYPE_CROSSING)? "crossing" : "unknown"; 
	}
	
	public String getText ()
	{
		// Uses a dot as the decimal separator and metric units.
		return getText ('.', NavigationConfig.MEASUREMENT_METRIC);
	}
	
	/*
	 * Each "[a|b|...]" block is replaced by the first alternative that either has no
	 * %-variables and is not empty, or has at least one variable with a value;
	 * if none qualifies, the block is dropped.
	 */
	public String getText (char decimalSeparator, int measurementSystem)
	{
		if (this.text==null) return null;
		String _text = this.text.getText ();
		if (_text == null) return null;
		
		while (true)
		{
			// Blocks are resolved left to right, each pass taking the first '[' and the first ']'
			// after it; the loop ends when either is missing, leaving unmatched brackets as
			// literal text.
			int vBeginIx = _text.indexOf ('[');
			if (vBeginIx<0) break;
			int vEndIx = _text.indexOf (']', vBeginIx);
			if (vEndIx<0) break;
			String textPrefix = _text.substring (0, vBeginIx);
			String text = _text.substring (vBeginIx+1, vEndIx);
			String textSuffix = _text.substring (vEndIx+1);
			SDFStringTokenizer tok = new SDFStringTokenizer (text, "|", false);
			boolean keepSuffix = false;
			while (tok.hasMoreTokens())
			{
				text = tok.nextToken();
				boolean hasVar = false;
				boolean hasValidVar = false;
				int startIx = 0;
				while (startIx<text.length())
				{
					int varIx = text.indexOf ('%', startIx);
					if (varIx < 0) break;
					
					hasVar = true;
					startIx = varIx;

					// A lone '%' at the end of an alternative is left in place and ends the scan.
					if (varIx+1 >= text.length()) break;
					char cs = text.charAt (varIx+1);
					String value = null;
					
					// %F and %T give the from and to road numbers, and %M and %N the from and to
					// road names; %D gives the distance to the maneuver. "%%" is kept as is and
					// counts as a filled variable; an unknown letter yields null.
					if (cs == '%') value = "%%";
					else if (cs == 'F') value = this.fromRoadNumber;
					else if (cs == 'T') value = this.toRoadNumber;
					else if (cs=='M') value = this.fromRoadName;
					else if (cs=='N') value = this.toRoadName;
					else if (cs=='D') value = getDistanceString (decimalSeparator, measurementSystem, this.distanceToManeuver);
					else if (cs=='E')
					{
						// %E shows the next-maneuver distance only when distanceToManeuver is not
						// positive; otherwise getDistanceString(-1) returns null and the variable
						// is dropped.
						if (this.distanceToManeuver <= 0)
							value = getDistanceString (decimalSeparator, measurementSystem, this.distanceNextManeuver);
						else value = getDistanceString (decimalSeparator, measurementSystem, -1);
					}
					
					if (value != null)
					{
						// Moving startIx past the inserted value keeps a '%' inside a road name
						// from being read as a variable.
						text = text.substring (0, varIx)+value+text.substring (varIx+2);
						hasValidVar = true;
						startIx = varIx+value.length();
					}
					else
					{
						// An empty variable is cut out, and startIx stays put so scanning resumes
						// at the character that followed it.
						text = text.substring (0, varIx)+text.substring (varIx+2);
					}
				}
				
				// An alternative with variables qualifies only if at least one was filled; a plain
				// one qualifies only if non-empty.
				if (hasVar)
				{
					if (hasValidVar) {
						keepSuffix = true;
						break;
					}
				}
				else if (text.length() > 0)
				{
					keepSuffix = true;
					break;
				}
			}
			
			if (keepSuffix)
			{
				// Example: "turn left[ into %N]" with toRoadName "Main St" becomes "Turn left into
				// Main St"; with toRoadName null the block is dropped, giving "Turn left".
				_text = textPrefix+text+textSuffix;
			}
			else
			{
				_text = textPrefix+textSuffix;
			}
		}
		
		// Only the first letter is raised, and only for texts longer than one character.
		if (_text.length() > 1) _text = _text.substring (0, 1).toUpperCase()+_text.substring (1);
		
		return (_text);
	}
	
	public String turnTypeToString ()
	{
		return (this.turnType==TURN_INVALID)? "invalid" : (this.turnType==TURN_STRAIGHT)? "straight" : (this.turnType==TURN_BACK)? "back"
			: (this.turnType==TURN_LEFT)? "left"
			: (this.turnType==TURN_LEFT_KEEP)? "keep left"
			: (this.turnType==TURN_LEFT_SHARPLY)? "sharply left"
			: (this.turnType==TURN_LEFT_SLIGHTLY)? "slightly left"
			: (this.turnType==TURN_RIGHT)? "right"
			: (this.turnType==TURN_RIGHT_KEEP)? "keep right"
			: (this.turnType==TURN_RIGHT_SHARPLY)? "sharply right"
			: (this.turnType==TURN_RIGHT_SLIGHTLY)? "slightly right"
			: "unknown"; 
	}
	
	public String dirToString ()
	{
		return (this.direction==DIR_NORTH)?"north"
				: (this.direction==DIR_NORTH_EAST)? "north east"
				: (this.direction==DIR_EAST)? "east"
				: (this.direction==DIR_SOUTH_EAST)? "south east"
				: (this.direction==DIR_SOUTH)? "south"
				: (this.direction==DIR_SOUTH_WEST)? "south west"
				: (this.direction==DIR_WEST)? "west"
				: (this.direction==DIR_NORTH_WEST)? "north west"
				: "unknown";
	}
	
	/**
	 * Get the whole description of this object including all properties.
	 * 
	 * @return A <code>String</code> that is the whole description.
	 */
	@Override
	public String toString ()
	{
		StringBuffer sb = new StringBuffer();
		sb.append ("text=");
		sb.append (this.text);
		
		sb.append (",  type=");
		sb.append (typeToString ());
		sb.append (" (");
		sb.append (this.type);
		sb.append (")");
		sb.append (", turn=");
		sb.append (turnTypeToString ());
		sb.append (" (");
		sb.append (this.turnType);
		sb.append (")");
		sb.append (", dir=");
		sb.append (dirToString ());
		sb.append (" (");
		sb.append (this.direction);
		sb.append (")");
		
		if (this.distanceToManeuver >= 0) sb.append (", dist to=").append (getDistanceString (this.distanceToManeuver));
		if (this.distanceNextManeuver >= 0) sb.append (", dist next=").append (getDistanceString (this.distanceNextManeuver));
		
		if (this.fromRoadName != null) sb.append (", from road name=").append (this.fromRoadName);
		if (this.fromRoadNumber != null) sb.append (", from road number=").append (this.fromRoadNumber);
		if (this.toRoadName != null) sb.append (", to road name=").append (this.toRoadName);
		if (this.toRoadNumber != null) sb.append (", to road number=").append (this.toRoadNumber);
		
		if (this.crossing!=null) sb.append (" | crossing: ").append (this.crossing.toString());
		
		return sb.toString();
	}

	/**
	 * Positive angles turn toward west: 0 is north, 90 west, -90 east, and anything at or beyond
	 * 157.5 or below -157.5 is south.
	 */
	private int getDirection (double dir)
	{
		return (dir < -180+22.5)? DIR_SOUTH
				: (dir < -180+67.5)? DIR_SOUTH_EAST
				: (dir < -180+112.5)? DIR_EAST
				: (dir < -180+157.5)? DIR_NORTH_EAST
				: (dir < 22.5)? DIR_NORTH
				: (dir < 67.5)? DIR_NORTH_WEST
				: (dir < 112.5)? DIR_WEST
				: (dir < 157.5)? DIR_SOUTH_WEST
				: DIR_SOUTH;
	}
	
	public static String getDistanceString (double dist)
	{
		return getDistanceString ('.', NavigationConfig.MEASUREMENT_METRIC, dist);
	}
	
	public static String getDistanceString (char decimalSeparator, int measurementSystem, double dist)
	{
		// Returns null for zero or negative distances, which getText treats as an empty variable.
		if (dist <= 0) return null;

		String res = null;
		
		if (measurementSystem==NavigationConfig.MEASUREMENT_IMPERIAL_YARD)
		{
			// Example: 200 m is about 218.7 yd, which falls under 1000 and is floored to tens,
			// giving "210yd".
			double mile = dist / 1609.344;
			double yard = 1760 * mile; 
			if (yard < 10) res = Integer.toString((int)yard)+"yd";
			else if (yard < 50) res = Integer.toString(((int)yard/5)*5)+"yd";
			else if (yard < 1000) res = Integer.toString(((int)yard/10)*10)+"yd";
			else if (mile < 1) res = Integer.toString(((int)yard/100)*100)+"yd";
			else if (mile < 10)
			{
				double mile10 = Math.round (mile*10);
				if (((int)mile10) % 10 == 0) res = Integer.toString ((int)(mile10/10))+"mi";
				else res = Double.toString (mile10/10)+"mi";
			}
			else res = Integer.toString ((int)mile)+"mi";
		}
		else if (measurementSystem==NavigationConfig.MEASUREMENT_IMPERIAL_FOOT)
		{
			double mile = dist / 1609.344;
			double foot = 5280 * mile;
			// Below 1000 ft the value is floored to tens, below a mile to hundreds; from 1 to 10
			// miles it is rounded to tenths.
			if (foot < 1000) res = Integer.toString (((int)foot/10)*10)+"ft";
			else if (mile < 1) res = Integer.toString(((int)foot/100)*100)+"ft";
			else if (mile < 10)
			{
				double mile10 = Math.round (mile*10);
				if (((int)mile10) % 10 == 0) res = Integer.toString ((int)(mile10/10))+"mi";
				else res = Double.toString (mile10/10)+"mi";
			}
			else res = Integer.toString ((int)mile)+"mi";
		}
		else
		{
			// Metric rounds down more coarsely as distance grows: exact below 10 m, fives below 50
			// m, tens below 1000 m, and whole kilometres truncated from 10 km.
			if (dist < 10) res = Integer.toString ((int)dist)+"m";
			else if (dist < 50) res = Integer.toString (((int)dist/5)*5)+"m";
			else if (dist < 1000) res = Integer.toString (((int)dist/10)*10)+"m";
			else if (dist < 10000) 
			{
				// Rounded to tenths of a km, and a trailing ".0" is dropped: 2345 m gives 23, so
				// "2.3km"; 3000 gives "3km"; 9960 gives 100, so "10km".
				double km = Math.round (dist/100);
				if (((int)km) % 10 == 0) res = Integer.toString ((int)(km/10))+"km";
				else res = Double.toString (km/10)+"km";
			}
			else res = Integer.toString ((int)(dist/1000))+"km";
		}
		// res is always set here because dist is positive, so replacing the dot is free of null.
		if (decimalSeparator != '.') return res.replace ('.', decimalSeparator);
		return res;
	}
}
