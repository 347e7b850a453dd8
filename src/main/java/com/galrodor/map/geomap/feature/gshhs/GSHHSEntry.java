package com.galrodor.map.geomap.feature.gshhs;

/**
 * One polygon header, filled in the order the loader reads its eleven ints.
 */
class GSHHSEntry {

    int id;              /* Polygon id number */
    int n;               /* Number of points in this polygon */
    /**
     * The loader takes the level from the low byte, the version from the second byte, greenwich
     * from bit 16, source from bit 24 and river from bit 25.
     */
    int flag;            /* = level + version << 8 + greenwich << 16 + source << 24 + river << 25 */
    int west, east, south, north;      /* min/max extent in micro-degrees */
    int area;            /* Area of polygon */
    int area_full;       /* Area of original full-resolution polygon */
    int container;       /* Id of container polygon that encloses this polygon */
    int ancestor;	     /* Id of ancestor polygon */

}
