/*
 * Maps named paper formats A0 to A9 and B0 to B9 to integer ids, and to width and height tables
 * indexed by those ids, plus two orientation codes.
 */
package com.galrodor.map.geomap.render;

public class	FormatConstants {
	public static final int		FORMAT_A0 = 0;
	public static final int		FORMAT_A1 = 1;
	public static final int		FORMAT_A2 = 2;
	public static final int		FORMAT_A3 = 3;
	public static final int		FORMAT_A4 = 4;
	public static final int		FORMAT_A5 = 5;
	public static final int		FORMAT_A6 = 6;
	public static final int		FORMAT_A7 = 7;
	public static final int		FORMAT_A8 = 8;
	public static final int		FORMAT_A9 = 9;
	public static final int		FORMAT_B0 = 10;
	public static final int		FORMAT_B1 = 11;
	public static final int		FORMAT_B2 = 12;
	public static final int		FORMAT_B3 = 13;
	public static final int		FORMAT_B4 = 14;
	public static final int		FORMAT_B5 = 15;
	public static final int		FORMAT_B6 = 16;
	public static final int		FORMAT_B7 = 17;
	public static final int		FORMAT_B8 = 18;
	public static final int		FORMAT_B9 = 19;
	public static final int		ORIENTATION_PORTRAIT = 0;
	/**
	 * Orientation codes are separate from format ids and reuse the values 0 and 1.
	 */
	public static final int		ORIENTATION_LANDSCAPE = 1;

	/**
	 * names of formats in order of constants
	 */
	public static final String[]	FORMAT_NAME = {
			"A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9",
			"B0", "B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9"
	};

	/**
	 * Indexed by the format id: FORMAT_A4 (4) selects width 595 here and height 842 in
	 * FORMAT_HEIGHT. Every height entry exceeds its width, so the tables describe portrait sizes.
	 */
	public static final	float[]		FORMAT_WIDTH = {
		2384f, 1684f, 1191f, 842f,
		595f, 420f, 297f, 210f,
		148f, 105f,
		2834f, 2004f, 1417f, 1000f,
		708f, 498f, 354f, 249f,
		175f, 124f, 87f
	};
	public static final	float[]		FORMAT_HEIGHT = {
		3370f, 2384f, 1684f, 1191f,
		842f, 595f, 420f, 297f,
		210f, 148f,
		4008f, 2834f, 2004f, 1417f,
		1000f, 708f, 498f, 354f,
		249f, 175f, 124f
	};

	public FormatConstants() {
	}
	public static int getFormatIdByName(String name) {
		int idx = -1;
		// Lookup ignores case: "b5" becomes "B5" and returns 15. An unmatched name returns -1, and
		// a null name throws NullPointerException.
		name = name.toUpperCase();
		for(int i = 0; i < FORMAT_NAME.length; i++) {
			if(FORMAT_NAME[i].equals(name)) {
				idx = i;
				break;
			}
		}
		return(idx);
	}
}
