/*
 * Produces upright, character-by-character labels along the line primitives of a DoubleGeometry.
 * startLabeling stores the text, font metrics and geometry and finds the first polyline. Each
 * nextLabel call then tries polylines in turn: it puts the middle character at the polyline's
 * halfway point and walks outward both ways, centring each character where the line leaves a box
 * around the previous one. Positions and bounding parts go into a reused BlockLineLabel, and
 * nextLabel returns null once no polylines remain.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineLabelGeneratorBlock extends LabelGenerator
 {
  RenderContext context;
  RenderEngine engine;
  RenderFont font;
  DoubleGeometry geometry;

  char [] label_chars;
  RenderColor text_color;
  RenderColor text_border_color;
  RenderColor text_shadow_color;

  int text_shadow_xoff = 1;
  int text_shadow_yoff = 1;

  String label = null;
  /**
   * The current polyline runs from line_start_index toward line_end_index, and both act as
   * exclusive stops for the character walks.
   */
  int line_start_index = 0;
  int line_end_index = 0;
  DoublePoint point = new DoublePoint();

  double char_ascent = 0;
  double char_descent = 0;
  double char_height = 0;

  public void init(SDFNode props, StreamLocator locator) throws Exception
   {
    super.init(props, locator);

    text_color = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
    text_border_color = SDFUtil.getColor(props, "textBorderColor", null);
    text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);

    text_shadow_xoff = props.getInteger("textShadowXOffset", 1);
    text_shadow_yoff = props.getInteger("textShadowYOffset", 1);
   }

  public boolean validLabel(String label)
   {
    return super.validLabel(label);
   }

 	protected void startLabeling(RenderContext context, RenderEngine argEngine, DoubleGeometry geometry, String argLabel, RenderFont argFont)
	 {
	  this.label = argLabel;
	  this.label_chars = argLabel.toCharArray();
	  this.font = argFont;
	  this.engine = argEngine;
	  this.context = context;
	  this.geometry = geometry;
      // Zeroed so initNextPolyline searches from the start of the geometry.
      line_end_index = 0;

	  // The font is set first so the ascent and descent read next belong to it.
	  engine.setFont(argFont);

	  char_ascent = engine.getFontAscent ();
	  char_descent = engine.getFontDescent ();
	  char_height = char_ascent + char_descent;

      initNextPolyline();
	 }

  protected void initNextPolyline()
   {
    // When no line remains, line_start_index is at or past geometry.size, which ends the loop in
    // nextLabel.
    line_start_index = geometry.nextIndex(line_end_index, DoubleGeometry.TYPE_LINE);
	if (line_start_index < geometry.size)
      line_end_index = geometry.nextPrimitive(line_start_index + 1);
   }

  /**
   * Walks vertices from start_index toward end_index, counting down when start lies above end. It
   * returns the first vertex whose segment from the previous point leaves the box, writing the
   * crossing to cur_point, or -1 if end_index is reached inside the box. Example: box x 90..110, y
   * 40..60, previous point (100, 50) and next vertex (120, 60) give y = 10 * 10 / 20 + 50 = 55, so
   * the crossing is (110, 55).
   */
  private int findCharPos(DoublePoint cur_point, int start_index, int end_index, double min_x, double min_y, double max_x, double max_y)
   {
    int index = start_index;

    double last_x = cur_point.x;
    double last_y = cur_point.y;

    while (index != end_index)
     {
      double next_x = geometry.x [index];
      double next_y = geometry.y [index];

      if (next_x < min_x)
       {
        cur_point.x = min_x;
        cur_point.y = (next_y - last_y) * (min_x - last_x)/(next_x - last_x) + last_y;
        if (cur_point.y >= min_y && cur_point.y <= max_y) return index;
       }

      if (next_x > max_x)
       {
        cur_point.x = max_x;
        cur_point.y = (next_y - last_y) * (max_x - last_x)/(next_x - last_x) + last_y;
        if (cur_point.y >= min_y && cur_point.y <= max_y) return index;
       }

      if (next_y < min_y)
       {
        cur_point.x = (next_x - last_x) * (min_y - last_y)/(next_y - last_y) + last_x;
        cur_point.y = min_y;
        if (cur_point.x >= min_x && cur_point.x <= max_x) return index;
       }

      if (next_y > max_y)
       {
        cur_point.x = (next_x - last_x) * (max_y - last_y)/(next_y - last_y) + last_x;
        cur_point.y = max_y;
        if (cur_point.x >= min_x && cur_point.x <= max_x) return index;
       }

      last_x = next_x;
      last_y = next_y;

      if (index > end_index) index--; else index++;
     }

    return -1;
   }

  /**
   * Centres the character on x and sets the baseline so the glyph box is centred on y. With ascent
   * 10 and descent 4 the height is 14, and y = 50 gives baseline 53 and a box from 43 to 57.
   */
  private void setCharPos(BlockLineLabel block_label, int index, double x, double y)
   {
    double cur_char_width = engine.getFontWidth(label_chars [index]);
    block_label.char_pos_x [index] = x - cur_char_width / 2;
    block_label.char_pos_y [index] = char_height / 2 + y - char_descent;
    block_label.addBBPart(x - cur_char_width / 2, y - char_height / 2, cur_char_width, char_height);
   }

  private boolean findCharsPos(BlockLineLabel block_label, DoublePoint cur_point, int point_start_index, int point_end_index, char last_char, int char_start_index, int char_end_index)
   {
    int char_index = char_start_index;

    double last_char_width = engine.getFontWidth(last_char);
    int point_index = point_start_index;

    while (char_index != char_end_index)
     {
      double cur_char_width = engine.getFontWidth(label_chars [char_index]);
      // The box half-width is the mean of the two widths, so neighbouring centres sit that far
      // apart: widths 8 and 6 give 7. The half-height is the ascent.
      double dx = (last_char_width + cur_char_width) / 2;
      double box_min_x = cur_point.x - dx;
      double box_min_y = cur_point.y - char_ascent;
      double box_max_x = cur_point.x + dx;
      double box_max_y = cur_point.y + char_ascent;

      point_index = findCharPos(cur_point, point_index, point_end_index, box_min_x, box_min_y, box_max_x, box_max_y);
      if (point_index < 0) return false;

      setCharPos(block_label, char_index, cur_point.x, cur_point.y);
      last_char_width = cur_char_width;

      // Counts down when char_end_index is below. An end of -1 walks back to the first character
      // and label_chars.length walks forward to the last; the end itself is excluded.
      if (char_index > char_end_index) char_index--; else char_index++;
     }

    return true;
   }

  /**
   * Writes the point half the polyline length in to p and returns the index GeometryUtils gives
   * for it; createLabel treats that index as the start of the segment holding the seed.
   */
  private int findSeed(DoublePoint p)
   {
    double length = GeometryUtils.getPolylineLength(geometry, line_start_index, line_end_index);
    return GeometryUtils.getPolylinePosition(geometry, line_start_index, line_end_index, 0.5 * length, p, null);
   }

  /**
   * Only the x step decides: a segment running toward smaller x counts as reversed, and y is
   * ignored.
   */
  private boolean isDirectionReverted(double x, double y)
   {
    return x < 0;
   }

  private boolean createLabel(BlockLineLabel block_label)
   {
    block_label.init(label, label_chars, this, font);

    // For "ROAD" the pivot is index 2, so characters 1 and 0 are placed on one side and 3 on the
    // other; a single character needs neither walk.
    int pivot_char_index = label_chars.length / 2;
    int start_index = findSeed(point);
    double seed_x = point.x;
    double seed_y = point.y;

    setCharPos(block_label, pivot_char_index, seed_x, seed_y);

    boolean revert = isDirectionReverted(geometry.x [start_index + 1] - geometry.x [start_index], geometry.y [start_index + 1] - geometry.y [start_index]);

    if (pivot_char_index > 0)
     {
      int start_pos, end_pos;
      // When the seed segment runs leftward the two walks swap direction, so the characters before
      // the pivot follow the line toward its end and the text still reads left to right.
      if (revert)
       {
        start_pos = start_index + 1;
        end_pos = line_end_index;
       }
      else
       {
        start_pos = start_index;
        end_pos = line_start_index - 1;
       }

      if (!findCharsPos(block_label, point, start_pos, end_pos, label_chars [pivot_char_index],
		     pivot_char_index - 1, -1)) return false;
     }

    if (pivot_char_index < label_chars.length - 1)
     {
      // The first walk moved point, so the second walk starts again from the seed.
      point.x = seed_x;
      point.y = seed_y;

      int start_pos, end_pos;
      if (revert)
       {
        start_pos = start_index;
        end_pos = line_start_index - 1;
       }
      else
       {
        start_pos = start_index + 1;
        end_pos = line_end_index;
       }

      if (!findCharsPos(block_label, point, start_pos, end_pos, label_chars [pivot_char_index],
		     pivot_char_index + 1, label_chars.length)) return false;
     }

    return true;
   }

  public Label nextLabel(Label last_instance)
   {
    BlockLineLabel last;
    if (last_instance instanceof BlockLineLabel) last = (BlockLineLabel) last_instance;
    else last = new BlockLineLabel();

    while (line_start_index < geometry.size)
     {
      boolean sucessful = createLabel(last);
      // Advanced after every attempt, success included, so the next call starts on the following
      // polyline.
      initNextPolyline();
      if (sucessful) return last;
     }

    return null;
   }

  public void finishLabeling()
   {
   }
 }
