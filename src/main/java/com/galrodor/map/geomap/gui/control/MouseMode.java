/*
 * Base class for input handlers hosted by a MapControllerInteraction. It stores the controller
 * that addMouseMode sets and an enabled flag that the controller toggles. Subclasses reach the map
 * component, the navigator and the last pointer position through that controller. Accessors other
 * than the hasValid checks assume the controller is set, and dispose clears it.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

public abstract class MouseMode implements Initializable, MouseListener
{
    /**
     * Null until the controller registers this mode, and null again after dispose.
     */
    private MapControllerInteraction map_controller = null ;
    private boolean enabled = false;

    public void setMapController(MapControllerInteraction c) 
	{
	    map_controller = c ;
	}

    /**
     * init method of the Initializable interface do nothing (the subclass
     * must overwrite this method if it needs initialization.
     */
    public void init(SDFNode arguments, StreamLocator resource_locator) throws Exception
	{
	}

    public MapNavigator getNavigator()
	{
	    return map_controller.getNavigator() ;
	}

    public MapComponent getMapComponent()
	{
	    return map_controller.getMapComponent();
	}

    /**
     * Returns the position the controller recorded from the latest move event, not the position in
     * the event being handled.
     */
    public double getMouseX() 
	{
	    return map_controller.mouse_x ;
	}

    public double getMouseY() 
	{
	    return map_controller.mouse_y ;
	}

    /**
     * Checks both links, so callers such as NavigationMode.setEnabled can test before touching the
     * component.
     */
    public boolean hasValidMapComponent() 
	{
	    return (map_controller != null 
		    && map_controller.getMapComponent() != null) ;
	}

    public boolean hasValidNavigator() 
	{
	    return (map_controller != null 
		    && map_controller.getNavigator() != null) ;
	}

    public boolean isEnabled()
	{
	    return enabled ;
	}

    public void setEnabled(boolean flag)
	{
	    enabled = flag ;
	}

    /**
     * Disables before unlinking, so a subclass's setEnabled override can still reach the
     * controller while switching off.
     */
    public void dispose()
	{
	    setEnabled(false) ;
	    setMapController(null) ;
	}
}
