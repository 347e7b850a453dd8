/*
 * Turns key and mouse input on a map component into map navigation. init reads the configuration
 * into two tables: key codes mapped to command strings, and named mouse modes. handleKeyEvent
 * looks up the key for a press or release and passes the matching command to performCommand.
 * performCommand splits the command into tokens and either sends a navigator command or switches
 * the current mouse mode. Mouse events go to every registered mode that is enabled. init must run
 * before enable, because enable falls back to the default mode that init selects.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class MapControllerInteraction extends MapInteraction 
	implements KeyListener, MouseListener
{
    /**
     * Separators for command strings, so "setMouseMode(zoom)" and "setMouseMode zoom" both split
     * into the command and its argument.
     */
    private static final String TOKSEP_COMMAND = "(), ";

    /**
     * Last pointer position seen on a move event; mouse modes read it through getMouseX and
     * getMouseY instead of from the event they are handling.
     */
    double mouse_x = 0, mouse_y = 0 ;

    /**
     * Maps each mode name to its MouseMode; every entry here receives mouse events while it is
     * enabled.
     */
    Hashtable mouse_modes = new Hashtable() ;
    /**
     * The mode registered under the name "default", which enable uses when no mode is current.
     */
    MouseMode default_mouse_mode = null ;
    MouseMode current_mouse_mode = null ;

    /**
     * Maps a boxed key code to its KeyMapping; a later mapping for the same code replaces the
     * earlier one. dispose sets this to null.
     */
    Hashtable key_mappings = new Hashtable() ;
    
    public MapControllerInteraction() 
	{
	}

    /**
     * Rebuilds both tables from the configuration, first remembering the name the current mode is
     * registered under so that mode can survive the reload.
     */
    public void init(SDFNode args, StreamLocator resource_locator) 
	throws Exception
	{
	    String current_name = null ;
	    // Finds the current mode's name by identity; if no entry matches, current_name stays null
	    // and nothing is restored afterwards.
	    Enumeration old = mouse_modes.keys() ;
	    while (old.hasMoreElements()) {
		Object k = old.nextElement() ;
		if (mouse_modes.get(k) == current_mouse_mode)
		    current_name = (String)k ;
	    }
	    // Clearing here means a reload replaces the previous key mappings and modes instead of
	    // merging with them.
	    key_mappings.clear() ;
	    mouse_modes.clear() ;
	    default_mouse_mode = null ;
	    
	    Vector v = args.getVector("keyMappings", null) ;
	    if (v != null) {
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
		    SDFNode mapping = (SDFNode)e.nextElement();
		    // keyCode is read without a default, while onPress and onRelease may be absent; an
		    // absent one stays null, and that key edge then does nothing.
		    int code = mapping.getInteger("keyCode");
		    String on_press = mapping.getString("onPress", null);
		    String on_release = mapping.getString("onRelease", null);
		    addKeyMapping(code, on_press, on_release);
		}
	    }

	    SDFNode n = args.getSDFNode("mouseModes", null) ;
	    if (n != null) {
		Enumeration e = n.getKeys() ;
		while (e.hasMoreElements()) {
		    String name = (String)e.nextElement() ;
		    SDFNode proto = n.getSDFNode(name) ;
		    try {
			// Each entry is built through SDFUtil.getInstance as a MouseMode, and addMouseMode
			// then links it back to this controller.
			MouseMode m = 
			    (MouseMode)SDFUtil.getInstance(proto, 
							   resource_locator,
							   MouseMode.class);
			addMouseMode(name, m) ;
			if (name.equals("default"))
			    default_mouse_mode = m ;
		    }
		    catch (Exception ex) {
			Debug.warning("cannot initialize mouse mode '"+name+"'");
			ex.printStackTrace();
		    }
		}
	    }
	    // The kept current mode stays registered under its name; a new mode of that name is dropped.
	    if (current_name != null) {
		// If a freshly loaded mode took that name, it is disposed; when it was also the default,
		// the default pointer moves to the kept mode.
		MouseMode replaced = (MouseMode)mouse_modes.put(current_name, current_mouse_mode) ;
		if (replaced != null) {
		    if (default_mouse_mode == replaced)
			default_mouse_mode = current_mouse_mode ;
		    replaced.dispose() ;
		}
	    }
	}

    /**
     * Enables the current mode, or the default mode if none is current yet; if neither exists, no
     * mode is enabled here.
     */
    public void enable(MapComponent c)
	{
	    super.enable(c);

	    if (current_mouse_mode == null)
		current_mouse_mode = default_mouse_mode;
	    if (current_mouse_mode != null)
		current_mouse_mode.setEnabled(true) ;
	}

    /**
     * Turns drag-to-move on or off for each registered NavigationMode and leaves other mode types
     * untouched.
     */
    public void enableDragToMove(boolean en) 
	{
	    Enumeration e = mouse_modes.elements();
	    while (e.hasMoreElements()) {
		Object m = e.nextElement();
		if (m instanceof NavigationMode) {
		    NavigationMode mode = (NavigationMode)m;
		    mode.enableMoveWhenDragged(en);
		}
	    }

	}

    /**
     * Only disables the current mode and keeps current_mouse_mode, so a later enable turns the
     * same mode back on.
     */
    public void disable()
	{
	    if (current_mouse_mode != null)
		current_mouse_mode.setEnabled(false) ;
	}

    public MapComponent getMapComponent()
	{
	    return map_component;
	}

    public StreetMapRenderable getMapRenderable()
	{
	    return map_component.getMapRenderable() ;
	}

    public MapNavigator getNavigator()
	{
	    return map_component.getMapNavigator() ;
	}

    /**
     * Links the mode to this controller before storing it; an existing entry with the same name is
     * overwritten.
     */
    public void addMouseMode(String name, MouseMode mode) 
	{
	    mode.setMapController(this);
	    mouse_modes.put(name, mode);
	}

    public void addKeyMapping(int code, String on_press,
			      String on_release)
	{
	    // Keys are boxed Integers, so a lookup in handleKeyEvent with an equal code finds this
	    // entry.
	    key_mappings.put(new Integer(code),
			     new KeyMapping(this,code,on_press,on_release));
	}

    /**
     * The first token selects the action. For example, "zoom_in" calls navigateCommand with
     * NAV_ZOOM_IN, and "setMouseMode(null)" disables the current mode without enabling another.
     */
    public void performCommand(String c_cmd_string)
	{
	    // The tokenizer is borrowed from a shared pool and handed back at the end of this method.
	    SDFStringTokenizer st = SDFPool.borrowSDFStringTokenizer();
	    st.reset(c_cmd_string, TOKSEP_COMMAND);

	    try {
		String c_cmd = st.nextToken() ;
	    
		MapNavigator nav = map_component.getMapNavigator() ; 
		if (c_cmd.equals("move_up"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_UP) ;
		
		else if (c_cmd.equals("move_down"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_DOWN) ;
		
		else if (c_cmd.equals("move_left"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_LEFT) ;
		
		else if (c_cmd.equals("move_right"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_RIGHT) ;
		
		else if (c_cmd.equals("move_up_right"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_UPRIGHT) ;
		
		else if (c_cmd.equals("move_up_left"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_UPLEFT) ;
		
		else if (c_cmd.equals("move_down_right"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_DOWNRIGHT) ;
		
		else if (c_cmd.equals("move_down_left"))
		    nav.navigateCommand(MapNavigator.NAV_MOVE_DOWNLEFT) ;
	    	
		else if (c_cmd.equals("zoom_in"))
		    nav.navigateCommand(MapNavigator.NAV_ZOOM_IN) ;
		
		else if (c_cmd.equals("zoom_out"))
		    nav.navigateCommand(MapNavigator.NAV_ZOOM_OUT) ;
		
		else if (c_cmd.equals("turn_left"))
		    nav.navigateCommand(MapNavigator.NAV_TURN_LEFT) ;
		
		else if (c_cmd.equals("turn_right"))
		    nav.navigateCommand(MapNavigator.NAV_TURN_RIGHT) ;
		
		else if (c_cmd.equals("set_north"))
		    nav.navigateCommand(MapNavigator.NAV_SET_NORTH) ;
		
		else if (c_cmd.equals("theme_reload"))
		    Debug.warning("theme reload not supported yet") ;
	
		else if (c_cmd.equals("setMouseMode")) {
		    String s = st.nextToken() ;
		    if (s.equals("null"))
			setMouseMode(null) ;
		    else {
			MouseMode mouse_mode = 
			    (MouseMode)mouse_modes.get(s) ;
			if (mouse_mode == null)
			    Debug.warning("Unknown mouse mode: "+s);
			else if (mouse_mode != current_mouse_mode)
			    setMouseMode(mouse_mode);
		    }
		}
		else Debug.warning("Unknown command: "+c_cmd);
	    }
	    catch (NoSuchElementException e) {
		Debug.warning("Invalid map controller command: " + c_cmd_string);
	    }
	    SDFPool.returnSDFStringTokenizer(st);
	}

    /**
     * Disables the old mode before enabling the new one; passing null leaves no mode current.
     */
    public void setMouseMode(MouseMode m)
	{
	    if (current_mouse_mode != null)
		current_mouse_mode.setEnabled(false);
	    current_mouse_mode = m;
	    if (current_mouse_mode != null)
		current_mouse_mode.setEnabled(true);
	}

    /**
     * Only move events update the stored position, and every event then goes to each enabled mode
     * in table order. The method always returns false, so the event is never reported as consumed.
     */
    public boolean handleMouseEvent(MouseEvent c_event)
	{
	    if (c_event.type == MouseEvent.TYPE_MOVE) {
		this.mouse_x = c_event.pos_x ;
		this.mouse_y = c_event.pos_y ;
	    }

	    Enumeration e = mouse_modes.elements();
	    while (e.hasMoreElements()) {
		MouseMode m = (MouseMode)e.nextElement();
		if (m.isEnabled())
		    m.handleMouseEvent(c_event) ;
	    }
	    return false ;
	}

    /**
     * Returns true only when the key has a mapping with a command for this edge. For example, a
     * mapping with only onPress consumes the press but not the release.
     */
    public boolean handleKeyEvent(KeyEvent c_event)
	{
	    if (c_event.type == KeyEvent.TYPE_PRESSED) {
		KeyMapping mapping = 
		    (KeyMapping)key_mappings.get(new Integer(c_event.code));
		if (mapping != null && mapping.on_press != null) {
		    performCommand(mapping.on_press);
		    return true ;
		}
	    }
	    else if (c_event.type == KeyEvent.TYPE_RELEASED) {
		KeyMapping mapping = 
		    (KeyMapping)key_mappings.get(new Integer(c_event.code));
		if (mapping != null && mapping.on_release != null) {
		    performCommand(mapping.on_release);
		    return true ;
		}	
	    }

	    return false ;
	}

    /**
     * Disables the current mode first, then disposes every mode and every key mapping.
     * key_mappings is left null, so addKeyMapping and handleKeyEvent must not be used after this.
     */
    public void dispose()
	{
	    setMouseMode(null);
	    Enumeration e = mouse_modes.elements();
	    while (e.hasMoreElements()) {
		MouseMode mode = (MouseMode)e.nextElement();
		mode.dispose();
	    }
	    default_mouse_mode = null;
	    
	    if (key_mappings != null) {
		e = key_mappings.elements();
		while (e.hasMoreElements()) {
		    KeyMapping m = (KeyMapping)e.nextElement();
		    m.dispose();
		}
		key_mappings = null;
	    }
	    super.dispose();
	}

}
