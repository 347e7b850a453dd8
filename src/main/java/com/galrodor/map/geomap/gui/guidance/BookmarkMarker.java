/*
 * StringMarker with an integer id attached; each constructor passes position, and optionally text
 * and color, to the matching superclass constructor and then stores the id it is given.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.render.RenderColor;

public class BookmarkMarker extends StringMarker
{
    public int id = -1;
    
    public BookmarkMarker(int id, double pos_x, double pos_y)
    {
        super(pos_x, pos_y);
        this.id = id;
    }

    public BookmarkMarker(int id, double pos_x, double pos_y, String text)
    {
        super(pos_x, pos_y, text);
        this.id = id;
    }
    
    public BookmarkMarker(int id, double pos_x, double pos_y, String text, RenderColor color)
    {
        super(pos_x, pos_y, text, color);
        this.id = id;
    }
}
