/*
 * Pairs a position value with the color assigned to it.
 */
package com.galrodor.map.geomap.render.jogl;

import com.galrodor.map.geomap.render.RenderColor;

class ElevationColorEntry
{
    double position;
    RenderColor color;
}
