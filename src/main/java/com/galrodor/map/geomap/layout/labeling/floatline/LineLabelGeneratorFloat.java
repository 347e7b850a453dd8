/*
 * Lays label text along the line polylines of a geometry, one character at a time, working outward
 * from the middle of each polyline. startLabeling stores the font metrics, optionally offsets the
 * geometry sideways and selects the first line polyline. nextLabel then tries polylines in turn
 * and returns the first one on which every character fits. createLabel places the middle character
 * at the half-length point, and findCharsPos walks outward in both directions: findCharPos finds
 * each next centre on the polyline and setCharPos records position, rotation and box. Polyline
 * indices and scratch points live in fields that these methods share across calls.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.alg.PolylineShifter;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineLabelGeneratorFloat extends LabelGenerator
{
	/**
	 * Lower bound on the cosine of the turn between neighbouring characters; at 0.0 any turn
	 * sharper than 90 degrees rejects the label.
	 */
	static final double MIN_GRAD_STEP = 0.0;
	
	RenderContext context;
	RenderEngine engine;
	RenderFont font;
	
	RenderColor textColor;
	RenderColor textBorderColor;
	RenderColor textShadowColor;
	
	DoubleGeometry geometry;
	
	char [] label_chars;
	
	int textShadowXOffset = 1;
	int textShadowYOffset = 1;
	/**
	 * Offset in units of half the font height (ascent plus descent); the shifter exists only while
	 * this is nonzero.
	 */
	double labelShift = 0.0;
	PolylineShifter shifter = null;

    @Override
	public void init(SDFNode props, StreamLocator locator) throws Exception 
	{
		super.init(props, locator);
		
		textColor = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		textBorderColor = SDFUtil.getColor(props, "textBorderColor", null);
		textShadowColor = SDFUtil.getColor(props, "textShadowColor", null);
		textShadowXOffset = props.getInteger("textShadowXOffset", 1);
        textShadowYOffset = props.getInteger("textShadowYOffset", 1);
        labelShift = props.getDouble("labelShift", 0.0);
        if (labelShift != 0.0)
        {
            shifter = new PolylineShifter(labelShift);
        }
        else
            shifter = null;
	}
	
	public void setTextColor(RenderColor color)
	{
		// A null colour falls back to black rather than being stored.
		textColor = color != null ? color : RenderColor.BLACK;
	}
	
	public void setTextBorderColor(RenderColor color)
	{
		textBorderColor = color;
	}
	
	@Override
	public boolean validLabel(String label)
	{
		return super.validLabel(label);
	}
	
	String label = null;
	@Override
	public void startLabeling(RenderContext context, RenderEngine engine,
			DoubleGeometry geometry, String label, RenderFont font)
	{
		this.label = label;
		label_chars = label.toCharArray();
		this.font = font;
		this.engine = engine;
		this.context = context;
		this.geometry = geometry;
		
		engine.setFont(font);
		
		char_ascent = engine.getFontAscent();
	    char_descent = engine.getFontDescent();
	    
	    // Resetting the end index makes initNextPolyline search from the first vertex of the new
	    // geometry.
	    line_end_index = 0;
	    
	    if (shifter != null)
	    {
	        // Example: labelShift 1.0 with ascent 8 and descent 2 gives a shift of 5, replacing
	        // the raw value the shifter was built with in init.
	        double shift = labelShift * (engine.getFontAscent() + engine.getFontDescent()) / 2;
	        shifter.setShift(shift);
	        shifter.shiftGeometry(geometry);
	    }
	    
	    initNextPolyline();
	}
	
	/**
	 * Current polyline spans line_start_index up to, but not including, line_end_index; a start at
	 * or beyond geometry.size means no polylines remain.
	 */
	int line_start_index = 0;
	int line_end_index = 0;
	
	protected void initNextPolyline()
	{
	    // If no further line primitive exists, only the start index moves past size and the end
	    // index keeps its old value.
	    line_start_index = geometry.nextIndex(line_end_index, DoubleGeometry.TYPE_LINE);
	    if (line_start_index < geometry.size)
	    {
	        line_end_index = geometry.nextPrimitive(line_start_index + 1);
	    }
	}
	
	/**
	 * Scratch endpoints reused for each circle-segment intersection instead of allocating.
	 */
	DoublePoint p1 = new DoublePoint();
	DoublePoint p2 = new DoublePoint();
	
	/**
	 * Walks vertices from start_index toward end_index (end excluded), in either direction, until
	 * one lies farther than rad from the centre; returns that vertex index, or -1 if the polyline
	 * runs out first.
	 */
	private int findCharPos(DoublePoint cur_point, DoublePoint cur_grad,
	        int start_index, int end_index, double c_x, double c_y, double rad)
    {
	    int index = start_index;
	    double last_x = cur_point.x;
	    double last_y = cur_point.y;
	    
	    while (index != end_index)
	    {
	        double next_x = geometry.x[index];
	        double next_y = geometry.y[index];
	        
	        double dx = next_x - c_x;
	        double dy = next_y - c_y;
	        
	        double dist = Math.sqrt(dx * dx + dy * dy);
	        
	        if (dist > rad)
	        {
	            p1.x = last_x;
	            p1.y = last_y;
	            p2.x = next_x;
	            p2.y = next_y;
	            
	            // cur_point then takes the coordinates left in p1 after the call.
	            GeometryUtils.intersectSphereLineSegment(cur_point, rad, p1, p2);
	            
	            cur_point.x = p1.x;
	            cur_point.y = p1.y;
	            
	            // The new direction is the unit vector from the circle centre to the outside
	            // vertex, not along the segment.
	            cur_grad.x = dx / dist;
	            cur_grad.y = dy / dist;
	            return index;
	        }
	        
	        last_x = next_x;
	        last_y = next_y;
	        // Counting down when the end lies below the current index lets the same loop walk the
	        // polyline backwards.
	        if (index > end_index)
	            index--;
	        else
	            index++;
	    }
	    
	    return -1;
    }
	
	private void setCharPos(FloatLineLabel float_label, int index, 
	        DoublePoint pos, DoublePoint dir, double char_width)
	{
	    // Example: width 10, ascent 8, descent 2 along direction (1, 0) gives an offset of (-5,
	    // 3), so the glyph origin lands half a width before the centre and vertically centred.
	    double pos_x = -char_width / 2.0;
	    double pos_y = (char_ascent - char_descent) / 2.0;
	    
	    double nx = dir.x;
	    double ny = dir.y;
	    
	    float_label.char_pos_x[index] = pos.x + pos_x * nx - pos_y * ny;
	    float_label.char_pos_y[index] = pos.y + pos_x * ny + pos_y * nx;

        // rotation angle of the direction vector via the arc cosine lookup table
        final double acos = GeometryUtils.ACOS_TABLE[256 + (int)(256.0 * nx)];
        // The table covers nx from -1 to 1 as indices 0 to 512; negative ny selects the other
        // half-turn so the angle spans the full circle.
        float_label.char_rotation[index] = ny >= 0 ? acos : 2 * Math.PI - acos;
	    
	    double char_ascent2 = char_ascent / 2;
        // Each character contributes a square of side char_ascent centred on its position.
        float_label.addBBPart(pos.x - char_ascent2, pos.y - char_ascent2, 
                char_ascent, char_ascent);
	}
	
	double char_ascent = 0.0;
	double char_descent = 0.0;
	
	
	/**
	 * Places characters from char_start_index toward char_end_index (excluded), starting after
	 * last_char; returns false if the polyline ends or the path turns too sharply.
	 */
	private boolean findCharsPos(FloatLineLabel float_label,		        
			DoublePoint cur_point, DoublePoint cur_grad,
	        int point_start_index, int point_end_index,
	        char last_char, int char_start_index, int char_end_index)
	{
	    int char_index = char_start_index;
	    double last_char_width = engine.getFontWidth(last_char);
	    int point_index = point_start_index;
	    
	    while (char_index != char_end_index)
	    {
	        double cur_char_width = engine.getFontWidth(label_chars[char_index]);
	        
	        double last_grad_x = cur_grad.x;
            double last_grad_y = cur_grad.y;
	        
	        // The step radius is the mean of neighbouring widths, e.g. widths 6 and 10 give
	        // centres 8 apart.
	        point_index = findCharPos(cur_point, cur_grad, 
	                point_index, point_end_index, cur_point.x, cur_point.y,
	                (cur_char_width + last_char_width) / 2);
	        
	        if (point_index < 0)
	            return false;
	        
	        // When walking backwards through the text, the found direction points against reading
	        // order, so it is flipped before comparison and storage.
	        if (char_index > char_end_index)
	        {
	            cur_grad.x = -cur_grad.x;
	            cur_grad.y = -cur_grad.y;
	        }
	        
	        double cos_angle = cur_grad.x * last_grad_x + cur_grad.y * last_grad_y;
	        if (cos_angle < MIN_GRAD_STEP)
	            return false;
	        
	        setCharPos(float_label, char_index, cur_point, cur_grad, 
	                cur_char_width);
	        
	        // point_index keeps the returned vertex so the next search resumes there from the new
	        // centre.
	        last_char_width = cur_char_width;
	        
	        if (char_index > char_end_index)
	            char_index--;
	        else
	            char_index++;
	    }
	    return true;
	}
	
	DoublePoint grad = new DoublePoint();
	DoublePoint point = new DoublePoint();
	
	/**
	 * Puts the seed at half the polyline length, filling p and n and returning the vertex index
	 * used as the split point.
	 */
	private int findSeed(DoublePoint p, DoublePoint n)
	{
	    double length = GeometryUtils.getPolylineLength(geometry, line_start_index, line_end_index);
	    return GeometryUtils.getPolylinePosition(geometry, line_start_index, line_end_index,
	            0.5 * length, p, n);
	}
	
	private boolean isDirectionReverted(double x, double y)
	{
	    // A leftward direction is reversed so text runs with non-negative x direction.
	    return x < 0;
	}
	
	private boolean createLabel(FloatLineLabel float_label)
	{
	    float_label.init(label, label_chars, this, font);
	    
	    // Example: 5 characters pivot on index 2 and 4 characters also on index 2, leaving the
	    // extra character on the left.
	    int pivot_char_index = label_chars.length / 2;
	    
	    int start_index = findSeed(point, grad);
	    
	    double seed_x = point.x;
	    double seed_y = point.y;
	    
	    boolean revert = isDirectionReverted(grad.x, grad.y);
	    if (revert)
	    {
	        grad.x = -grad.x;
	        grad.y = -grad.y;
	    }
	    
	    final double seed_grad_x = grad.x;
	    final double seed_grad_y = grad.y;
	    final double pivot_char_width = engine.getFontWidth(label_chars[pivot_char_index]);
	    
	    setCharPos(float_label, pivot_char_index, point, grad, pivot_char_width);
	    
	    if (pivot_char_index > 0)
	    {
	        // Characters before the pivot walk against the text direction: backwards down to
	        // line_start_index, or forwards to line_end_index when reversed.
	        final int start_pos = revert ? (start_index + 1) : start_index;
	        final int end_pos = revert ? line_end_index : (line_start_index - 1);
	        
	        if (!findCharsPos(float_label, point, grad, start_pos, end_pos, 
	                label_chars[pivot_char_index],
	                pivot_char_index - 1, -1))
	            return false;
	    }
	    
	    if (pivot_char_index < label_chars.length - 1)
	    {
	        // The first pass moved point and grad, so the seed state is restored before placing
	        // characters after the pivot.
	        point.x = seed_x;
	        point.y = seed_y;
	        grad.x = seed_grad_x;
	        grad.y = seed_grad_y;
	        
	        final int start_pos = revert ? start_index : (start_index + 1);
	        final int end_pos = revert ? (line_start_index - 1) : line_end_index;
	        
	        if (!findCharsPos(float_label, point, grad, start_pos, end_pos, 
                    label_chars[pivot_char_index],
	                pivot_char_index + 1, label_chars.length))
	            return false;
	    }
	    
	    return true;
	}

	@Override
	public Label nextLabel(Label last_instance)
	{
		FloatLineLabel last;
		// An existing FloatLineLabel is refilled and returned again rather than replaced.
		if (last_instance instanceof FloatLineLabel)
			last = (FloatLineLabel)last_instance;
		else
			last = new FloatLineLabel();
		
		while (line_start_index < geometry.size)
		{
		    boolean sucessful = createLabel(last);
		    // The next polyline is selected whether or not this one succeeded, so each polyline
		    // gets one attempt and a later call continues with the following one.
		    initNextPolyline();
		    if (sucessful)
	            return last;
		}
		// Null signals that every remaining polyline failed or none was left.
		return null;
	}

	@Override
	public void finishLabeling()
	{
	}
}
