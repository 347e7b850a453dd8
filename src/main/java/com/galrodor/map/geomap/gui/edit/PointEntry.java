/*
 * Screen-space hit box for one drawn edit handle, carrying the index of the geometry point it
 * stands for.
 */
package com.galrodor.map.geomap.gui.edit;

import com.galrodor.map.geomap.geo.BoundingBox;

class PointEntry extends BoundingBox
{
    int index = -1;
    public PointEntry(double x, double y, double dx, double dy, int index)
    {
        super(x, y, dx, dy);
        this.index = index;
    }
}
