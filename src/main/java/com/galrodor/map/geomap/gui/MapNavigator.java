package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * MapNavigator - navigation class for MapComponent.
 * <p>
 * The class provides basic navigation methods on the map transformation.
 */
public class MapNavigator
{
/**
 * Command codes for navigateCommand(); any other value is ignored there.
 */
public static final int NAV_MOVE_UP = 1;
public static final int NAV_MOVE_UPRIGHT = 2;
public static final int NAV_MOVE_RIGHT = 3;
public static final int NAV_MOVE_DOWNRIGHT = 4;
public static final int NAV_MOVE_DOWN = 5;
public static final int NAV_MOVE_DOWNLEFT = 6;
public static final int NAV_MOVE_LEFT = 7;
public static final int NAV_MOVE_UPLEFT = 8;

public static final int NAV_ZOOM_IN = 9;
public static final int NAV_ZOOM_OUT = 10;

public static final int NAV_SET_NORTH = 11;
public static final int NAV_TURN_LEFT = 12;
public static final int NAV_TURN_RIGHT = 13;

public static final int NAV_HOME = 14;

public static final int NAV_EXIT = 15;

/**
 * Both references are cleared by dispose(), after which methods that reach the component or
 * renderable throw NullPointerException.
 */
MapComponent map_component = null;
StreetMapRenderable map_renderable = null;
int animation_time = 500;

boolean loading_enabled = true;
boolean synchronous_load = true;
/**
 * While set, navigateTo() skips animation and setTransformation() skips listeners and loading.
 */
boolean fast_rendering = false;
boolean animation = true;

/** factor of move per relative move with navigateRelative() */
double relative_move = 0.5;
/** scaling factor per relative scaling with navigateRelative() */
double relative_scale = 2.0;
/** Rotation per relative rotation with navigateRelative() */
double relative_rotate = 0.125;

/**
 * Listeners are kept unique by equals(), so adding one twice has no effect.
 */
java.util.Vector navigation_listeners = new java.util.Vector();

public MapNavigator(MapComponent component)
{
        map_component = component;
        map_renderable = map_component.getMapRenderable();
}

/**
 * Keys that are absent fall back to the same defaults as the field initializers.
 */
public void init(com.galrodor.sdf.SDFNode props, com.galrodor.map.geomap.util.locator.StreamLocator locator) throws Exception
{
        animation_time = props.getInteger("animationTime",500);
        animation = props.getBoolean("animationEnabled",true);
        relative_move = props.getDouble("relativeMove",0.5);
        relative_scale = props.getDouble("relativeScale",2.0);
        relative_rotate = props.getDouble("relativeRotate",0.125);
}

void dispose()
{
        map_component = null;
        map_renderable = null;
}

/**
 * Add a navigation listener.
 */
public void addNavigationListener(NavigationListener listener)
{
        if(navigation_listeners.indexOf(listener) < 0)
                navigation_listeners.addElement(listener);
}

public void removeNavigationListener(NavigationListener listener)
{
        navigation_listeners.removeElement(listener);
}

/**
 * Fire events to all registered event listeners.
 */
protected void fireNavigationEvent(int type,DrawPointTransformation transform)
{
        if(!navigation_listeners.isEmpty())
        {
                // Iteration stops at the first null returned, and every listener receives the same
                // event object.
                com.galrodor.map.geomap.util.ObjectEnumeration listeners =
                        com.galrodor.map.geomap.util.ThreadSafeEnumeration.vectorElements(navigation_listeners);

                NavigationEvent event = new NavigationEvent(type,transform);

                while(true)
                {
                        NavigationListener listener = (NavigationListener)listeners.nextObject();

                        if(listener == null) break;

                        listener.handleNavigationEvent(event);
                }
        }
}

/**
 * Enable fast rendering.
 * Also turn fast rendering off with false.
 */
public void enableFastRendering(boolean value)
{
        fast_rendering = value;
        // The field remembers the flag here; the render context is what makes rendering fast or
        // not.
        map_component.getRenderContext().setFastRendering(value);
}

public void enableLoading(boolean value)
{
        this.loading_enabled = value;
        // The renderable's auto load follows this flag, and doLoad() and stopDragMove() check it
        // too.
        map_renderable.enableAutoLoad(value);
}

public void enableSynchronousLoad(boolean value)
{
        // Only doLoad() reads this: true loads in the calling thread, false only requests loading.
        this.synchronous_load = value;
}

public boolean isLoadingEnabled()
{
        return(loading_enabled);
}

public void setAnimationTime(int time)
{
        this.animation_time = time;
}

public int getAnimationTime()
{
        return(animation_time);
}

/**
 * Get the current map transformation.
 * @return a clone of the current map transformation
 */
public DrawPointTransformation getTransformation()
{
        // Callers change this copy and pass it on; the displayed map changes only through
        // setTransformation() or an animation.
        return(map_renderable.getTransformation().cloneTransform());
}

/**
 * Do the map (feature database) loading in the target zoom.
 * The loading is depending on the current settings, i.e. a async-thread or
 * direct loaded (in the same thread).
 * The loading request will be ignored if loading is deactivated
 */
protected void doLoad(DrawPointTransformation transform)
{
        // With loading off, nothing is loaded and the transformation is still applied by the
        // caller.
        if(loading_enabled)
        {
                // Memory is checked here only when not animating; the animation task checks it
                // itself on its final frame.
                if(!animation)
                        map_renderable.checkClearMemory(transform);

                if(synchronous_load)
                {
                        try
                        {
                                map_renderable.load(map_component.getRenderEngine(),transform);
                        }
                        catch(Exception e)
                        {
                                // Load failures are printed and swallowed, so the caller still
                                // sets the new transformation.
                                e.printStackTrace();
                        }
                }
                else
                {
                        map_renderable.requestLoading(map_component.getRenderEngine(),transform);
                }
        }
}

/**
 * Set the destination transformation.
 * This command completely sets the point and scale of the map to
 * the provided transformation. There is no animation used.
 * Unless fast rendering is enabled, listeners are notified and loading is done first.
 */
public synchronized void setTransformation(DrawPointTransformation transform)
{
        // Listeners hear of the target and loading runs before the renderable takes the new
        // transformation.
        if(!fast_rendering)
        {
                fireNavigationEvent(NavigationEvent.TYPE_NEW_TRANSFORM,transform);

                doLoad(transform);
        }

        map_renderable.setTransformation(transform);
        map_renderable.requestRendering();
}

/**
 * Animated transformation of the current settings.
 */
public synchronized void animateTransformation(DrawPointTransformation target_transform)
{
        // Listeners are told the target before the animation starts, and get intermediate and
        // final events from the task.
        fireNavigationEvent(NavigationEvent.TYPE_NEW_TARGET_TRANSFORM,target_transform);

        // This is the live transformation; the task clones both source and target, so later
        // changes do not move the animation.
        DrawPointTransformation cur_transform = map_renderable.getTransformation();

        NavigationAnimationTask animation_task = new NavigationAnimationTask(this,map_renderable,
                        cur_transform,target_transform);

        animation_task.setDuration(animation_time);
        animation_task.setStartTimeNow();

        // Loading for the target starts before the animation is installed, so data can arrive
        // while it runs.
        doLoad(target_transform);

        map_renderable.setAnimationTask(animation_task);
}

/**
 * Navigate to the given transformation, animated if animation is enabled
 * and fast rendering is off.
 */
public void navigateTo(DrawPointTransformation target_transform)
{
        // Fast rendering forces an immediate jump even when animation is enabled.
        if(!fast_rendering && animation)
        {
                animateTransformation(target_transform);
        }
        else
        {
                setTransformation(target_transform);
        }
}

public void enableAnimation(boolean value)
{
        this.animation = value;
}

public boolean isAnimationEnabled()
{
        return(animation);
}

/* *********************************************** */
/* *************** Point methods ***************** */
/* *********************************************** */

/**
 * Move to the center of a target point.
 * The position is translated back to source coordinates.
 */
public void moveToTargetCoord(double x,double y)
{
        // The view point goes through the component's inverse matrix, if it has one, then the
        // inverse transformation; if that inversion fails, the map does not move.
        DrawPointTransformation trans = this.getTransformation();
        DoublePoint p = new DoublePoint(x,y);
        com.galrodor.map.geomap.geo.PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();

        if(inv_matrix != null) inv_matrix.apply(p);

        if(trans.inverseTransform(p))
        {
                trans.setPosition(p);
                this.navigateTo(trans);
        }
}

/**
 * Move to the center of a source point.
 */
public void moveToSourceCoord(double x,double y)
{
        DrawPointTransformation trans = this.getTransformation();

        trans.setPosition(x,y);
        this.navigateTo(trans);
}

/**
 * Set the current rotation.
 */
public void setRotation(double angle)
{
        DrawPointTransformation trans = this.getTransformation();
        trans.setRotation(angle);
        this.navigateTo(trans);
}

/**
 * Set the current position.
 */
public void setPosition(double x,double y)
{
        DrawPointTransformation trans = this.getTransformation();

        trans.setPosition(x,y);
        this.navigateTo(trans);
}

/**
 * Set the scale to an absolute metric size.
 */
public void setMetricSize(double metric_size)
{
        DrawPointTransformation trans = this.getTransformation();

        trans.setMetricSize(metric_size);
        this.navigateTo(trans);
}

/**
 * Zoom by a scale factor anchored at a position.
 */
public void zoomPos(double x,double y,double scale)
{
        DrawPointTransformation trans = this.getTransformation();
        DoublePoint p = new DoublePoint(x,y);
        com.galrodor.map.geomap.geo.PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();

        if(inv_matrix != null) inv_matrix.apply(p);

        // A scale below 1 zooms in and above 1 zooms out; zoomPosIn() passes 1/relative_scale, 0.5
        // with the default 2.0.
        trans.anchoredScaleRotateRelative(p.x,p.y,scale,0.0);
        this.navigateTo(trans);
}

public void zoomPosIn(double x,double y)
{
        zoomPos(x,y,1/relative_scale);
}

public void zoomPosOut(double x,double y)
{
        zoomPos(x,y,relative_scale);
}

/**
 * Zoom into a marked area.
 * This area is given in view coordinates.<br>
 * If the aspect ratio does not fit, the larger axis of the bounding
 * area is used to scale the maps view.
 */
public void zoomRectIn(double x,double y,double dx,double dy)
{
        // Centers on the middle of the rectangle and scales by the larger ratio so the whole
        // rectangle stays visible. Example: a 200x100 rectangle in an 800x600 target box gives
        // ratios 0.25 and 0.167, so the scale becomes 0.25.
        DrawPointTransformation trans = this.getTransformation();
        DoublePoint p = new DoublePoint(dx/2+x,dy/2+y);
        com.galrodor.map.geomap.geo.PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();

        if(inv_matrix != null) inv_matrix.apply(p);

        if(trans.inverseTransform(p))
        {
                // dx and dy must be non-zero and the target box non-empty, otherwise the factor is
                // infinite or NaN.
                double x_scale = dx/trans.getTargetBoundingBox().dx;
                double y_scale = dy/trans.getTargetBoundingBox().dy;

                trans.scaleRelative(Math.max(x_scale,y_scale));
                trans.setPosition(p);
                this.navigateTo(trans);
        }
}

/**
 * The inverse of zoomRectIn(): the current view shrinks into the rectangle. Example: 800x600 into
 * 200x100 gives ratios 4 and 6, so the scale becomes 6.
 */
public void zoomRectOut(double x,double y,double dx,double dy)
{
        DrawPointTransformation trans = this.getTransformation();
        DoublePoint p = new DoublePoint(dx/2+x,dy/2+y);
        com.galrodor.map.geomap.geo.PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();

        if(inv_matrix != null) inv_matrix.apply(p);

        if(trans.inverseTransform(p))
        {
                // dx and dy must be non-zero, otherwise the factor is infinite.
                double x_scale = trans.getTargetBoundingBox().dx/dx;
                double y_scale = trans.getTargetBoundingBox().dy/dy;

                trans.scaleRelative(Math.max(x_scale,y_scale));
                trans.setPosition(p);
                this.navigateTo(trans);
        }
}

/**
 * Starting a drag-move.
 */
public void startDragMove()
{
        // Tooltips stay off until stopDragMove() turns them back on.
        map_component.enableTooltipInteraction(false);
}

/**
 * Performing a drag movement of the map.
 * In each step the movement must be a relative move from source to target position.
 */
public void dragMove(double source_x,double source_y,double target_x,double target_y)
{
        // The live transformation is changed directly, without a copy, navigateTo(), animation or
        // loading.
        DrawPointTransformation transform = map_renderable.getTransformation();

        transform.solvePositionEquation(source_x,source_y,target_x,target_y);

        // Listeners get the live transformation object, not a copy.
        this.fireNavigationEvent(NavigationEvent.TYPE_INTERMEDIATE_TRANSFORM,transform);

        // Drag frames render fast; stopDragMove() switches back to full rendering.
        map_component.getRenderContext().setFastRendering(true);
        map_component.requestMapUpdate();
}

public void stopDragMove()
{
        // Memory is checked first, then full rendering and loading are requested, and listeners
        // hear of the final transformation last.
        map_component.getMapRenderable().checkClearMemory();

        map_component.getRenderContext().setFastRendering(false);
        map_component.requestMapUpdate();

        if(loading_enabled)
                map_component.requestLoading();

        this.fireNavigationEvent(com.galrodor.map.geomap.gui.NavigationEvent.TYPE_NEW_TRANSFORM,map_renderable.getTransformation());

        map_component.enableTooltipInteraction(true);
}

/* *********************************************** */
/* *************** Relative ********************** */
/* *********************************************** */

/**
 * General method for navigation relative to the current setting.
 * scale 1.0 is the current scale, a value greater than 1 means zoom-out, lower
 * zooms-in.
 */
public void navigateRelative(double move_x,double move_y,double scale_factor,double rotate_angle)
{
        // Move, scale and rotation are applied in this order on a copy, then one navigateTo()
        // applies the result.
        DrawPointTransformation transform = this.getTransformation();

        transform.moveRelative(move_x,move_y);
        transform.scaleRelative(scale_factor);
        transform.rotateRelative(rotate_angle);

        this.navigateTo(transform);
}

/**
 * Relative move in the window.
 */
public void moveRelative(double move_x,double move_y)
{
        this.navigateRelative(move_x,move_y,1.0,0.0);
}

/**
 * Rotate relative by angle.
 */
public void rotateRelative(double angle)
{
        this.navigateRelative(0,0,1.0,angle);
}

public void scaleRelative(double scale_factor)
{
        this.navigateRelative(0,0,scale_factor,0.0);
}

/**
 * Issues a navigation event.
 * @param command one of the defined event command modes.
 */
public void navigateCommand(int command)
{
        // Up is positive y and right is positive x; a turn left is a positive angle. With the
        // default relative_move of 0.5, NAV_MOVE_UP calls moveRelative(0, 0.5).
        if(command == NAV_MOVE_UP)              moveRelative(0,relative_move);
        else if(command == NAV_MOVE_UPRIGHT)    moveRelative(relative_move,relative_move);
        else if(command == NAV_MOVE_RIGHT)      moveRelative(relative_move,0);
        else if(command == NAV_MOVE_DOWNRIGHT)  moveRelative(relative_move,-relative_move);
        else if(command == NAV_MOVE_DOWN)       moveRelative(0,-relative_move);
        else if(command == NAV_MOVE_DOWNLEFT)   moveRelative(-relative_move,-relative_move);
        else if(command == NAV_MOVE_LEFT)       moveRelative(-relative_move,0);
        else if(command == NAV_MOVE_UPLEFT)     moveRelative(-relative_move,relative_move);

        else if(command == NAV_ZOOM_IN)         scaleRelative(1/relative_scale);
        else if(command == NAV_ZOOM_OUT)        scaleRelative(relative_scale);

        else if(command == NAV_SET_NORTH)       setRotation(0.0);
        else if(command == NAV_TURN_LEFT)       rotateRelative(relative_rotate);
        else if(command == NAV_TURN_RIGHT)      rotateRelative(-relative_rotate);

        else if(command == NAV_HOME)
        {
                // If the feature database has an empty bounding box, the view stays unchanged.
                BoundingBox bb = new BoundingBox();
                map_renderable.getFeatureDatabase().getBoundingBox(bb);
                if(!bb.isEmpty())
                        displayBoundingBox(bb);
        }

        else if(command == NAV_EXIT)
                map_component.dispose();
}

/**
 * Move to a feature.
 * Moves only the position without change of zoom level, without animation.
 */
public void moveToFeature(Feature feature)
{
        // Only the position changes; zoom and rotation stay. The view jumps without animation but
        // still notifies listeners unless fast rendering is on.
        DrawPointTransformation target_transform = getTransformation();
        BoundingBox bb = new BoundingBox();

        feature.shape.getBoundingBox(bb);

        // Example: a box at x=10 with dx=4 gives a center_x of 12.
        double center_x = bb.x+bb.dx/2;
        double center_y = bb.y+bb.dy/2;

        target_transform.setPosition(center_x,center_y);

        this.setTransformation(target_transform);
}

/**
 * Fits the feature's bounding box into the view, without animation.
 */
public void displayFeature(Feature feature)
{
        BoundingBox bb = new BoundingBox();

        feature.shape.getBoundingBox(bb);

        displayBoundingBox(bb);
}

/**
 * Display a bounding box, without animation.
 */
public void displayBoundingBox(BoundingBox bb)
{
        // Zoom and position come from setDisplayArea(); setTransformation() then applies them with
        // no animation.
        DrawPointTransformation target_transform = getTransformation();

        target_transform.setDisplayArea(bb);

        this.setTransformation(target_transform);
}

} // End: MapNavigator
