package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.util.ArrayTools;

/**
 * contains the description for one trip description entry on a way.
 */
public class CrossingDescriptionItem
{
	/**
	 * One hex digit per direction slot 0..15. It marks the taken branch at position 17 of the
	 * pattern.
	 */
	private static final String CODE_BRANCH_NUMBER = "0123456789abcdef";

	public static final char CODE_INVALID = '-';

	private static final char CODE_FORBIDDEN = 'X';

	/**
	 * Indexed by roundaboutNumber + 1, so -1 gives '-' and 0..9 give a digit. Other numbers are
	 * out of range.
	 */
	private static final String CODE_NUMBERS = "-0123456789";

	/**
	 * Slot boundaries 22.5 degrees apart, falling from 168.75 (index 0) to -168.75 (index 15).
	 * Slot co holds angles above ANGLES[co] and not above ANGLES[co - 1].
	 */
	private static double[] ANGLES = null;
	static
	{
		ANGLES = new double[16];
		ANGLES[0] =   360.0 / 16 * 7.5;
		ANGLES[1] =   360.0 / 16 * 6.5;
		ANGLES[2] =   360.0 / 16 * 5.5;
		ANGLES[3] =   360.0 / 16 * 4.5;
		ANGLES[4] =   360.0 / 16 * 3.5;
		ANGLES[5] =   360.0 / 16 * 2.5;
		ANGLES[6] =   360.0 / 16 * 1.5;
		ANGLES[7] =   360.0 / 16 * 0.5;
		ANGLES[8] =   360.0 / 16 * -0.5;
		ANGLES[9] =   360.0 / 16 * -1.5;
		ANGLES[10] =  360.0 / 16 * -2.5;
		ANGLES[11] =  360.0 / 16 * -3.5;
		ANGLES[12] =  360.0 / 16 * -4.5;
		ANGLES[13] =  360.0 / 16 * -5.5;
		ANGLES[14] =  360.0 / 16 * -6.5;
		ANGLES[15] =  360.0 / 16 * -7.5;
	}

	/**
	 * Index of the point on the way
	 */
	public int rawIndex = -1;

	/**
	 * the longitude of the crossing on the way
	 */
	public double longitude = 0;

	/**
	 * the latitude of the crossing on the way
	 */
	public double latitude = 0;

	/**
	 * point index for the crossing
	 */
	public int pointIndex = -1;

	/**
	 * the street typeCode, if any, for the crossing on the way
	 */
	public String typeCode;

	/**
	 * the street name, if any, for the crossing on the way
	 */
	public String streetName;

	/**
	 * the street number, if any, for the crossing on the way
	 */
	public String streetNumber;

	/**
	 * the absolute distance in meters of the route, after this position, with respect to the destination.
	 */
	public double absoluteDistance = 0;

	/**
	 * the relative distance in meters, to move from the previous to this position
	 */
	public double relativeDistance = 0;

	/**
	 * absolute direction (degree) between the previous and the next position
	 */
	public double absoluteDirection = 0;

	/**
	 * the relative direction in degree, you have to turn before accessing the crossing.
	 */
	public double relativeDirection = 0;

	/**
	 * absolute time in seconds with respect to the destination.
	 */
	public double absoluteTime = 0;

	/**
	 * the relative time in seconds to move from the previous to this position
	 */
	public double relativeTime = 0;

	/**
	 * the size of branches on this crossing.
	 */
	public int branchSize = 0;

	/**
	 * the number of the branch you are taking to the next crossing.
	 */
	public int branchNumber = 0;

	/**
	 * the type codes for the branches on this crossing.
	 */
	public String[] branchTypeCode = null;

	/**
	 * the absolute directions (degree) for the branches on this crossing.
	 */
	public double[] branchAbsoluteDirection = null;

	/**
	 * the relative directions (degree) for the branches on this crossing.
	 */
	public double[] branchRelativeDirection = null;

	/**
	 * indicates which of the exits are forbidden from this position
	 */
	public boolean[] branchForbidden = null;

	/**
	 * the number of the roundabout you are passing by.
	 */
	public int roundaboutNumber = -1;

	/**
	 * the crossing counter, when passing a roundabout
	 */
	public int crossingCounter = -1;

	/**
	 * rule id of the entry which destinated this to this crossing description
	 */
	public int ruleId = -1;

	/**
	 * Creates a empty description entry
	 */
	public CrossingDescriptionItem()
	{
	}

	/**
	 * Creates a copy of the input crossing description
	 */
	public CrossingDescriptionItem(CrossingDescriptionItem other)
	{
		// All four branch arrays of other must be non-null.
		copyFrom(other);
	}

	/**
	 * Copies data from other
	 */
	public void copyFrom(CrossingDescriptionItem other)
	{
		this.rawIndex =                 other.rawIndex;
		this.longitude =                other.longitude;
		this.latitude =                 other.latitude;
		this.pointIndex =               other.pointIndex;
		this.typeCode =                 other.typeCode;
		this.streetName =               other.streetName;
		this.streetNumber =             other.streetNumber;
		this.absoluteDistance =         other.absoluteDistance;
		this.relativeDistance =         other.relativeDistance;
		this.absoluteDirection =        other.absoluteDirection;
		this.relativeDirection =        other.relativeDirection;
		this.absoluteTime =             other.absoluteTime;
		this.relativeTime =             other.relativeTime;
		this.branchSize =               other.branchSize;
		this.branchNumber =             other.branchNumber;
		// The branch arrays are copied, so changing a copy's branches leaves the source as it is.
		// The strings are shared.
		this.branchTypeCode =           new String[other.branchTypeCode.length];
		System.arraycopy(other.branchTypeCode, 0, this.branchTypeCode, 0, other.branchTypeCode.length);
		this.branchAbsoluteDirection =  new double[other.branchAbsoluteDirection.length];
		System.arraycopy(other.branchAbsoluteDirection, 0, this.branchAbsoluteDirection, 0, other.branchAbsoluteDirection.length);
		this.branchRelativeDirection =  new double[other.branchRelativeDirection.length];
		System.arraycopy(other.branchRelativeDirection, 0, this.branchRelativeDirection, 0, other.branchRelativeDirection.length);
		this.branchForbidden =          new boolean[other.branchForbidden.length];
		System.arraycopy(other.branchForbidden, 0, this.branchForbidden, 0, other.branchForbidden.length);
		this.roundaboutNumber =         other.roundaboutNumber;
		this.crossingCounter =          other.crossingCounter;
		this.ruleId =                   other.ruleId;
	}

	/**
	 * returns the pattern index of the given angle
	 */
	private int getPatternIndex(double angle)
	{
		// 100 gives slot 4 (above 78.75) and 0 gives slot 8. Angles at or below -168.75 fall
		// through to slot 0, the same slot as angles above 168.75.
		for (int co = 0; co < ANGLES.length; co++)
			if (angle > ANGLES[co])
				return co;

		return 0;
	}

	/**
	 * returns the angle rest beetween the respective angle category and the real angle
	 */
	private double getAngleDiff(double angle)
	{
		if (angle >= 180)
			return 0;

		// Each test is against a boundary minus half a slot (11.25), so the result is the distance
		// to the nearest boundary, e.g. 100 gives 1.25.
		for (int co = 0; co < ANGLES.length; co++)
			if (angle > ANGLES[co] - (ANGLES[0] - ANGLES[1]) * 0.5)
				return Math.abs(angle - ANGLES[co]);

		return 0;
	}

	/**
	 * returns the junction description string
	 */
	public String getPattern(WayDescriptionConfig config)
	{
		// create buffer for the pattern
		char[] buffer = new char[18];
		double[] angles = new double[16];

		// init buffer
		int co;
		for (co = 0; co < buffer.length; co++)
			buffer[co] = CODE_INVALID;
		for (co = 0; co < angles.length; co++)
			angles[co] = Double.MAX_VALUE;

		// sort angles by myself
		int[] sortKeys = new int[branchSize];
		for (int bco = 0; bco < branchSize; bco++)
		{
			int angle = (int)(100.0 * getAngleDiff(branchRelativeDirection[bco]));
			// The low byte keeps the branch index, so sorting puts branches nearest a boundary
			// first. For example, diff 1.25 on branch 3 gives 125 * 256 + 3 = 32003. Branch
			// indices must stay below 256.
			sortKeys[bco] = angle * 256 + bco;
		}
		ArrayTools.sort(sortKeys);

		// fill buffer
		for (co = 0; co < branchSize; co++)
		{
			int bco = sortKeys[co] & 0xff;

			double angle = branchRelativeDirection[bco];
			int idx = getPatternIndex(angle);

			// check if the place for the entry (and neighbouring entries) is free
			if (buffer[idx] != CODE_INVALID)
			{
				// A slot-0 collision jumps to 16 and goes straight to the downward search. The
				// entries below the free slot move up one place, so the new branch takes slot 15.
				if (angle <= angles[idx])
				{
					// skip twice the place with the same angle equal to or less than the current one
					if (idx == 0)
						idx = 16;
					while ((idx <= 15) && (buffer[idx] != CODE_INVALID))
						idx++;
					// if place can not be shifted below, then it has to be shifted above
					if (idx == 16)
					{
						idx--;
						// find the space
						while ((idx >= 1) && (buffer[idx] != CODE_INVALID))
							idx--;
						// shift everything below to the first free space
						while (idx < 15)
						{
							buffer[idx] = buffer[idx + 1];
							angles[idx] = angles[idx + 1];
							idx++;
						}
						idx = 15;
					}
				}
				else
				{
					// skip places with EQUAL angle greater than the current one
					while ((idx >= 1) && (buffer[idx] != CODE_INVALID))
						idx--;
					// if place can not be shifted below, then it has to be shifted above
					if (idx == 0)
					{
						idx = 0;
						idx++;
						// find the space
						while ((idx <= 15) && (buffer[idx] != CODE_INVALID))
							idx++;
						// shift everything below to the first free space
						while ((idx > 1) && (idx <= 15))
						{
							buffer[idx] = buffer[idx - 1];
							angles[idx] = angles[idx - 1];
							idx--;
						}
						idx = 1;
					}
				}
			}

			// get short code for the wanted direction (and color)
			char code = config.getShortcut(branchTypeCode[bco]);
			// Slot 0 never shows the forbidden marker.
			if ((idx > 0) && (branchForbidden[bco]))
				code = CODE_FORBIDDEN;

			// put the code to the buffer
			buffer[idx] = code;
			angles[idx] = angle;
		}

		buffer[16] = CODE_NUMBERS.charAt(roundaboutNumber + 1);

		// Calculate direction
		if (branchSize > 0)
		{
			// The stored angles are searched because a collision may have moved the taken branch
			// away from its getPatternIndex slot. On a tie the lower slot wins.
			double toAngle = branchRelativeDirection[branchNumber];

			// calculate the most matching direction with respect to the real branch direction
			int bestIndex = -1;
			double bestDiffAngle = Double.MAX_VALUE;
			for (co = 0; co < angles.length; co++)
			{
				if (angles[co] == Double.MAX_VALUE)
					continue;

				double diffAngle = Math.abs(angles[co] - toAngle);
				if (diffAngle < bestDiffAngle)
				{
					bestIndex = co;
					bestDiffAngle = diffAngle;
				}
			}

			buffer[17] = CODE_BRANCH_NUMBER.charAt(bestIndex);
		}
		else
		{
			// Without branches, 0 degrees maps to slot 8, the same slot getPatternIndex gives it.
			if (relativeDirection >= 180)
			{
				// scharf rechts
				buffer[17] = CODE_BRANCH_NUMBER.charAt(0);
			}
			else
			{
				// geradeaus
				buffer[17] = CODE_BRANCH_NUMBER.charAt(8);
			}
		}

		return String.valueOf(buffer);
	}

	/**
	 * detects the branches between the given angle interval.
	 *
	 * @param angle1 first angle
	 * @param angle2 second angle
	 * @return number of branches between the interval
	 */
	public int getNumOfBranches(double angle1, double angle2)
	{
		// The bounds can come in either order and are exclusive. For example, -45 and 45 with
		// branches at -45, 0 and 30 gives 2. Without directions the result is 0.
		if (branchRelativeDirection != null)
		{
			double fromAngle = (angle1 < angle2)?angle1:angle2;
			double toAngle = (angle1 < angle2)?angle2:angle1;
			int counter = 0;

			for (int bco = 0; bco < branchSize; bco++)
			{
				double angle = branchRelativeDirection[bco];

				if ((angle > fromAngle) && (angle < toAngle))
					counter++;
			}

			return counter;
		}
		else
			return 0;
	}

	/**
	 * returns all branches as one string.
	 */
	public String branchesToString(String sep)
	{
		// Each branch gives "[code,rel,abs,flag]", with directions cut to int. Missing array
		// entries leave empty fields, e.g. "[,90,,]".
		String result = "";

		for (int bco = 0; bco < branchSize; bco++)
		{
			if (bco > 0)
				result += sep;

			// start with '['
			result += "[";

			// add type code
			if ((branchTypeCode != null) && (bco < branchTypeCode.length))
				result += branchTypeCode[bco];

			// add comma ','
			result += ",";

			// add relative direction
			if ((branchRelativeDirection != null) && (bco < branchRelativeDirection.length))
				result += (int)branchRelativeDirection[bco];

			// add comma ','
			result += ",";

			// add absolute direction
			if ((branchAbsoluteDirection != null) && (bco < branchAbsoluteDirection.length))
				result += (int)branchAbsoluteDirection[bco];

			// add comma ','
			result += ",";

			// add forbidden flag
			if ((branchForbidden != null) && (bco < branchForbidden.length))
				result += (branchForbidden[bco])?"forbidden":"allowed";

			// end with ']'
			result += "]";
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		// One line of fields, then one line per branch.
		String result = "";

		result += "[";
		result += rawIndex;
		result += "] ";

		result += "position: ";
		result += longitude;
		result += ", ";
		result += latitude;
		result += " (";
		result += pointIndex;
		result += ")";

		result += ", rule:";
		result += ruleId;

		result += ", distance: ";
		result += (int)relativeDistance;
		result += "m (";
		result += (int)absoluteDistance;
		result += "m)";

		result += ", time: ";
		result += (int)relativeTime;
		result += "s (";
		result += (int)absoluteTime;
		result += "s)";

		result += ", direction: ";
		result += (int)relativeDirection;
		result += " (";
		result += (int)absoluteDirection;
		result += ")";

		if ((typeCode != null) && (typeCode.length() > 0))
		{
			result += ", code: ";
			result += typeCode;
		}

		if ((streetName != null) && (streetName.length() > 0))
		{
			result += ", name: ";
			result += streetName;
		}

		if ((streetNumber != null) && (streetNumber.length() > 0))
		{
			result += ", nr: ";
			result += streetNumber;
		}

		result += ", roundabout: ";
		result += roundaboutNumber;

		result += ", crossing: ";
		result += crossingCounter;

		result += ", branch: ";
		result += branchNumber;
		result += " (";
		result += branchSize;
		result += ")";

		result += ", branches:\n";
		result += branchesToString("\n");

		return result;
	}
}
