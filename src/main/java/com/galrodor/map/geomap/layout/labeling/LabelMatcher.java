/*
 * Decides whether a new label may be placed by testing it against the viewport bounds, a list of
 * fixed obstacles (constraints) and the labels already accepted, and keeps the accepted labels for
 * painting. A LabelGenerator feeds candidates through addFirstMatching, which keeps the first one
 * that matchLabel accepts; matchBoundingBox runs the same tests for a plain rectangle. Each check
 * first skips far-away items by box overlap and only then asks the item for a finer part-wise
 * test. reset hands constraints back to labelConstraintPool and empties both lists, so it belongs
 * between layouts.
 */
package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.pool.LabelConstraintPool;

public class LabelMatcher
 {
  private ObjectBuffer constraints = new ObjectBuffer();
  protected ObjectBuffer labels = new ObjectBuffer();
  private BoundingBox bounds = null;

  /**
   * Holds a candidate that matchLabel rejected, handed back to the generator so its instance is
   * refilled rather than reallocated. It is cleared once a label is accepted so the stored label
   * is never overwritten.
   */
  private Label label_holder = null;
  public LabelConstraintPool labelConstraintPool = new LabelConstraintPool();

  int labels_matched = 0;

  public LabelMatcher()
   {
    reset();
   }

  public void dispose()
	{	
		constraints.clear ();
		constraints = null;
		
		labels.clear();
		labels = null;
		
		try {
			labelConstraintPool.close ();
		} catch (Exception e) {}
	}
	
  public void reset()
   {
    // Only constraints go back to the pool; labels are dropped from the list without being pooled.
    int constraintSize = constraints.size;
    for (int co = 0; co < constraintSize; co++)
	  labelConstraintPool.put ((LabelConstraint) constraints.obj [co]);
	labels.clear ();

    constraints.clear ();
   }

  public void setBounds(BoundingBox argBounds)
   {
    bounds = argBounds;
   }

  /**
   * Returns true when bb lies fully inside bounds and touches no constraint or label. An item
   * without parts (parts_num 0) blocks on box overlap alone; otherwise its own part test decides.
   */
  public boolean matchBoundingBox(BoundingBox bb)
   {
    double min_x = bb.x;
    double min_y = bb.y;
    double max_x = bb.x + bb.dx;
    double max_y = bb.y + bb.dy;

    if (bounds != null)
     {
      if (
	min_x < bounds.x ||
	min_y < bounds.y ||
	max_x > bounds.x + bounds.dx ||
	max_y > bounds.y + bounds.dy  ) return false;
     }

	int i;
    for (i = 0; i < constraints.size; i++)
     {
      LabelConstraint c = (LabelConstraint) constraints.obj [i];
      if (min_x > c.max_x || min_y > c.max_y || c.min_x > max_x || c.min_y > max_y) continue;
      if (c.parts_num == 0 || c.intersectsBoundingBox(min_x, min_y, max_x, max_y))
		return false;
     }

    for (i = 0; i < labels.size; i++)
     {
      Label label = (Label) labels.obj [i];
      if (min_x > label.max_x || min_y > label.max_y || label.min_x > max_x || label.min_y > max_y) continue;
      if (label.parts_num == 0 || label.intersectsBoundingBox(min_x, min_y, max_x, max_y))
      			return false;
     }

   return true;
  }

  public boolean matchLabel(Label label)
   {
    labels_matched++;

    if (bounds != null)
     {
      if (
	label.min_x < bounds.x ||
	label.min_y < bounds.y ||
	label.max_x > bounds.x + bounds.dx ||
	label.max_y > bounds.y + bounds.dy  ) return false;
     }

    double min_x = label.min_x;
    double min_y = label.min_y;
    double max_x = label.max_x;
    double max_y = label.max_y;

    int c_size = constraints.size;
    
    Object c_obj [] = constraints.obj;
	int i;
    for (i = 0; i  < c_size; i++)
     {
      LabelConstraint c = (LabelConstraint) c_obj [i];
      if (min_x > c.max_x || min_y > c.max_y || c.min_x > max_x || c.min_y > max_y) continue;
      // Plain box overlap counts as a collision only when neither side has parts; otherwise the
      // label's part test against the constraint decides.
      if ((label.parts_num == 0 && c.parts_num == 0) || label.intersectsConstraint(c))
		return false;
     }

    int l_size = labels.size;
    Object l_obj [] = labels.obj;

    LabelTag tag = label.tag;
    if (tag == null)
     {
      for (i = 0; i  < l_size; i++)
       {
        Label l = (Label) l_obj [i];
        if (min_x > l.max_x || min_y > l.max_y || l.min_x > max_x || l.min_y > max_y) continue;
        if ((label.parts_num == 0 && l.parts_num == 0) || label.intersectsConstraint(l))
  	      return false;
       }
     }
    else
     {
      for (i = 0; i < l_size; i++)
       {
        Label l = (Label) l_obj [i];
          //find a distance
          double extension;
          // The margin is picked per pair: same tag and equal text uses
          // same_tag_same_label_distance, same tag with other text uses same_tag_distance, and any
          // other tag uses other_distance. A label without a tag uses no margin at all.
          if (label.tag == l.tag)
           {
            if (label.text != null && label.text.equals(l.text))
              extension = tag.same_tag_same_label_distance;
            else
              extension = tag.same_tag_distance;
           }
          else
            extension = tag.other_distance;

        // Boxes are grown by the margin. With extension 5, a candidate at min_x 100 beside a label
        // ending at max_x 97 is not skipped, since 100 > 102 is false, and goes on to
        // intersectsExtension.
        if (min_x > l.max_x+extension || min_y > l.max_y+extension || l.min_x > max_x+extension || l.min_y > max_y+extension ) continue;
        if ((label.parts_num == 0 && l.parts_num == 0) || label.intersectsExtension(l, extension))
		  return false;
       }
     }

    return true;
   }

  public void addLabelConstraint(LabelConstraint constraint)
   {
    constraints.addObject(constraint);
   }

  public void addLabel(Label label)
   {
    labels.addObject(label);
   }

  /**
   * Pulls candidates until one matches or the generator returns null, calling finishLabeling on
   * either exit; returns whether a label was added.
   */
  public boolean addFirstMatching(LabelGenerator generator)
   {
    while (true)
     {
      Label label = generator.nextLabel(label_holder);
      if (label == null) { generator.finishLabeling(); return false; }
      label_holder = label;
      if (matchLabel(label)) break;
     }
    addLabel(label_holder);
    label_holder = null;
    generator.finishLabeling();
    return true;
   }

  public void paintConstraints(RenderEngine engine)
   {
	int csize, lsize, i;
	
    engine.setColor(RenderColor.RED);
	engine.setPolylineWidth(1.0);
    for (i = 0, csize = constraints.size; i < csize; i++)
     {
      LabelConstraint constraint = (LabelConstraint) constraints.obj [i];
      constraint.paintConstraint(engine);
     }

    engine.setColor(RenderColor.BLUE);
    for (i = 0, lsize = labels.size; i < lsize; i++)
     {
      // Labels are drawn through the constraint painter in blue, after the constraints in red; the
      // green rectangle marks the bounds.
      LabelConstraint constraint = (LabelConstraint) labels.obj [i];
      constraint.paintConstraint(engine);
     }

	Debug.output("constraints=" + csize + "  labels=" + lsize);
    engine.setColor(RenderColor.GREEN);
    if (bounds != null) engine.renderRectangle(bounds.x, bounds.y, bounds.dx, bounds.dy);
   }

  public void paintLabels(RenderEngine engine)
   {
    labels_matched = 0;
	int i;
    for (i = 0; i < labels.size; i++)
     {
      Label label = (Label) labels.obj [i];
      label.paint(engine);
     }
   }

  public String toString()
   {
    String result = "LabelMatcher:\n";
    result += "  labels=" + labels + "\n";
    result += "  constraints=" + constraints;

    return result;
   }
 }
