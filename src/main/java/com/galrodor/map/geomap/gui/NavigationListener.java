package com.galrodor.map.geomap.gui;

/**
 * Event listener class for navigation events.
 */
public interface NavigationListener
{

/**
 * Navigation event handler.
 */
public void handleNavigationEvent(NavigationEvent event);

} // End: NavigationListener
