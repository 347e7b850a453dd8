/*
 * Clips point, polyline and area geometry held in a DoubleGeometry (parallel x, y and type arrays
 * plus a size) against an axis-aligned rectangle, and writes the result into a second
 * DoubleGeometry. clip walks the source one primitive at a time. It keeps single points that lie
 * inside, and hands polylines to clipLine and area rings to clipArea. Both helpers read through
 * the shared source and source_index fields and leave source_index on the first entry of the next
 * primitive. clipLine cuts a polyline into separate inside pieces, while clipArea keeps each ring
 * whole by replacing outside stretches with border crossings and box corners. The bounds come from
 * setClippingRect and start at zero, so an engine whose rectangle was never set clips to the
 * single point (0,0).
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class BBClippingEngine {

    public static final int ZONE_NONE   = -1;
    public static final int ZONE_BB     = 0;
    public static final int ZONE_TOP    = 1;
    public static final int ZONE_BOTTOM = 2;
    public static final int ZONE_LEFT   = 3;
    public static final int ZONE_RIGHT  = 4;

    /**
     * The geometry being read by the current clip call and the read position in it. Each helper
     * starts at source_index on a primitive's first entry and sets it to the entry just past that
     * primitive, which is how clip advances.
     */
    protected DoubleGeometry source       = null;
    protected int            source_index = 0;

    /**
     * clipLine and clipArea set source_start_index to the index just past the primitive they
     * consumed.
     */
    protected int source_start_index = 0;
    protected int source_end_index   = 0;

    /**
     * Inclusive bounds: a coordinate equal to a bound counts as inside, because every outside test
     * in this class uses strict less-than or greater-than.
     */
    protected double minX = 0.0;
    protected double maxX = 0.0;
    protected double minY = 0.0;
    protected double maxY = 0.0;

    /**
     * The rectangle runs from (x, y) to (x + dx, y + dy). For example, (10, 20, 100, 50) gives x
     * in [10, 110] and y in [20, 70].
     */
    public final synchronized void setClippingRect(double x, double y, double dx, double dy) {
        minX = x;
        minY = y;
        maxX = x + dx;
        maxY = y + dy;
    }

    /**
     * Takes the corner and extent from the box's x, y, dx and dy fields.
     */
    public final synchronized void setClippingRect(BoundingBox bb) {
        setClippingRect(bb.x, bb.y, bb.dx, bb.dy);
    }

    /**
     * Same as the three-argument clip with keepAllPrim false, so primitives that lie fully outside
     * leave nothing in the target.
     */
    public final void clip(DoubleGeometry source, DoubleGeometry target) {
        clip(source, target, false);
    }

    /**
     * Replaces the target's content with the clipped form of every primitive in source. With
     * keepAllPrim set, each source primitive adds at least one entry to the target, so a primitive
     * that vanishes still leaves a TYPE_NONE marker at its place.
     */
    public final void clip(DoubleGeometry source, DoubleGeometry target, boolean keepAllPrim) {
        // Clipping can add crossing and corner points, so twice the source size is reserved up
        // front; clipArea reserves more room for each ring as it needs it.
        target.ensureCapacity(source.size * 2);
        // Output starts at index 0, so anything already in target is overwritten rather than
        // appended to.
        target.size = 0;
        int preTargetSize = 0;

        // The helpers read source and source_index rather than taking parameters, so both must be
        // set before the loop. Every branch of the loop moves source_index forward, so the loop
        // always ends.
        this.source = source;
        this.source_index = 0;

        int size = source.size;
        double[] source_x = source.x;
        double[] source_y = source.y;
        byte type;
        while (this.source_index < size) {
            type = source.types[this.source_index];
            if (type == DoubleGeometry.TYPE_POINT) {
                // single point
                double x = source_x[this.source_index];
                double y = source_y[this.source_index];
                source_index++;
                // A point exactly on the border is kept; a point outside is dropped with no
                // placeholder unless keepAllPrim is set.
                if (x >= this.minX &&
                        y >= this.minY &&
                        x <= this.maxX &&
                        y <= this.maxY) {
                    target.newPoint(x, y);
                }
            } else if (type == DoubleGeometry.TYPE_LINE) {
                // polyline start
                clipLine(target);
            } else if (type == DoubleGeometry.TYPE_AREA) {
                // area start, followed by its parts
                boolean area_added = clipArea(target, false);
                // The first ring that survives clipping gets the TYPE_AREA marker and later rings
                // get TYPE_AREA_PART. If the outer ring lies wholly outside and a following part
                // lies inside, that part becomes the area start. Every part is consumed here, so
                // an area and all its parts count as one primitive for keepAllPrim.
                while (this.source_index < size &&
                		source.types[this.source_index] == DoubleGeometry.TYPE_AREA_PART) {
                    if (area_added) {
                        clipArea(target, true);
                    } else {
                        area_added = clipArea(target, false);
                    }
                }
            } else {
                // Entries of any other type are skipped one at a time, and with keepAllPrim each
                // one counts as its own primitive and gets a placeholder.
                this.source_index++;
            }
            // preTargetSize holds the target size before this primitive, so an unchanged size
            // means the primitive produced no output.
            if(keepAllPrim) {
                // keep a placeholder for every primitive that was clipped away completely
                if(preTargetSize == target.size) {
                    target.addPoint(DoubleGeometry.TYPE_NONE, 0, 0);
                }
                preTargetSize = target.size;
            }
        }
    }

    /**
     * Cuts the polyline starting at source_index into the pieces that lie inside the rectangle.
     * Each piece starts with a TYPE_LINE entry, either an inside source point or the interpolated
     * entry crossing, and ends at the last inside point or at the exit crossing. It writes
     * straight into target's arrays from target.size on, so the room must already exist; clip
     * reserves twice the source size.
     */
    protected final void clipLine(DoubleGeometry target) {
        int source_size = this.source.size;
        int start_index = this.source_index;
        // A polyline is its TYPE_LINE entry plus every TYPE_COORD entry directly after it;
        // end_index stops on the first entry of any other type, or on size.
        int end_index = start_index + 1;
        byte[] source_types = this.source.types;
        while (end_index < source_size && source_types[end_index] == DoubleGeometry.TYPE_COORD) {
            end_index++;
        }

        int index = start_index;
        double cur_x;
        double cur_y;
        double last_x;
        double last_y;
        double[] source_x = this.source.x;
        double[] source_y = this.source.y;
        int insert_index = target.size;
        double[] target_x = target.x;
        double[] target_y = target.y;
        byte[] target_types = target.types;
        double min_x = minX;
        double min_y = minY;
        double max_x = maxX;
        double max_y = maxY;

        cur_x = source_x[index];
        cur_y = source_y[index];
        // cur_x and cur_y hold the current position. This is either the source point at index or a
        // border crossing on the segment that ends at source[index]. Each branch below decides
        // from it whether to skip outside points or to emit inside ones.
        while (index != end_index) {
            if (cur_x < min_x) {
                // skip the points left of the box and move onto the crossing of the left edge
                index++;
                while (index != end_index && source_x[index] < min_x) {
                    index++;
                }

                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    // Linear interpolation of y where the segment crosses x = min_x. For example,
                    // last (0, 0), cur (10, 10) and min_x 5 give ((5-10)*0 + (0-5)*10) / (0-10) =
                    // 5, so the crossing is (5, 5). The divisor cannot be zero because last_x <
                    // min_x <= cur_x.
                    cur_y = (((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x));
                    cur_x = min_x;

                    // The crossing becomes the current position. The next pass may find it still
                    // outside in y, and the y branch then clips the same segment again. If it is
                    // inside, the inside branch increments index before reading, so stepping back
                    // here makes source[index] the next point read instead of skipping it.
                    index--;
                } else {
                    break;
                }
            } else if (cur_x > max_x) {
                // skip the points right of the box and move onto the crossing of the right edge
                index++;
                while (index != end_index && source_x[index] > max_x) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    // Crossing with x = max_x. For example, last (20, 0), cur (10, 10) and max_x
                    // 15 give ((15-20)*10 + (10-15)*0) / (10-20) = 5, so the crossing is (15, 5).
                    cur_y = (((max_x - last_x) * cur_y + (cur_x - max_x) * last_y) / (cur_x - last_x));
                    cur_x = max_x;

                    index--;
                } else {
                    break;
                }
            } else if (cur_y < min_y) {
                // skip the points below the box and move onto the crossing of the lower edge
                index++;
                while (index != end_index && source_y[index] < min_y) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    // Crossing with y = min_y, solved for x. For example, last (0, -10), cur (10,
                    // 10) and min_y 0 give ((-10-0)*10 + (0-10)*0) / (-10-10) = 5, so the crossing
                    // is (5, 0).
                    cur_x = (((last_y - min_y) * cur_x + (min_y - cur_y) * last_x) / (last_y - cur_y));
                    cur_y = min_y;

                    index--;
                } else {
                    break;
                }
            } else if (cur_y > max_y) {
                // skip the points above the box and move onto the crossing of the upper edge
                index++;
                while (index != end_index && source_y[index] > max_y) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    cur_x = (((max_y - last_y) * cur_x + (cur_y - max_y) * last_x) / (cur_y - last_y));
                    cur_y = max_y;

                    index--;
                } else {
                    break;
                }
            } else {
                // the point is inside: start a new polyline and add all following inside points
                target_x[insert_index] = cur_x;
                target_y[insert_index] = cur_y;
                target_types[insert_index] = DoubleGeometry.TYPE_LINE;
                insert_index++;
                index++;

                while (index != end_index) {
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    if (cur_x > max_x ||
                            cur_x < min_x ||
                            cur_y > max_y ||
                            cur_y < min_y) {
                        break;
                    }
                    target_x[insert_index] = cur_x;
                    target_y[insert_index] = cur_y;
                    target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                    insert_index++;
                    index++;
                }
                // The exit crossing is found from the last emitted inside point toward the outside
                // point. The four tests run in sequence and all keep the same last point. A point
                // that is outside in both x and y is first moved onto the vertical edge along the
                // segment, then onto the horizontal edge if still out, which gives the true border
                // crossing.
                if (index != end_index) {
                    // end the polyline at the crossing with the box border
                    last_x = target_x[insert_index - 1];
                    last_y = target_y[insert_index - 1];
                    if (cur_x < min_x) {
                        cur_y = (((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x));
                        cur_x = min_x;
                    }
                    if (cur_x > max_x) {
                        cur_y = (((max_x - last_x) * cur_y + (cur_x - max_x) * last_y) / (cur_x - last_x));
                        cur_x = max_x;
                    }
                    if (cur_y < min_y) {
                        cur_x = (((last_y - min_y) * cur_x + (min_y - cur_y) * last_x) / (last_y - cur_y));
                        cur_y = min_y;
                    }
                    if (cur_y > max_y) {
                        cur_x = (((max_y - last_y) * cur_x + (cur_y - max_y) * last_x) / (cur_y - last_y));
                        cur_y = max_y;
                    }
                    target_x[insert_index] = cur_x;
                    target_y[insert_index] = cur_y;
                    target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                    insert_index++;
                    // The outside point is loaded again, so the next pass takes an outside branch
                    // that skips forward and finds the re-entry crossing on a later segment.
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                }
            }
        }
        // The whole polyline has been consumed, even when the loop broke early because the rest
        // lay outside.
        this.source_start_index = end_index;
        this.source_index = end_index;
        target.size = insert_index;
    }

    /**
     * Clips the ring starting at source_index into one output ring and returns whether anything
     * was written. Inside points and border crossings are kept. Box corners are inserted wherever
     * the ring passes through a corner region outside the box, so the clipped ring still covers
     * that corner. All output is first written as TYPE_COORD; the first written entry is then
     * retyped as TYPE_AREA, or as TYPE_AREA_PART when is_part is set.
     */
    protected final boolean clipArea(DoubleGeometry target, boolean is_part) {
        int source_size = this.source.size;
        int start_index = this.source_index;
        int end_index = start_index + 1;
        byte[] source_types = this.source.types;
        while (end_index < source_size && source_types[end_index] == DoubleGeometry.TYPE_COORD) {
            end_index++;
        }

        int index = start_index;
        double cur_x;
        double cur_y;
        double last_x;
        double last_y;
        double[] source_x = this.source.x;
        double[] source_y = this.source.y;

        // if the ring is not closed, temporarily append its start point to the source;
        // the overwritten source value is restored at the end

        boolean closed = false;

        double store_x = 0;
        double store_y = 0;

        // The start differs from the last point, so the ring is closed by appending its start
        // point. closed records that this was done so the source can be put back afterwards.
        // ensureCapacity may replace the source arrays, so the local references are read again.
        if (source_x[start_index] != source_x[end_index - 1] ||
          source_y[start_index] != source_y[end_index - 1]) {
            closed = true;
            this.source.ensureCapacity(end_index + 1);
            source_x = this.source.x;
            source_y = this.source.y;
            // When the appended slot lies inside the used size, it holds the first point of the
            // next primitive, which is saved here. When end_index equals size, the slot was unused
            // and nothing needs saving.
            if (source_size > end_index) {
                store_x = source_x[end_index];
                store_y = source_y[end_index];
            }
            source_x[end_index] = source_x[start_index];
            source_y[end_index] = source_y[start_index];
            end_index++;
        }

        int target_start = target.size;
        int insert_index = target_start;
        // Each ring edge adds at most four points (up to two corners and two crossings).
        target.ensureCapacity(target_start + 4 * (end_index - start_index));
        double[] target_x = target.x;
        double[] target_y = target.y;
        byte[] target_types = target.types;
        double min_x = minX;
        double min_y = minY;
        double max_x = maxX;
        double max_y = maxY;

        // if the first point lies in a corner region outside the bounding box,
        // the matching box corner is added to the target.

        cur_x = source_x[start_index];
        cur_y = source_y[start_index];
        // For example, with the box (0, 0) to (10, 10), a start point at (-5, -5) emits the corner
        // (0, 0) first.
        if (cur_x < min_x) {
            if (cur_y < min_y) {
                target_x[insert_index] = min_x;
                target_y[insert_index] = min_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;
            } else if (cur_y > max_y) {
                target_x[insert_index] = min_x;
                target_y[insert_index] = max_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;
            }
        } else if (cur_x > max_x) {
            if (cur_y < min_y) {
                target_x[insert_index] = max_x;
                target_y[insert_index] = min_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;
            } else if (cur_y > max_y) {
                target_x[insert_index] = max_x;
                target_y[insert_index] = max_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;
            }
        }

        // A ring enclosing the whole box comes out as the box corners. For example, the square
        // (-5, -5), (15, -5), (15, 15), (-5, 15), (-5, -5) around the box (0, 0) to (10, 10) gives
        // (0, 0), (0, 0), (10, 0), (10, 10), (0, 10).
        while (index != end_index) {
            if (cur_x < min_x) {
                // the point is left outside of the bounding box
                // 1. skip to the first point that is not left of the box
                index++;
                while (index != end_index && source_x[index] < min_x) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    cur_y = (((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x));
                    cur_x = min_x;
                    // The crossing lies beyond the top or bottom edge, so the ring has passed the
                    // left side outside the box and the nearer left corner is emitted. The
                    // crossing itself is not written here; it is re-examined on the next pass,
                    // which is why index is stepped back.
                    if (cur_y < min_y) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_y > max_y) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                    index--;
                } else {
                    break;
                }
            } else if (cur_x > max_x) {
                // the point is right outside of the bounding box
                // 1. skip to the first point that is not right of the box
                index++;
                while (index != end_index && source_x[index] > max_x) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    cur_y = (((max_x - last_x) * cur_y + (cur_x - max_x) * last_y) / (cur_x - last_x));
                    cur_x = max_x;
                    if (cur_y < min_y) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_y > max_y) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                    index--;
                } else {
                    break;
                }
            } else if (cur_y < min_y) {
                // the point is under the bounding box
                // 1. skip to the first point that is not under the box
                index++;
                while (index != end_index && source_y[index] < min_y) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    cur_x = (((last_y - min_y) * cur_x + (min_y - cur_y) * last_x) / (last_y - cur_y));
                    cur_y = min_y;
                    // The bottom crossing lies left or right of the box, so the matching bottom
                    // corner is emitted before the following pass handles the side.
                    if (cur_x < min_x) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_x > max_x) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                    index--;
                } else {
                    break;
                }
            } else if (cur_y > max_y) {
                // the point is above the bounding box
                // 1. skip to the first point that is not above the box
                index++;
                while (index != end_index && source_y[index] > max_y) {
                    index++;
                }
                if (index != end_index) {
                    last_x = source_x[index - 1];
                    last_y = source_y[index - 1];
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    cur_x = (((max_y - last_y) * cur_x + (cur_y - max_y) * last_x) / (cur_y - last_y));
                    cur_y = max_y;
                    if (cur_x < min_x) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_x > max_x) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                    index--;
                } else {
                    break;
                }
            } else {
                // the point is inside the rectangle

                // 1. add the point in the target area
                target_x[insert_index] = cur_x;
                target_y[insert_index] = cur_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;

                // 2. add all next consecutive inside the rectangle points
                index++;
                while (index != end_index) {
                    cur_x = source_x[index];
                    cur_y = source_y[index];
                    if (cur_x > max_x ||
                            cur_x < min_x ||
                            cur_y > max_y ||
                            cur_y < min_y) {
                        break;
                    }
                    target_x[insert_index] = cur_x;
                    target_y[insert_index] = cur_y;
                    target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                    insert_index++;
                    index++;
                }

                // 3. add the next outside point
                if (index == end_index) {
                    // there are no more points, end now
                    break;
                }

                // The exit crossing is computed exactly as in clipLine, from the last written
                // inside point toward the first outside point.
                last_x = target_x[insert_index - 1];
                last_y = target_y[insert_index - 1];
                if (cur_x < min_x) {
                    cur_y = (((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x));
                    cur_x = min_x;
                }
                if (cur_x > max_x) {
                    cur_y = (((max_x - last_x) * cur_y + (cur_x - max_x) * last_y) / (cur_x - last_x));
                    cur_x = max_x;
                }
                if (cur_y < min_y) {
                    cur_x = (((last_y - min_y) * cur_x + (min_y - cur_y) * last_x) / (last_y - cur_y));
                    cur_y = min_y;
                }
                if (cur_y > max_y) {
                    cur_x = (((max_y - last_y) * cur_x + (cur_y - max_y) * last_x) / (cur_y - last_y));
                    cur_y = max_y;
                }
                target_x[insert_index] = cur_x;
                target_y[insert_index] = cur_y;
                target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                insert_index++;

                // 4. start again
                cur_x = source_x[index];
                cur_y = source_y[index];
                // An outside point diagonal to the box gets its corner written at once, after the
                // exit crossing. The following outside branch then searches for where the ring
                // comes back in.
                if (cur_x < min_x) {
                    // the point is left outside of the bounding box
                    if (cur_y < min_y) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_y > max_y) {
                        target_x[insert_index] = min_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                } else if (cur_x > max_x) {
                    // the point is right outside of the bounding box
                    if (cur_y < min_y) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = min_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    } else if (cur_y > max_y) {
                        target_x[insert_index] = max_x;
                        target_y[insert_index] = max_y;
                        target_types[insert_index] = DoubleGeometry.TYPE_COORD;
                        insert_index++;
                    }
                }
            }
        }
        // The appended closing point is dropped again, and the saved next-primitive point is
        // written back when the slot was in use. end_index then again marks the first entry after
        // this ring.
        if (closed == true) {
            end_index--;
            if (source_size > end_index) {
                source_x[end_index] = store_x;
                source_y[end_index] = store_y;
            }
        }
        this.source_start_index = end_index;
        this.source_index = end_index;
        target.size = insert_index;
        boolean added;
        // Nothing written means the ring lay fully outside and touched no corner region, so no
        // marker is set and false tells clip to offer the next part the TYPE_AREA start.
        if (target.size > target_start) {
            target.types[target_start] = (is_part ? DoubleGeometry.TYPE_AREA_PART : DoubleGeometry.TYPE_AREA);
            added = true;
        } else {
            added = false;
        }
        return added;
    }
}
