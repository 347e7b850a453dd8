/*
 * Mouse mode that turns presses, moves and releases into map navigation. A left drag draws a zoom
 * rectangle and a right drag draws an unzoom rectangle. A left click without dragging recenters
 * the map, the wheel zooms around the pointer, and two fingers pinch-zoom. With drag-to-move on, a
 * left drag pans the map instead. The state field records the gesture in progress: it is set on
 * press, used on move and consumed on release, and abortDrag resets it to idle. While idle, moves
 * track the hit zone under the pointer, and NavigationModeRenderable reads these fields to draw
 * the overlay.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponentEvent;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.street.HitZone;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class NavigationMode extends MouseMode
{
    // mouse button zoom : état 0 = idle ; 1 = map will be zoomed ;
    // 2 = map will be unzoomed
    static final int STATE_IDLE = 0 ;
    static final int STATE_ZOOM_IN = 1 ;
    static final int STATE_ZOOM_OUT = 2 ;
    /**
     * The pinch state is entered only from a two-finger press, and the drag-move state only from a
     * left press with drag-to-move on.
     */
    static final int STATE_ZOOM_PINCH = 3 ;
    static final int STATE_DRAG_MOVE = 4 ;

    // differentes valeurs sont stockées ici
    DoublePoint source = new DoublePoint() ;
    /**
     * Press point converted to map coordinates for drag-move; it is null when the inverse
     * transform fails, and dragging then does not move the map.
     */
    DoublePoint sourceInv = null ;
    /**
     * Current or release pointer position; together with source it spans the zoom rectangle.
     */
    DoublePoint target = new DoublePoint() ;
    DoublePoint pointBuffer = new DoublePoint() ; 
    /**
     * Pinch reference values: the screen midpoint of the two touches, that same point in map
     * coordinates, the initial finger distance, and the metric size at the moment of the press.
     */
    private DoublePoint multiScreenPosition;
    private DoublePoint multiCoordinate;
    private double multiLength;
    private double multiScale;

    // état courant
    int state = STATE_IDLE ;

    // les couleurs nécessaire
    RenderColor hit_color = RenderColor.BLUE ;
    RenderColor zoom_in_rect_color = RenderColor.RED ;
    RenderColor zoom_in_text_color = RenderColor.WHITE ;
    RenderColor zoom_out_rect_color = RenderColor.RED ;
    RenderColor zoom_out_text_color = RenderColor.WHITE ;

    RenderFont font = null ;

    // le renderable permettant d'afficher le(s) rectangle(s) de zoom
    NavigationModeRenderable renderable = new NavigationModeRenderable(this) ;

    // la zone courante de map : mise à jour par mouseMoved
    HitZone cur_zone = null ;

    /**
     * Set once the drag rectangle has grown past minZoomRectSize; a release after shrinking it
     * back is then neither a zoom nor a recenter.
     */
    boolean zoomrect_shown = false ;
    boolean move_when_dragged = false ;

    /**
     * Pixels the pointer must travel on either axis before a press becomes a drag; until then,
     * moves are ignored and a release acts as a click.
     */
    int dragTolerance = 20;
    /**
     * Both sides of the drag must exceed this many pixels for it to count as a rectangle.
     */
    int minZoomRectSize = 20;
    /**
     * The press that is waiting for the drag threshold; it is cleared to null once dragging
     * starts.
     */
    MouseEvent downEvent = null;

    public NavigationMode() 
	{
	    multiScreenPosition = new DoublePoint();
	    multiCoordinate = new DoublePoint();
	    multiLength = 0;
	    multiScale = 0;
	}

    /**
     * init method of the Initializable interface.
     */
    public void init(SDFNode arguments, StreamLocator resource_locator) throws Exception
	{
	    super.init(arguments, resource_locator);

	    hit_color = SDFUtil.getColor(arguments, "hitColor", 
					 RenderColor.BLUE);

	    // Rectangle colors are read without defaults. Label colors and the font are read only when
	    // withLabel is true, and with no font the rectangle is drawn without a label.
	    zoom_in_rect_color = SDFUtil.getColor(arguments, "zoomInColor") ;
	    zoom_out_rect_color = SDFUtil.getColor(arguments, "zoomOutColor") ;

	    if(arguments.getBoolean("withLabel", true))
	    {
		zoom_in_text_color = 
		    SDFUtil.getColor(arguments, "zoomInTextColor") ;
		zoom_out_text_color = 
		    SDFUtil.getColor(arguments, "zoomOutTextColor") ;
		font = SDFUtil.getFont(arguments, "font", null) ;
	    }

	    // Goes through enableMoveWhenDragged so that any gesture state is reset as well.
	    enableMoveWhenDragged(arguments.getBoolean("moveWhenDragged", false));
	    minZoomRectSize = arguments.getInteger("minZoomRectSize", 20);
	    dragTolerance = arguments.getInteger("dragTolerance", 20);
	}

    /**
     * Aborts any gesture first, so a drag started under one behavior is not finished under the
     * other.
     */
    public void enableMoveWhenDragged(boolean flag)
	{
	    abortDrag();
	    move_when_dragged = flag;
	}

    public void setMapController(MapControllerInteraction c) 
	{
	    super.setMapController(c) ;
	}

    /**
     * Enabling adds the overlay renderable; disabling aborts any gesture and removes it. Both
     * happen only when a map component is reachable.
     */
    public void setEnabled(boolean flag) 
	{
	    super.setEnabled(flag) ;

	    if (flag != isEnabled())
		return ;

	    if (hasValidMapComponent()) {
		if (flag) {
		    getMapComponent().addOverlayRenderable(renderable) ;
		}
		else  {
		    abortDrag() ;
		    getMapComponent().removeOverlayRenderable(renderable) ;
		}
	    }
	}

    /**
     * With drag-to-move, starts a navigator drag anchored at the press point in map coordinates.
     * Otherwise it only requests an overlay redraw so the rectangle appears.
     */
    private void startDrag(MouseEvent c_event)
	{
	    if (move_when_dragged) {
		getNavigator().startDragMove();	
		if (sourceInv == null)
		    sourceInv = new DoublePoint() ; 
		sourceInv.x = c_event.pos_x ; 
		sourceInv.y = c_event.pos_y ;
		if (!getMapComponent().getMapRenderable().getTransformation().
		    inverseTransform(sourceInv))
		    sourceInv = null ;
	    }
	    else
		getMapComponent().requestOverlayUpdate() ; 
	}

    /**
     * With drag-to-move, moves the map so the anchored map point follows the pointer. Otherwise it
     * updates target and redraws the rectangle.
     */
    private void moveDrag(MouseEvent c_event)
	{
	    if (move_when_dragged) {
		if (sourceInv != null)
		    getNavigator().dragMove(sourceInv.x, sourceInv.y, 
					    c_event.pos_x, c_event.pos_y);
	    }
	    else {
		target.x = c_event.pos_x ; target.y = c_event.pos_y ;
		getMapComponent().requestOverlayUpdate() ;
		
		if (isDragRectangle())
		    zoomrect_shown = true;
	    }
	}

    /**
     * Redraws only when a rectangle may be on screen, then forgets the hovered zone and returns to
     * idle; downEvent is left as it is.
     */
    private void abortDrag()
	{
	    if ((state == STATE_ZOOM_IN || state == STATE_ZOOM_OUT) 
		    && hasValidMapComponent())
		getMapComponent().requestOverlayUpdate() ;
	    cur_zone = null ;
	    state = STATE_IDLE ;
	}


     public boolean handleMouseEvent(MouseEvent c_event) 
	{
	    if (c_event.type == MouseEvent.TYPE_PRESS) 
		mousePressed(c_event) ;
	    
	    else if (c_event.type == MouseEvent.TYPE_RELEASE) 
		mouseReleased(c_event) ;
	    
	    else if (c_event.type == MouseEvent.TYPE_MOVE) 
		mouseMoved(c_event) ;

	     return false ;
	}

    /**
     */
    public void mousePressed(MouseEvent c_event)
	{
	    if (c_event.button == MouseEvent.BUTTON_LEFT) {
		// A press while a hit zone is hovered starts no gesture, so the release can select that
		// zone.
		if (cur_zone == null) {
		    if (state == STATE_IDLE) {
			if(move_when_dragged)
				state = STATE_DRAG_MOVE;
			else
				state = STATE_ZOOM_IN ;
			downEvent = c_event;

			source.x = c_event.pos_x ; source.y = c_event.pos_y ;
			zoomrect_shown = false ;
			target.setTo(source) ;
		    }
		    else if (state == STATE_ZOOM_OUT)
			abortDrag() ;
		}
	    }
	    else if (c_event.button == MouseEvent.BUTTON_RIGHT) {
		if (cur_zone == null) {
		    if (state == STATE_IDLE) {
			// With drag-to-move on, a right press starts nothing.
			if(!move_when_dragged) {
				state = STATE_ZOOM_OUT ;
				downEvent = c_event;
				source.x = c_event.pos_x ; source.y = c_event.pos_y ;
				target.setTo(source) ;
			}
		    }
		    else if (state == STATE_ZOOM_IN)
			abortDrag() ;
		}
	    }
	    else if (c_event.button == MouseEvent.BUTTON_MULTI) {
		// two-finger press: remember center and distance for pinch zoom
		final double x1 = c_event.pos_x;
		final double y1 = c_event.pos_y;
		final double x2 = c_event.pos_x2;
		final double y2 = c_event.pos_y2;
		// Example: touches at (100,200) and (300,200) give a midpoint of (200,200) and a distance
		// of 200.
		multiScreenPosition.x = (x1+x2)/2;
		multiScreenPosition.y = (y1+y2)/2;
		multiCoordinate.x = multiScreenPosition.x;
		multiCoordinate.y = multiScreenPosition.y;

		// Pinching starts only when the midpoint maps to a map position; animation is then turned
		// off and fast rendering on until release.
		if(getMapComponent().screenToMap(multiCoordinate)) {
		    multiLength = Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
		    multiScale = getNavigator().getTransformation().getMetricSize();

		    getNavigator().enableAnimation(false);
		    getNavigator().enableFastRendering(true);

		    // abortDrag must run before the state assignment, because it resets state to idle.
		    abortDrag();
		    state = STATE_ZOOM_PINCH;
		}
	    }
	    else if (c_event.button == MouseEvent.BUTTON_WHEEL_UP) {
		abortDrag() ;
		getNavigator().zoomPosIn(c_event.pos_x, c_event.pos_y);
	    }
	    else if (c_event.button == MouseEvent.BUTTON_WHEEL_DOWN) {
		abortDrag() ;
		getNavigator().zoomPosOut(c_event.pos_x, c_event.pos_y);
	    }
	    else 
		abortDrag() ;
	}

    /**
     * Example: with minZoomRectSize at 20, a drag of 30 by 15 pixels is not a rectangle, because
     * dy is not above 20.
     */
    public boolean isDragRectangle()
	{
	    double dx = Math.abs(target.x - source.x);
	    double dy = Math.abs(target.y - source.y);

	    return dx > minZoomRectSize && dy > minZoomRectSize;
	}

    /**
     */
    public void mouseReleased(MouseEvent c_event) 
	{
	    // A left release over a hovered zone only fires the selection event and leaves the state
	    // unchanged.
	    if (cur_zone != null && c_event.button == MouseEvent.BUTTON_LEFT) {
		// fire an event on the map component
		MapComponentEvent event = 
		    new MapComponentEvent(MapComponentEvent.TYPE_HIT_ZONE_SELECTED, cur_zone);
		getMapComponent().fireMapComponentEvent(event) ;
		return ;
	    }

	    if (state == STATE_IDLE)
		return ;

	    // The state is saved here because abortDrag resets it to idle.
	    int cur_state = state ;

	    abortDrag() ;
	    target.x = c_event.pos_x ; 
	    target.y = c_event.pos_y ;

	    if (cur_state == STATE_ZOOM_IN) {
		double dx = Math.abs(target.x - source.x);
		double dy = Math.abs(target.y - source.y);
		// Example: dragging from (50,50) to (150,120) zooms into the 100 by 70 box at (50,50),
		// while dragging from (150,120) to (50,50) unzooms with the same box.
		if (isDragRectangle()) {
		    // si le rect est inversé par rapport à l'orientation de la carte
		    // alors ce n'est pas un zoom de centrage mais un unzoom
		    if (source.x < target.x)
			getNavigator().zoomRectIn(Math.min(source.x, target.x), 
						  Math.min(source.y, target.y), 
						  dx, dy);
		    else
			getNavigator().zoomRectOut(Math.min(source.x, target.x), 
						   Math.min(source.y, target.y), 
						   dx, dy);
		}
		else if(!zoomrect_shown) {
		    // déplacement centré sur la position du bouton
		    getNavigator().moveToTargetCoord(source.x, source.y);
		}
	    }
	    else if (cur_state == STATE_ZOOM_OUT) {
		double dx = Math.abs(target.x - source.x);
		double dy = Math.abs(target.y - source.y);
		if (isDragRectangle()) {
		    getNavigator().zoomRectOut(Math.min(source.x, target.x), 
					       Math.min(source.y, target.y), 
					       dx, dy);
		}
	    }
	    else if (cur_state == STATE_ZOOM_PINCH) {
		// Ends a pinch by restoring normal rendering, committing the live transformation through
		// navigateTo, and then re-enabling animation.
		getNavigator().enableFastRendering(false);
		getNavigator().navigateTo(getNavigator().getTransformation());
		getNavigator().enableAnimation(true);
	    } else if (cur_state == STATE_DRAG_MOVE && downEvent == null) {
		// Stops a navigator drag only when one was started, which is the case once passing the
		// tolerance has cleared downEvent.
		getNavigator().stopDragMove();
	    }
	}
 
    public void mouseMoved(MouseEvent e) 
	{
	    // While idle, tracks the hit zone under the pointer and redraws only when that zone
	    // changes.
	    if (state == STATE_IDLE) {
		HitZone zone
		    = getMapComponent().getMapRenderable().getHitZoneAt(e.pos_x, e.pos_y) ;
		
		// permet de gérer la couleur du cadre lors du survol
		// des zones
		if (cur_zone != zone) {
		    cur_zone = zone ;
		    getMapComponent().requestOverlayUpdate() ;
		}
	    }else if(state == STATE_ZOOM_PINCH){
		//Compute the zoom factor (relative) and set the metric size with it.
		final double x1 = e.pos_x;
		final double y1 = e.pos_y;
		final double x2 = e.pos_x2;
		final double y2 = e.pos_y2;
		double length = Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));

		// Example: fingers 200 apart at the press and 400 apart now give 0.5, halving the metric
		// size recorded at the press.
		final double zoomRatio = multiLength / length;

		getNavigator().setMetricSize(multiScale * zoomRatio);
		//Set the transformation to get the good position.
		final DrawPointTransformation transform = getNavigator().getTransformation();
		// Places the map point that was under the initial midpoint back at that same screen spot,
		// so the pinch scales around it.
		transform.solvePositionEquation(multiCoordinate.x, multiCoordinate.y,
		    multiScreenPosition.x, multiScreenPosition.y);
		//Move to the new position.
		getNavigator().navigateTo(transform);

	    }else if(downEvent != null) {
		// The first move beyond dragTolerance on either axis starts the drag from the press point
		// and applies this move; smaller moves are ignored.
		if (Math.abs(e.pos_x - downEvent.pos_x) > dragTolerance
		    || Math.abs(e.pos_y - downEvent.pos_y) > dragTolerance) {
		    startDrag(downEvent);
		    moveDrag(e);
		    downEvent = null;
		}
	    } else {
		// Once a drag has started, each further move continues it.
		moveDrag(e);
	    }
	}
}
