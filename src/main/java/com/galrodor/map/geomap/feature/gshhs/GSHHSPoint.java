/*
 * One raw coordinate pair in micro-degrees, as read from the stream.
 */
package com.galrodor.map.geomap.feature.gshhs;

class GSHHSPoint {

    int x;      /* longitude */
    int y;      /* latitude */


}
