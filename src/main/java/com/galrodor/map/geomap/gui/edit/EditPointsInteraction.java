/*
 * Lets the user edit the points of one editable map feature at a time. A single left click picks
 * the feature. Pressing on a handle selects a point, and dragging moves it. Double-clicking on the
 * outline inserts a point, and Delete removes the selected point, or the whole feature when only
 * one point is left. Edits are made live on a map-coordinate copy of the geometry (feature_geo).
 * featureChanged then writes them to the feature database and reloads the copy from the shape. The
 * inner renderable draws the outline and handles and keeps the screen-space hit boxes that presses
 * are tested against, so point picking depends on the latest render.
 */
package com.galrodor.map.geomap.gui.edit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapInteraction;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

import java.util.Vector;

public class EditPointsInteraction extends MapInteraction
                                   implements MouseListener, KeyListener
{
    /**
     * Currently selected feature, or null; a click only puts a feature here if the database
     * reports it as editable.
     */
    Feature   feature              = null;
    /**
     * Index into feature_geo of the point hit by the last left press, or -1 for none; it is also
     * used as the shape's point index when committing a drag or deleting.
     */
    int       selected_point_index = -1;
    /**
     * True only between a left press that hit a point and the following release; while set, mouse
     * moves relocate that point.
     */
    boolean   drag                = false;
    /**
     * Working copy of the feature's geometry in map coordinates; drags change it before the shape
     * does, and featureChanged refreshes it from the shape.
     */
    DoubleGeometry feature_geo    = new DoubleGeometry();
    /**
     * Scratch geometry holding the screen-space version of feature_geo, overwritten on every
     * render and outline hit test.
     */
    DoubleGeometry tmp_geo        = new DoubleGeometry();
    /**
     * Reused point for turning mouse positions into map coordinates without an allocation per
     * event.
     */
    DoublePoint    p              = new DoublePoint();
    
    EditPointsRenderable edit_renderable = null;
    
    Object    feature_semaphore  = new Object();
    
    public EditPointsInteraction()
    {
        edit_renderable = new EditPointsRenderable(this);
    }
    
    public void enable(MapComponent map_component)
    {
        super.enable(map_component);
        // The overlay is registered here and removed in disable, so handles are drawn only while
        // the interaction is enabled.
        map_component.addOverlayRenderable(edit_renderable);
    }
    
    public void disable()
    {
        feature = null;
        drag   = false;
        map_component.removeOverlayRenderable(edit_renderable);
        super.disable();
    }

    
    public void reset()
    {
        feature           = null;
        drag              = false;
        // The renderable stays registered; with feature null its render draws nothing, so this
        // redraw just clears the handles.
        edit_renderable.requestRendering();
    }
    
    protected void featureChanged(Feature feature)
    {
        // A database failure is only printed; the geometry is still reloaded and the map updated
        // below.
        try 
        {
            map_component.getFeatureDatabase().editUpdateFeature(feature);
        } catch(Exception e) { e.printStackTrace(); }
        
        // Reloading the copy from the shape keeps feature_geo indices in step with the shape after
        // an insert or a removal.
        feature.shape.getGeometry(feature_geo);
        map_component.requestMapUpdate();
        
    }
    

    /**
     * Deletes the feature from the database and clears the selection. A failure is printed and
     * the selection is kept.
     */
    protected void removeFeature(Feature feature)
    {
        try
        {
            map_component.getFeatureDatabase().editRemoveFeature(feature);
        } catch(Exception e) { e.printStackTrace(); return; }
        this.feature      = null;
        drag              = false;
        map_component.requestMapUpdate();        
    }
    
    /**
     * Finds the segment of the feature's line or area primitives nearest to map point (x, y) and
     * inserts a new point there. Segment j to j+1 gives insertion index j+1, placing the point
     * between them. For an area, the closing segment from the last vertex back to the first gives
     * next_i, placing the point after that ring's last vertex. Example: a line at indices 3..5
     * (i=3, next_i=6) tests segments 3-4 and 4-5; if 4-5 is nearest, the point is inserted at 5.
     */
    protected void addPointAtNearest(double x, double y)
    {
        // nextPrimitive(0) finds the start of the first primitive; each pass then jumps to the
        // next start, and primitives of other types are passed over untested.
        int i=feature_geo.nextPrimitive(0);
        double dist     = Double.POSITIVE_INFINITY;
        int    dist_idx = -1;
        while(i<feature_geo.size)
        {
            int next_i = feature_geo.nextPrimitive(i+1);
            int type   = feature_geo.types[i];
            if (type == DoubleGeometry.TYPE_LINE) // open primitive
            {
                for(int j=i;j<next_i-1;j++)
                {
                    double  temp_dist = GeometryUtils.getLineDistance(feature_geo.x[j  ], feature_geo.y[j  ],
                                                                      feature_geo.x[j+1], feature_geo.y[j+1],
                                                                      x, y);
                    // The strict comparison keeps the first of equally near segments.
                    if (temp_dist < dist)
                    {
                        dist_idx  = j + 1;
                        dist      = temp_dist;
                    }
                }
            } else if ((type == DoubleGeometry.TYPE_AREA) || (type == DoubleGeometry.TYPE_AREA_PART)) // closed primitives
            {
                for(int j=i;j<next_i;j++)
                {
                    double  temp_dist;
                    if (j==next_i-1)
                        temp_dist = GeometryUtils.getLineDistance(feature_geo.x[next_i-1], feature_geo.y[next_i-1],
                                                                  feature_geo.x[i     ], feature_geo.y[i     ],
                                                                  x, y);
                    else
                        temp_dist = GeometryUtils.getLineDistance(feature_geo.x[j  ], feature_geo.y[j  ],
                                                                  feature_geo.x[j+1], feature_geo.y[j+1],
                                                                  x, y);
                    if (temp_dist < dist)
                    {
                        dist_idx  = j + 1;
                        dist      = temp_dist;
                    }
                }
            }
            i = next_i;
        }
        
        // With no line or area segments dist_idx stays -1 and nothing is inserted.
        if (dist_idx >= 0)
        {
            DoubleRefGeometryShape shape = (DoubleRefGeometryShape) feature.shape;
            // The feature_geo index is used directly as the shape's insertion index, with a plain
            // coordinate type.
            shape.insertPoint(dist_idx, DoubleGeometry.TYPE_COORD, x, y);
            featureChanged(feature);
        }
    }
    
    /*******************************************************************************************************
     * mouse listener events
     *******************************************************************************************************/
    public boolean handleMouseEvent(MouseEvent event)
    {
        // A single left click outside the current geometry switches the selection; a click on a
        // handle or within the outline tolerance keeps it, so pressing on a handle never
        // deselects.
        if ((event.type==MouseEvent.TYPE_CLICK) && (event.click_count==1)) // single click
        {
            if (event.button==MouseEvent.BUTTON_LEFT)
            {
                if (!edit_renderable.isOverGeometry(event.pos_x, event.pos_y))
                {
                    /* click outside of the edited geometry -> select the editable feature under the cursor */
                    Feature new_feature = map_component.getFeatureAt(event.pos_x, event.pos_y);
                    if (new_feature != null)
                    {
                        if (!map_component.getFeatureDatabase().isEditable(new_feature))
                            new_feature = null;
                    }
                    
                    // Covers both re-clicking the selected feature and clicking empty or
                    // non-editable space while nothing is selected.
                    if (new_feature==feature)
                        return true; // event handled and satisfied -> exit
                    
                    if (new_feature != feature)
                    {
                        // new feature changed -> redraw map
                        feature   = new_feature;
                        if (feature!=null)
                            feature.shape.getGeometry(feature_geo);
                        edit_renderable.requestRendering();
                    }
                }
                return true;
            } else if (event.button==MouseEvent.BUTTON_RIGHT)
            {
                if (feature != null)
                {
                    feature = null;
                    edit_renderable.requestRendering();
                }
                return true;
            }
        } else if ((event.type==MouseEvent.TYPE_CLICK) && (event.click_count==2)) // double click
        {
            // After inserting, a double click falls through to return false.
            if ((event.button==MouseEvent.BUTTON_LEFT) && edit_renderable.isOverGeometryOutline(event.pos_x, event.pos_y))
            {
                p.x = event.pos_x;
                p.y = event.pos_y;
                // Mouse positions are screen pixels; the navigator's inverse transformation turns
                // them into the map coordinates feature_geo holds.
                map_component.getMapNavigator().getTransformation().inverseTransform(p);
                addPointAtNearest(p.x, p.y);
            }
        } else if (event.type == MouseEvent.TYPE_PRESS) // button pressed
        {
            if (event.button==MouseEvent.BUTTON_LEFT)
            {
                // Hit testing uses the boxes from the last render; a press outside every handle
                // gives -1, which ends any point selection.
                int new_selected_point_index = edit_renderable.getPointIndex(event.pos_x, event.pos_y);
                if (new_selected_point_index != selected_point_index)
                {
                    selected_point_index = new_selected_point_index;
                    edit_renderable.requestRendering();
                }
                // Dragging starts only on a handle, so after a press elsewhere mouse moves have no
                // effect.
                drag = (selected_point_index>=0);
                return true;
            }
        } else if (event.type == MouseEvent.TYPE_RELEASE) // button released
        {
            if ((event.button==MouseEvent.BUTTON_LEFT) &&
                    (feature != null) && drag)
            {
                // The dragged position lives only in feature_geo until here; this writes it into
                // the shape, and featureChanged commits it and reloads the copy.
                DoubleRefGeometryShape shape = (DoubleRefGeometryShape) feature.shape;
                shape.setPoint(selected_point_index, feature_geo.x[selected_point_index], feature_geo.y[selected_point_index]);
                drag = false;
                featureChanged(feature);
            }
        } else if (event.type == MouseEvent.TYPE_MOVE) // mouse moved
        {
            // Each move overwrites the selected point in the working copy and redraws, leaving the
            // shape and database untouched until release.
            if (drag)
            {
                p.x = event.pos_x;
                p.y = event.pos_y;
                map_component.getMapNavigator().getTransformation().inverseTransform(p);
                feature_geo.x[selected_point_index] = p.x;
                feature_geo.y[selected_point_index] = p.y;
                edit_renderable.requestRendering();
            }
        }
        
        return false;
    }
    
    public boolean handleKeyEvent(KeyEvent event)
    {
        boolean handled = false;
        if ((event.type == KeyEvent.TYPE_PRESSED) &&
                (event.code == KeyEvent.CODE_DELETE)) // delete key pressed
        {
            // Delete is reported as handled even when nothing is selected.
            if ((feature != null) &&
                    (selected_point_index>=0))
            {
                DoubleRefGeometryShape shape = (DoubleRefGeometryShape) feature.shape;
                // Example: a shape with one point is removed entirely through removeFeature rather
                // than left empty; with three points the selected one goes and two remain.
                if (shape.size == 1)
                {
                    /* currently only one point left -> remove it
                     * -> remove feature */
                    removeFeature(feature);
                } else
                {
                    shape.removePoint(selected_point_index);
                    // Points after the removed one shift down an index, so the selection is
                    // cleared instead of pointing at a different point.
                    selected_point_index = -1;
                    drag = false;
                    featureChanged(feature);
                }
            }
            handled = true;
        }
        
        return handled;
    }
    
    
    class EditPointsRenderable extends Renderable
    {
        /**
         * Hit boxes (PointEntry) of the handles drawn by the last render, in screen coordinates;
         * points outside the render bounds get none and cannot be picked.
         */
        Vector points = new Vector();
        EditPointsInteraction interaction = null;
        
        public EditPointsRenderable(EditPointsInteraction interaction)
        {
            this.interaction = interaction;            
        }
        
        public int getPointIndex(double x, double y)
        {
            if (interaction.feature != null)
            {
                // Boxes are checked in index order, so where handles overlap the lowest point
                // index wins.
                for(int i=0;i<points.size();i++)
                {
                    PointEntry entry = (PointEntry) points.elementAt(i);
                    if (entry.contains(x, y))
                        return entry.index;
                }
                return -1;
            } else return -1;
        }
        
        public boolean isOverGeometryOutline(double x, double y)
        {
            if (interaction.feature == null)
                return false;
            DrawPointTransformation transform = interaction.map_component.getMapRenderable().getTransformation();
            
            // Testing in screen pixels keeps the tolerance below the same at every zoom.
            transform.transformGeometry(interaction.feature_geo, interaction.tmp_geo);
            double dist = GeometryUtils.getGeometryDistance(interaction.tmp_geo, x, y);
            
            // Within 2 pixels of the outline counts as over it; a distance of Double.MAX_VALUE is
            // treated as no match.
            return ((dist != Double.MAX_VALUE) && (dist<=2));
        }
        
        /**
         * Tells single clicks whether the cursor is on a handle or the outline, in which case the
         * current selection is kept.
         */
        public boolean isOverGeometry(double x, double y)
        {
            if (interaction.feature == null)
                return false;
            else if (getPointIndex(x, y)>=0)
                return true;
            else if (isOverGeometryOutline(x, y))
                return true;
            else return false;
        }
        
        protected void render(RenderContext context, RenderEngine engine) 
        {
            if (interaction.feature != null)
            {
                DrawPointTransformation transform = interaction.map_component.getMapRenderable().getTransformation();

                /* render the outline of the geometry */
                transform.transformGeometry(interaction.feature_geo, interaction.tmp_geo);
                engine.setColor(RenderColor.BLACK);
                engine.setPolylineWidth(1);
                engine.renderGeometryOutline(interaction.tmp_geo);

                /* re-transform the geometry to render the points*/
                interaction.tmp_geo.copyFrom(interaction.feature_geo);
                transform.transformPoints(interaction.tmp_geo);

                /* render the geometry points */
                BoundingBox bb = engine.getRenderBounds();
                // Boxes are rebuilt on every render, so picking matches what was last drawn.
                points.removeAllElements();
                for(int i=0;i<interaction.tmp_geo.size;i++)
                {
                    double x = interaction.tmp_geo.x[i];
                    double y = interaction.tmp_geo.y[i];

                    if (bb.contains(x, y))
                    {
                        if (i == interaction.selected_point_index)
                            engine.setColor(RenderColor.GREEN);
                        else
                            engine.setColor(RenderColor.RED);
                        // Each handle is a 5 by 5 pixel square starting 2 pixels left of and above
                        // the point; a point at (100, 50) covers 98..103 by 48..53, and that same
                        // square becomes its hit box.
                        engine.renderFilledRectangle(x-2, y-2, 5, 5);
                        engine.setColor(RenderColor.BLACK);
                        engine.renderRectangle(x-2, y-2, 5, 5);

                        points.addElement(new PointEntry(x - 2, y - 2, 5, 5, i));
                    }
                }
            }
        }
    }
}
