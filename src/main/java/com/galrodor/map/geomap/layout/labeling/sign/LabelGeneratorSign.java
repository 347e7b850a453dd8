/*
 * Generates sign-style labels: a text string centered in an optional padded box, placed at
 * candidate anchor points taken from each primitive of a geometry. init reads colors, box options
 * and the list of ValidPosition anchors from an SDF node. startLabeling fixes the text, font and
 * render bounds and precomputes box and text offsets. Each nextLabel call pulls the next candidate
 * through nextPoint, which fills label_points one primitive at a time, and returns a SignLabel
 * placed there. Cursor fields and scratch buffers are per-instance run state, so startLabeling
 * must come before nextLabel.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.OffsetInt;
import com.galrodor.map.geomap.layout.labeling.FontList;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Vector;

public class LabelGeneratorSign extends LabelGenerator
{
  /**
   * Padding added on every side of the text box when a border or background color is set.
   */
  private static final int BORDER_WIDTH = 3;

  /**
   * Maps the k-th equally spaced stop along a polyline to its slot in label_points so that the
   * middle stop comes first. For five stops, stop 2 goes to slot 0, stops 1 and 3 go to slots 1
   * and 2, and stops 0 and 4 go to slots 3 and 4. Row 0 serves lines shorter than 100, row 1 lines
   * shorter than 200, and row 2 the rest.
   */
  static int LABEL_POSITIONS[][] = new int[3][];
  static
  {
    LABEL_POSITIONS[0] = new int[]{0};
    LABEL_POSITIONS[1] = new int[]{1,0,2};
    LABEL_POSITIONS[2] = new int[]{3,1,0,2,4};
  }

  RenderColor   text_color;
  RenderColor   text_border_color;
  RenderColor   text_shadow_color;
  /**
   * Shadow offset added to the text position when text_shadow_color is set.
   */
  int           text_shadow_xoff = 1;
  int           text_shadow_yoff = 1;
  RenderColor   background_color;
  RenderColor   border_color;
  /**
   * Corner arc sizes passed to the round-rect calls in SignLabel.
   */
  OffsetInt     rounding;
  /**
   * Lower bound on the text part of the box width; a narrower label gets a wider box but its text
   * stays centered.
   */
  double        min_width;
  FontList      label_font_list;
  /**
   * Candidate placements for point and rectangle primitives, offered in insertion order.
   */
  Vector        valid_positions = new Vector();
  boolean       enable_3d = true;
  /**
   * When true, nextLabel shifts a box that pokes past the render bounds back inside them.
   */
  boolean       flexible_labels = false;

  RenderEngine    render_engine  = null;
  RenderContext   render_context = null;
  BoundingBox     render_bounds = null;
  String          label_str;
  /**
   * Box size, plus the offsets from the anchor point to the text baseline start and to the box
   * corner, all computed by createOffsets.
   */
  double          border_width, border_height;
  double          offset_text_pos_x, offset_text_pos_y, offset_border_pos_x, offset_border_pos_y;
  RenderFont      font;
  DoubleGeometry  geometry  = null;
  /**
   * Index of the next unprocessed entry in geometry; label_index is the next unread entry of
   * label_points.
   */
  int             geo_index = 0;
  DoublePoint     p              = new DoublePoint();
  DoublePointBuffer label_points  = new DoublePointBuffer();
  int             label_index = 0;
  /**
   * Scratch buffers for polygon midpoints and edge crossings, reused for every polygon.
   */
  DoublePointBuffer mid_points  = new DoublePointBuffer();
  DoublePointBuffer cut_points  = new DoublePointBuffer();


  /**
   * The positioning value is a list of x, y, alignment triples separated by whitespace or commas;
   * for example "0,-4,north 0,0,center" adds two anchors. An unknown alignment word or a
   * non-numeric offset throws, and the pooled tokenizer is handed back before each throw as well
   * as on success.
   */
  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    super.init(props, locator);

    label_font_list   = new FontList(props);
    text_color        = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
    text_border_color = SDFUtil.getColor(props, "textBorderColor", null);
    text_shadow_color = SDFUtil.getColor(props, "textShadowColor", null);
    text_shadow_xoff  = props.getInteger("textShadowXOffset", 1);
    text_shadow_yoff  = props.getInteger("textShadowYOffset", 1);
    background_color  = SDFUtil.getColor(props, "backgroundColor", null);
    border_color      = SDFUtil.getColor(props, "borderColor", null);
    rounding          = SDFUtil.getOffsetInt(props, "roundOff", new OffsetInt(0, 0));
    min_width         = props.getDouble("minWidth", 0.0);
    enable_3d         = props.getBoolean("enable3D", true);
    flexible_labels   = props.getBoolean("flexibleLabels", false);

    String val_pos    = props.getString("positioning", null);
    if (val_pos != null)
    {
      SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
      tokenizer.reset(val_pos, "\t\n\r\f ,");
      try
      {
        while (tokenizer.hasMoreTokens())
        {
          double x = Double.valueOf(tokenizer.nextToken()).doubleValue();
          // A trailing x without a y, or an x and y without an alignment, ends parsing without an
          // error.
          if (!tokenizer.hasMoreTokens()) break;
          double y = Double.valueOf(tokenizer.nextToken()).doubleValue();
          if (!tokenizer.hasMoreTokens()) break;
          String alignment_str = tokenizer.nextToken();
          int alignment  = 0;
          if (alignment_str.equals("north"))
            alignment = ValidPosition.ALLIGN_NORTH;
          else if (alignment_str.equals("northwest"))
            alignment = ValidPosition.ALLIGN_NORTH_WEST;
          else if (alignment_str.equals("northeast"))
            alignment = ValidPosition.ALLIGN_NORTH_EAST;
          else if (alignment_str.equals("west"))
            alignment = ValidPosition.ALLIGN_WEST;
          else if (alignment_str.equals("east"))
            alignment = ValidPosition.ALLIGN_EAST;
          else if (alignment_str.equals("southeast"))
            alignment = ValidPosition.ALLIGN_SOUTH_EAST;
          else if (alignment_str.equals("southwest"))
            alignment = ValidPosition.ALLIGN_SOUTH_WEST;
          else if (alignment_str.equals("south"))
            alignment = ValidPosition.ALLIGN_SOUTH;
          else if (alignment_str.equals("center"))
            alignment = ValidPosition.ALLIGN_CENTER;
          else
          {
            // Returned here because this Exception is not caught by the NumberFormatException
            // handler below.
            SDFPool.returnSDFStringTokenizer(tokenizer);
            throw new Exception("Unknown alignment: "+alignment_str);
          }
          addValidPosition(x, y, alignment);
        }

        SDFPool.returnSDFStringTokenizer(tokenizer);
      }
      catch (NumberFormatException e)
      {
        SDFPool.returnSDFStringTokenizer(tokenizer);
        throw new Exception("Could not parse valid positions '"+val_pos+"'");
      }
    }
    else
    {
      // Without a positioning property the label is centered on each point or rectangle.
      addValidPosition(0.0, 0.0, ValidPosition.ALLIGN_CENTER);
    }
  }


  /**
   * A null color falls back to black, so text_color is never null when painting.
   */
  public void setTextColor(RenderColor color)
  {
    this.text_color = (color!=null)?color:RenderColor.BLACK;
  }


  public void setTextBorderColor(RenderColor color)
  {
    this.text_border_color = color;
  }


  public boolean validLabel(String label)
  {
    return super.validLabel(label);
  }


  /**
   * The order of calls is the order in which getLabelPointsRectangle offers positions.
   */
  public void addValidPosition(double offset_x, double offset_y, int alignment)
  {
    ValidPosition pos = new ValidPosition();
    pos.alignment = alignment;
    pos.offset_x = offset_x;
    pos.offset_y = offset_y;
    valid_positions.addElement(pos);
  }


  /**
   * Starts a run for one geometry: stores the inputs, empties the point buffer and resets both
   * cursors so the first nextLabel starts at the first primitive, then measures the label with the
   * given font.
   */
  public void startLabeling(RenderContext  context,
                            RenderEngine   engine,
                            DoubleGeometry geometry,
                            String         label,
                            RenderFont     argFont)
  {
    this.label_str      = label;
    this.render_bounds  = engine.getRenderBounds();
    this.font           = argFont;
    this.geometry       = geometry;
    this.render_engine  = engine;
    this.render_context = context;

    label_points.clear();
    geo_index = 0;
    label_index = 0;

    createOffsets();
  }


  /**
   * Measures the text with the given font and derives offsets relative to an anchor that becomes
   * the box center. Example with ascent 10, descent 4, text width 40, minWidth 0 and a background
   * color: the box is 42 + 6 = 48 wide and 14 + 6 = 20 high. The text starts 20 left of the anchor
   * with its baseline 3 below it, and the box corner sits at (-24, -10).
   */
  private void createOffsets()
  {
    render_engine.setFont(font);
    double ascent      = render_engine.getFontAscent();
    double descent     = render_engine.getFontDescent();
    double label_width = render_engine.getFontWidth(label_str);

    border_width  = ((min_width > label_width)?min_width:label_width) + 2.0f;
    border_height = ascent + descent;

    offset_text_pos_x   = - (label_width / 2.0f);
    // Half of ascent+descent minus descent places the baseline so that ascent and descent straddle
    // the anchor equally.
    offset_text_pos_y   = border_height/2.0f - descent;
    offset_border_pos_x = - (border_width  / 2.0f);
    offset_border_pos_y = - (border_height / 2.0f);

    if (border_color != null || background_color != null)
    {
      offset_border_pos_x -= LabelGeneratorSign.BORDER_WIDTH;
      border_width  += LabelGeneratorSign.BORDER_WIDTH*2.0f;
      offset_border_pos_y -= LabelGeneratorSign.BORDER_WIDTH;
      border_height += LabelGeneratorSign.BORDER_WIDTH*2.0f;
    }
  }


  /**
   * Skips candidates outside the render bounds and returns null once the geometry is exhausted. A
   * SignLabel passed back in is reused instead of allocating a new one; any other Label type is
   * ignored. The anchor's y is used as the priority.
   */
  public Label nextLabel(Label last_instance)
  {
    if (!nextPoint(p))
      return null;

    while (!render_bounds.contains(p.x, p.y))
    {
      if (!nextPoint(p))
        return null;
    }

    // Only the anchor, not the whole box, was tested against the bounds above, so the box may
    // still overhang.
    if (flexible_labels)
      adjustPoint(p);

    SignLabel result;
    if (last_instance != null && last_instance instanceof SignLabel)
      result = (SignLabel) last_instance;
    else
      result = new SignLabel();
    result.init(label_str, this);
    result.label_pos_x   = p.x;
    result.label_pos_y   = p.y;
    result.setPriority(p.y);
    result.font = this.font;

    result.text_pos_x   = p.x + offset_text_pos_x;
    result.text_pos_y   = p.y + offset_text_pos_y;
    result.border_pos_x = p.x + offset_border_pos_x;
    result.border_pos_y = p.y + offset_border_pos_y;
    result.border_width  = border_width;
    result.border_height = border_height;
    result.setBB(result.border_pos_x, result.border_pos_y, result.border_width, result.border_height);

    return result;
  }


  /**
   * Moves p so the box lies inside render_bounds with a margin of 1. Right and bottom are checked
   * after left and top, so a box larger than the bounds ends up at the right and bottom edges.
   * Example: with bounds starting at x 0, a corner offset of -24 and an anchor at x 10, the corner
   * at -14 is too far left, so x becomes 0 + 24 + 1 = 25.
   */
  protected void adjustPoint(DoublePoint p)
  {
    if (p.x + offset_border_pos_x < render_bounds.x)
      p.x = render_bounds.x - offset_border_pos_x + 1.0;
    if (p.y + offset_border_pos_y < render_bounds.y)
      p.y = render_bounds.y - offset_border_pos_y + 1.0;
    if (p.x + offset_border_pos_x + border_width > render_bounds.x + render_bounds.dx)
      p.x = render_bounds.x + render_bounds.dx - offset_border_pos_x - border_width - 1.0;
    if (p.y + offset_border_pos_y + border_height > render_bounds.y + render_bounds.dy)
      p.y = render_bounds.y + render_bounds.dy - offset_border_pos_y - border_height - 1.0;
  }


  /**
   * True if next point, false otherwise
   */
  public boolean nextPoint(DoublePoint p)
  {
    // With no geometry set there is nothing to yield.
    if (geometry == null)
      return false;

    // Refills label_points from the next primitive whenever it is used up; a primitive that yields
    // no points just moves on to the next one.
    while (label_index >= label_points.size)
    {
      if (geo_index >= geometry.size)
        return false;
      byte type = geometry.types[geo_index];
      if (type == DoubleGeometry.TYPE_LINE)
      {
        // polyline
        int next = geometry.nextPrimitive(geo_index+1);
        // A primitive spans from geo_index up to, but not including, the index nextPrimitive
        // returns.
        getLabelPointsPolyline(geometry, geo_index, next, label_points);
        label_index = 0;
        geo_index = next;
        continue;
      }
      else if (type == DoubleGeometry.TYPE_AREA)
      {
        // polygon
        int next = geometry.nextPrimitive(geo_index+1);
        getLabelPointsPolygon(geometry, geo_index, next, label_points);
        label_index = 0;
        geo_index = next;
        continue;
      }
      else if (type == LabelGenerator.TYPE_RECT_COORD)
      {
        // rectangle given by corner and extent
        double x = geometry.x[geo_index];
        // A rectangle takes two entries: the corner, then an entry whose x and y hold the extent.
        // That is why geo_index moves past both.
        double y = geometry.y[geo_index++];
        double dx = geometry.x[geo_index];
        double dy = geometry.y[geo_index++];

        getLabelPointsRectangle(x, y, dx, dy, label_points);
        label_index = 0;
        continue;
      }
      else if (type == DoubleGeometry.TYPE_POINT)
      {
        // single point
        getLabelPointsRectangle(geometry.x[geo_index], geometry.y[geo_index], 0.0, 0.0, label_points);
        // A point is treated as a zero-size rectangle, so every valid position is measured from
        // the point itself.
        label_index = 0;
        geo_index++;
        continue;
      }
      else if (type == DoubleGeometry.TYPE_AREA_PART)
      {
        // skip the whole primitive
        geo_index = geometry.nextPrimitive(geo_index+1);
        continue;
      }

      // Unknown entry types are skipped one entry at a time.
      geo_index++;
    }

    p.x = label_points.x[label_index];
    p.y = label_points.y[label_index];
    label_index++;
    return true;
  }


  /**
   * Replaces label_points with one anchor per valid position. North and south put the box outside
   * the top or bottom edge, offset_y further away. Example: a point at (100, 50), a 20-high box
   * with corner offset -10, and north with offset_y 5 give py = 50 - 5 - 10 = 35, so the box spans
   * y 25 to 45 and ends 5 short of 50.
   */
  public void getLabelPointsRectangle(double      x,
                                      double      y,
                                      double      dx,
                                      double      dy,
                                      DoublePointBuffer label_points)
  {
    label_points.clear();

    for (int index=0; index < valid_positions.size(); index++)
    {
      ValidPosition pos = (ValidPosition) valid_positions.elementAt(index);
      double py;
      if (pos.alignment == ValidPosition.ALLIGN_NORTH ||
          pos.alignment == ValidPosition.ALLIGN_NORTH_WEST ||
          pos.alignment == ValidPosition.ALLIGN_NORTH_EAST)
      {
        // aligned to the north edge
        py = y - pos.offset_y - (border_height+offset_border_pos_y);
      }
      else if (pos.alignment == ValidPosition.ALLIGN_SOUTH ||
               pos.alignment == ValidPosition.ALLIGN_SOUTH_WEST ||
               pos.alignment == ValidPosition.ALLIGN_SOUTH_EAST)
      {
        // aligned to the south edge
        py = y + dy + pos.offset_y - offset_border_pos_y;
      }
      else
      {
        // center align
        py = y + dy/2.0 + pos.offset_y;
      }

      // West puts the box's right edge at x - offset_x, because twice the corner offset plus the
      // width is zero. East puts its left edge at x + dx + offset_x.
      double px;
      if (pos.alignment == ValidPosition.ALLIGN_WEST ||
          pos.alignment == ValidPosition.ALLIGN_NORTH_WEST ||
          pos.alignment == ValidPosition.ALLIGN_SOUTH_WEST)
      {
        // aligned to the west edge
        px = x - pos.offset_x + offset_border_pos_x;
      }
      else if (pos.alignment == ValidPosition.ALLIGN_EAST ||
               pos.alignment == ValidPosition.ALLIGN_NORTH_EAST ||
               pos.alignment == ValidPosition.ALLIGN_SOUTH_EAST)
      {
        // aligned to the east edge
        px = x + dx + pos.offset_x + border_width + offset_border_pos_x;
      }
      else
      {
        // center align
        px = x + dx/2.0 + pos.offset_x;
      }

      label_points.addPoint(px, py);
    }
  }


  /**
   * Cuts vertices start..end-1 with a horizontal and a vertical line through their bounding-box
   * center, and takes the middle of each inside span as a candidate. The candidates go to
   * label_points nearest the center first. For a concave shape the center itself can fall outside
   * the polygon, while each span midpoint lies between a pair of crossings.
   */
  public void getLabelPointsPolygon(DoublePointBuffer points,
                                    int start, int end,
                                    DoublePointBuffer label_points)
  {
    double min_x = Double.POSITIVE_INFINITY, max_x = Double.NEGATIVE_INFINITY;
    double min_y = Double.POSITIVE_INFINITY, max_y = Double.NEGATIVE_INFINITY;
    for (int i=start; i<end; i++)
    {
      if (points.x[i] < min_x) min_x = points.x[i];
      if (points.x[i] > max_x) max_x = points.x[i];
      if (points.y[i] < min_y) min_y = points.y[i];
      if (points.y[i] > max_y) max_y = points.y[i];
    }
    double center_x = (min_x + max_x) / 2.0;
    double center_y = (min_y + max_y) / 2.0;

    // Add points from the mid of the bb

    label_points.clear();
    mid_points.setSize(0);
    addXMidPoints(points, start, end, center_y, mid_points, cut_points);
    addYMidPoints(points, start, end, center_x, mid_points, cut_points);

    // Each pass takes the nearest remaining midpoint and marks it used by setting its x to NaN,
    // which getNearestPointIndex skips.
    int points_left = mid_points.getSize();
    // TODO: Check density of mit points
    for (; points_left > 0; points_left--)
    {
      int index = getNearestPointIndex(mid_points, center_x, center_y);
      if (index >= 0)
      {
        label_points.addPoint(mid_points.x[index], mid_points.y[index]);
        mid_points.x[index] = Double.NaN;
      }
    }
  }


  /**
   * Returns the index of the smallest non-NaN y, or 0 when every entry is NaN or the buffer is
   * empty.
   */
  int getMinYPointIndex(DoublePointBuffer points)
  {
    double min = Double.POSITIVE_INFINITY;
    int min_point = 0;

    for (int i=0, size=points.size; i<size; i++)
    {
      double py = points.y[i];
      if (!Double.isNaN(py) && py < min)
      {
        min = py;
        min_point = i;
      }
    }

    return min_point;
  }


  /**
   * Same as getMinYPointIndex, but for x.
   */
  int getMinXPointIndex(DoublePointBuffer points)
  {
    double min = Double.POSITIVE_INFINITY;
    int min_point = 0;

    for (int i=0, size=points.size; i<size; i++)
    {
      double px = points.x[i];
      if (!Double.isNaN(px) && px < min)
      {
        min = px;
        min_point = i;
      }
    }

    return min_point;
  }


  /**
   * Vertical counterpart of addXMidPoints. It intersects each edge, including the closing edge
   * from the last vertex back to the first, with the line at x. It then pairs the crossings in
   * order of y and adds the midpoint of each pair.
   */
  void addYMidPoints(DoublePointBuffer   area,
                     int             start,
                     int             end,
                     double          x,
                     DoublePointBuffer   midPoints,
                     DoublePointBuffer   cut_points)
  {
    cut_points.setSize(0);

    for (int i=start; i<end; i++)
    {
      double last_point_x, last_point_y;
      double cur_point_x, cur_point_y;
      if (i == start)
      {
        // Close the polygon
        last_point_x = area.x[end-1];
        last_point_y = area.y[end-1];
        cur_point_x = area.x[start];
        cur_point_y = area.y[start];
      }
      else
      {
        last_point_x = area.x[i-1];
        last_point_y = area.y[i-1];
        cur_point_x = area.x[i];
        cur_point_y = area.y[i];
      }

      // An edge counts when its ends lie on opposite sides of x or when it starts on x. An edge
      // that ends on x does not count, so a vertex on the line is counted once, through the edge
      // leaving it.
      if (cur_point_x == last_point_x ||
          (last_point_x < x && cur_point_x <= x) ||
          (x < last_point_x && x <= cur_point_x))
      {
        // Not touched
        continue;
      }
      double dx = cur_point_x - last_point_x;
      double dy = cur_point_y - last_point_y;
      // Example: edge (0,0) to (10,4) against x 5 gives l = (5 - 10) / 10 = -0.5 and y = 4 - 0.5 *
      // 4 = 2.
      double l = (x - cur_point_x) / dx;
      double y = cur_point_y + l*dy;

      cut_points.addPoint(x, y);
    }

    // Taking the two smallest remaining y values each time pairs crossings 1-2, 3-4 and so on,
    // which bound the inside spans; an odd leftover crossing is dropped.
    int pair_count = cut_points.getSize()/2;
    for (int i=0; i<pair_count; i++)
    {
      int index = getMinYPointIndex(cut_points);
      double y1 = cut_points.y[index];
      cut_points.y[index] = Double.NaN;
      index = getMinYPointIndex(cut_points);
      double y2 = cut_points.y[index];
      cut_points.y[index] = Double.NaN;

      midPoints.addPoint(x, (y1+y2)/2.0);
    }
  }


  /**
   * Example for the square (0,0),(10,0),(10,10),(0,10) at y 5: the two horizontal edges are
   * skipped, and the closing edge and the right edge cross at x 0 and 10. The single pair adds
   * (5,5).
   */
  void addXMidPoints(DoublePointBuffer   area,
                     int             start,
                     int             end,
                     double          y,
                     DoublePointBuffer   argMidPoints,
                     DoublePointBuffer   cut_points)
  {
    cut_points.setSize(0);

    for (int i=start; i<end; i++)
    {
      double last_point_x, last_point_y;
      double cur_point_x, cur_point_y;
      if (i == start)
      {
        // Close the polygon
        last_point_x = area.x[end-1];
        last_point_y = area.y[end-1];
        cur_point_x = area.x[start];
        cur_point_y = area.y[start];
      }
      else
      {
        last_point_x = area.x[i-1];
        last_point_y = area.y[i-1];
        cur_point_x = area.x[i];
        cur_point_y = area.y[i];
      }

      if (cur_point_y == last_point_y ||
          (last_point_y < y && cur_point_y <= y) ||
          (y < last_point_y && y <= cur_point_y))
      {
        // Not touched
        continue;
      }
      double dx = cur_point_x - last_point_x;
      double dy = cur_point_y - last_point_y;
      double l = (y - cur_point_y) / dy;
      double x = cur_point_x + l*dx;

      cut_points.addPoint(x, y);
    }

    // Pairs crossings by ascending x, as addYMidPoints does by y.
    int pair_count = cut_points.getSize()/2;
    for (int i=0; i<pair_count; i++)
    {
      int index = getMinXPointIndex(cut_points);
      double x1 = cut_points.x[index];
      cut_points.x[index] = Double.NaN;
      index = getMinXPointIndex(cut_points);
      double x2 = cut_points.x[index];
      cut_points.x[index] = Double.NaN;

      argMidPoints.addPoint((x1+x2)/2.0, y);
    }
  }


  /**
   * Returns the index with the smallest squared distance to the center, ignoring entries whose x
   * is NaN, or -1 when none remain; on a tie the lower index wins.
   */
  public int getNearestPointIndex(DoublePointBuffer points, double center_x, double center_y)
  {
    double min = Double.POSITIVE_INFINITY;
    int min_point = -1;

    for (int i=0, size=points.size; i<size; i++)
    {
      double p_x = points.x[i];
      double p_y = points.y[i];
      if (!Double.isNaN(p_x))
      {
        double dx = p_x - center_x;
        double dy = p_y - center_y;
        double dist = dx*dx+dy*dy;
        if (dist < min)
        {
          min = dist;
          min_point = i;
        }
      }
    }

    return min_point;
  }


  /**
   * Measures the polyline as the sum of |dx|+|dy| over its segments and places n stops at
   * length*k/(n+1) for k = 1..n, stored middle first through LABEL_POSITIONS. Example: a length of
   * 300 gives five stops at 50, 100, 150, 200 and 250, and slot 0 receives the one at 150.
   */
  public void getLabelPointsPolyline(DoublePointBuffer points,
                                     int start, int end,
                                     DoublePointBuffer label_points)
  {
    label_points.clear();

    double length = 0.0;
    double last_p_x = points.x[start];
    double last_p_y = points.y[start];
    for (int i=start+1; i<end; i++)
    {
      double cur_p_x = points.x[i];
      double cur_p_y = points.y[i];
      length += (cur_p_x > last_p_x)?cur_p_x - last_p_x:last_p_x - cur_p_x;
      length += (cur_p_y > last_p_y)?cur_p_y - last_p_y:last_p_y - cur_p_y;
      last_p_x = cur_p_x;
      last_p_y = cur_p_y;
    }

    int positions[];

    if (length < 100.0)
      positions = LABEL_POSITIONS[0];
    else if (length < 200)
      positions = LABEL_POSITIONS[1];
    else
      positions = LABEL_POSITIONS[2];

    // Sized up front because stops are written out of order into fixed slots.
    label_points.setSize(positions.length);

    double cur_length = 0.0;
    double next_pos = length / (positions.length + 1);

    int pos_index = 0;
    last_p_x = points.x[start];
    last_p_y = points.y[start];
    for (int i=start+1; i<end; i++)
    {
      double cur_p_x = points.x[i];
      double cur_p_y = points.y[i];
      double dist = ((cur_p_x > last_p_x)?cur_p_x - last_p_x:last_p_x - cur_p_x) +
                    ((cur_p_y > last_p_y)?cur_p_y - last_p_y:last_p_y - cur_p_y);

      // One long segment can hold several stops, hence the loop. fac is the fraction of the
      // segment where the stop falls; for example, a stop at 150 with cur_length 120 on a 60-long
      // segment gets fac 0.5.
      while (cur_length + dist >= next_pos)
      {
        double fac = (next_pos - cur_length) / dist;
        int point_index = positions[pos_index];
        label_points.x[point_index] = (1.0-fac)*last_p_x + cur_p_x*fac;
        label_points.y[point_index] = (1.0-fac)*last_p_y + cur_p_y*fac;

        pos_index++;
        if (pos_index == positions.length)
          break;
        // Recomputed from the total length instead of adding a step each time.
        next_pos = ((double) (pos_index+1))*length / ((double) (positions.length + 1));
      }
      // Once all stops are placed, the remaining segments are not walked.
      if (pos_index == positions.length)
        return;
      cur_length += dist;
      last_p_x = cur_p_x;
      last_p_y = cur_p_y;
    }
  }


  /**
   * Holds no resources; the next startLabeling overwrites the run state.
   */
  public void finishLabeling() { }
}
