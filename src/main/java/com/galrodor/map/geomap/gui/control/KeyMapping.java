/*
 * Holds one key code with the command strings to run when that key is pressed and released, plus
 * the controller it belongs to.
 */
package com.galrodor.map.geomap.gui.control;

class KeyMapping 
{
    MapControllerInteraction controller ;
    int key_code ;
    String on_press = null ;
    String on_release = null ;

    public KeyMapping(MapControllerInteraction c, int key_code, String press, String release)
	{
	    controller = c ;
	    this.key_code = key_code ;
	    on_press = press ;
	    on_release = release ;
	}

    public void dispose()
	{
	    controller = null ;
	}
}
