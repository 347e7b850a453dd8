package com.galrodor.map.geomap.gui;

/**
 *  Receives key events.
 */
public interface KeyListener
{
  /**
   * The event has either its code or its character set, depending on which KeyEvent constructor
   * built it.
   */
  public boolean handleKeyEvent(KeyEvent event);
};
