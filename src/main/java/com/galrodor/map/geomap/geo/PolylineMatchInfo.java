package com.galrodor.map.geomap.geo;

/**
 * Mutable result holder with public fields, all zero until a match fills them in.
 */
public class PolylineMatchInfo {
    // public members for this simple class

    public double posX = 0, posY = 0; // position of match point in world
                                // coordinates
    public double gradX = 0, gradY = 0; // gradient of matched line
    public double fullMatchDistance = 0, edgeMatchDistance = 0; // distance of this
                                                        // match
    public int prevIndex = 0; // index of preceding point of matched line
}
