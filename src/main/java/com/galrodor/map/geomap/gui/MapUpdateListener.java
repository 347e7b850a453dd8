/*
 * Callback pair for map updates, one called before and one after.
 */
package com.galrodor.map.geomap.gui;

/**
 * MapUpdate listener interface.
 */
public interface MapUpdateListener
{
public void beforeMapUpdate();
public void afterMapUpdate();
}
