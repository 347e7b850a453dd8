package com.galrodor.map.geomap.gui;

/**
 * A mouse listener.
 */
public interface MouseListener
{
/**
 * @return true if event should be consumed (not passed to the next listeners)
 */
public boolean handleMouseEvent(MouseEvent event);
}
