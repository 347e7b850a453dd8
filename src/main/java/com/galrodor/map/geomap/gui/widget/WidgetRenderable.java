/*
 * Holds the on-map widgets, creates one navigation button for each optional SDF child node, and
 * routes input to its children. Each NavActionButton it creates is bound to the MapNavigator of
 * the MapComponent given at construction, so that component must be set before init runs. Key and
 * mouse events go to the children in insertion order and stop at the first child that consumes
 * them. dispose releases the stack before dropping the component reference.
 */
package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.render.RenderableStack;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

/**
 * Container renderable for widgets.
 * <p>
 *
 */
 public class WidgetRenderable extends RenderableStack
                               implements Initializable,
                                          KeyListener,
                                          MouseListener
{
 /**
  * Needed only to fetch the navigator while init creates the buttons.
  */
 MapComponent map_component = null;

 /**
  * Constructor.
  */
 public WidgetRenderable(MapComponent map_component)
 {
  this.map_component = map_component;
  }


 /**
  * Node names missing from props yield null and are skipped, so any subset of the ten buttons can
  * be configured. The order of these calls fixes the order of the buttons in the stack, and with
  * it which button gets a press when buttons overlap.
  */
 public void init(SDFNode props, StreamLocator locator)
  throws Exception
 {  
  // navigation command codes as understood by MapNavigator.navigateCommand()
  addNavActionButton(props.getSDFNode("buttonUp", null), locator, MapNavigator.NAV_MOVE_UP);
  addNavActionButton(props.getSDFNode("buttonDown", null), locator, MapNavigator.NAV_MOVE_DOWN);
  addNavActionButton(props.getSDFNode("buttonLeft", null), locator, MapNavigator.NAV_MOVE_LEFT);
  addNavActionButton(props.getSDFNode("buttonRight", null), locator, MapNavigator.NAV_MOVE_RIGHT);
  addNavActionButton(props.getSDFNode("buttonZoomIn", null), locator, MapNavigator.NAV_ZOOM_IN);
  addNavActionButton(props.getSDFNode("buttonZoomOut", null), locator, MapNavigator.NAV_ZOOM_OUT);
  addNavActionButton(props.getSDFNode("buttonTurnLeft", null), locator, MapNavigator.NAV_TURN_LEFT);
  addNavActionButton(props.getSDFNode("buttonTurnRight", null), locator, MapNavigator.NAV_TURN_RIGHT);
  addNavActionButton(props.getSDFNode("buttonNorth", null), locator, MapNavigator.NAV_SET_NORTH);
  addNavActionButton(props.getSDFNode("buttonExit", null), locator, MapNavigator.NAV_EXIT);
  }
 

 /**
  * Buttons added here also receive events. Dispatch casts every child to Widget, so only widgets
  * belong in this stack.
  */
 public void addButton(Button button)
 {
  addRenderable(button);
  }


 protected void addNavActionButton(SDFNode props,
                                   StreamLocator locator,
                                   int nav_action)
  throws Exception
 {
  if (props != null)
   {
   // The navigator is captured at this point, so a later replacement of the component's navigator
   // does not reach this button.
   Button button = new NavActionButton(map_component.getMapNavigator(), 
                                       nav_action);
   // init runs before the button is added. A button whose node fails to initialise is therefore
   // never added, and the exception aborts init before any later buttons are created.
   button.init(props, locator);
   addRenderable(button);
   }
  }


 // KeyListener impl.      
 public boolean handleKeyEvent(KeyEvent event)
 {
  for (int ri = 0; ri < renderables.size(); ri++)
   {
   // A child that is not a Widget makes this cast throw ClassCastException.
   Widget widget = (Widget)renderables.elementAt(ri);
   
   if (widget.handleKeyEvent(event)) return true;
   }
    
  return false;
  }


 // MouseListener impl.
 public boolean handleMouseEvent(MouseEvent event)
 {  
  // The first consumer wins, so for overlapping buttons the one added earlier gets the press.
  for (int ri = 0; ri < renderables.size(); ri++)
   {
   Widget widget = (Widget)renderables.elementAt(ri);
   
   if (widget.handleMouseEvent(event)) return true;
   }
    
  return false;
  }


 public void dispose()
 {
  super.dispose();

  map_component = null;
  }

 }
