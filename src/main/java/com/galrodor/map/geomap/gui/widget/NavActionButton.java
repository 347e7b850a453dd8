package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.gui.MapNavigator;

/**
 * Button representing an action. the button holds an instance of the 
 * MapNavigator and executes an navigation command upon "buttonPressed()" of 
 * the button.
 * 
 * see MapNavigator.navigateCommand()
 * <p>
 *  
 */
 class NavActionButton extends Button
{
 int nav_command = 0;
 MapNavigator navigator;

 /**
  * Constructor.
  */
 public NavActionButton(MapNavigator navigator, int nav_command)
 {
  this.navigator = navigator;
  this.nav_command = nav_command;
  }


 // Button impl.    
 public void buttonPressed()
 {
  // The command code is passed on unchanged.
  navigator.navigateCommand(nav_command);
  }


 public void dispose()
 {
  // Drops the navigator reference before the base class disposes.
  navigator = null;
  super.dispose();
  }

 }
