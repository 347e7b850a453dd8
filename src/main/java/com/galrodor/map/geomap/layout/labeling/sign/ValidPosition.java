package com.galrodor.map.geomap.layout.labeling.sign;

/**
 * Holds a position where the label can
 *  be placet relative to the point/polygon.
 */
public class ValidPosition
{
  public double offset_x;
  public double offset_y;
  public int    alignment;

  /**
   * Values are only compared for equality, so they need just be distinct; offsets act outward from
   * the aligned edge.
   */
  public static final int ALLIGN_NORTH_WEST = 7;
  public static final int ALLIGN_NORTH      = 0;
  public static final int ALLIGN_NORTH_EAST = 1;
  public static final int ALLIGN_WEST       = 6;
  public static final int ALLIGN_CENTER     = 8;
  public static final int ALLIGN_EAST       = 2;
  public static final int ALLIGN_SOUTH_WEST = 5;
  public static final int ALLIGN_SOUTH      = 4;
  public static final int ALLIGN_SOUTH_EAST = 3;
}
