/*
 * Draws map output through Java2D: lines, rectangles, ellipses, text outlines and DoubleGeometry
 * paths go onto a Graphics2D supplied by setGraphics, which must run before any drawing or style
 * change that reaches the graphics. Style setters store values in the superclass and call
 * setupStroke only when a value changes, so the Graphics2D stroke always reflects the current
 * width, border, dash and join/cap rules. setMatrix folds affine matrices into the Graphics2D
 * transform; a non-affine matrix sets use_matrix, and geometry then goes through
 * renderMatrixGeometry, which turns strokes into polygons with StrokeConverter, projects the
 * points and hands them to renderGeometry. Scratch shapes, transforms and the path are shared
 * fields reused by every call.
 */
package com.galrodor.map.geomap.render.awt;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.StrokeConverter;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class RenderEngineGraphics2D extends RenderEngineGraphics
{
	static protected final Stroke DEFAULT_STROKE = new BasicStroke();	

	protected Graphics2D graphics_2d = null;
	protected double graphics_width = 0, graphics_height = 0;
	/**
	 * Rebuilt in setMatrix as original_transform followed by the matrix.
	 */
	protected AffineTransform affine_transform = new AffineTransform();
	/**
	 * Base transform of the current Graphics2D, captured in setGraphics; restored when the matrix
	 * is cleared.
	 */
	protected AffineTransform original_transform = new AffineTransform();
	/**
	 * Scratch transform reused by setMatrix and by every string method, so neither may hold it
	 * across the other.
	 */
	protected AffineTransform tmp_transform = new AffineTransform();

	/**
	 * Receives stroke-converted or copied primitives before the non-affine matrix is applied to
	 * them.
	 */
	protected DoubleGeometry persp_geo = new DoubleGeometry();
	/**
	 * Single path shared by fillLinePath, renderGeometry and renderCurrentPath; renderCurrentPath
	 * resets it after drawing.
	 */
	protected GeneralPath path = new GeneralPath();
	protected Line2D.Double line = new Line2D.Double();
	protected Rectangle2D.Double rect = new Rectangle2D.Double();
	protected Ellipse2D.Double ellipse = new Ellipse2D.Double();
	protected RoundRectangle2D.Double round_rect = new RoundRectangle2D.Double();

	protected Hashtable rendering_hints = new Hashtable();
	protected StrokeConverter stroke_converter = new StrokeConverter();

	/**
	 * True only while a non-affine matrix is set; it switches setupStroke to configure
	 * stroke_converter instead of the Graphics2D stroke.
	 */
	boolean use_matrix = false;

// Constructors and Initializers
	public RenderEngineGraphics2D() 
	{
		super();
	}
	
	public RenderEngineGraphics2D(Graphics g, int width, int height)
	{
		super(g, width, height);
	}

	public boolean supportsOfflineImages() 
	{
		return true;
	}

	public OfflineRenderImage createOfflineRenderImage(int width, int height) 
	{
		Image image;
		
		// awt_component comes from the superclass; without a component an ARGB BufferedImage is
		// made, so the offline image keeps an alpha channel.
		if(awt_component != null) 
			image = awt_component.createImage(width, height);
		else
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		return new AWTOfflineRenderImage2D(image);
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception 
	{
		super.init(props, locator);
	}

	public void setGraphics(Graphics g, double width, double height)
	{	
		super.setGraphics(g, width, height);

		graphics_2d = (Graphics2D)g;
		// A copy, so later setTransform calls on the graphics do not alter this base.
		original_transform = new AffineTransform(graphics_2d.getTransform());

		graphics_width = width;
		graphics_height = height;

		// NOTE: we force the rendering hints to be updated.
		render_quality = RENDER_QUALITY_LOW;
		// setRenderQuality returns early when the quality equals render_quality, so without the
		// assignment above a new Graphics2D would keep its own default hints.
		setRenderQuality(RENDER_QUALITY_HIGH);

		// Applies the current style to the new graphics, since a freshly supplied Graphics2D
		// carries its own stroke.
		setupStroke();
	}

	public Graphics2D 	getGraphics2D() { return graphics_2d; }

// Computation Quality Interface

	/**
	 * Sets the rendering quality and updates the rendering hints.
	 */
	public void setRenderQuality(int quality)
	{
		// Unchanged quality does nothing; a changed one needs graphics_2d to be set, as it is
		// dereferenced below.
		if(quality != render_quality) 
		{
			super.setRenderQuality(quality);

			// setRenderingHints replaces all preferences, so clearing first lets low quality fall
			// back to defaults for the keys set only in high quality, such as antialiasing.
			rendering_hints.clear();

			if(quality == RENDER_QUALITY_HIGH) 
			{
				// Best quality.
				//
				rendering_hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                                rendering_hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				rendering_hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				rendering_hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				rendering_hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			} 
			else 
			{
				// Fast render.
				//
				rendering_hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				rendering_hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			}

			graphics_2d.setRenderingHints(rendering_hints);
		}
	}

// Style interface

	protected void setupStroke() 
	{
		// Border is added on both sides: width 4 with border 1 gives a 6-unit stroke.
		double full_width = polyline_width + 2 * border_width;

		// Under a non-affine matrix lines are thickened into polygons before projection, so the
		// width is distorted along with the geometry and the Graphics2D stroke is left untouched.
		if(use_matrix)
		{
			stroke_converter.setStrokeWidth(full_width);

			// TODO: polyline_style.

			if(join_rule == JOIN_ROUND)
				stroke_converter.setJoinStyle(StrokeConverter.JOIN_ROUND);
			else
				stroke_converter.setJoinStyle(StrokeConverter.JOIN_BEVEL);

			// Any cap rule other than round maps to butt, as any join rule other than round maps
			// to bevel.
			if(cap_rule == CAP_ROUND)
				stroke_converter.setCapStyle(StrokeConverter.CAP_ROUND);
			else
				stroke_converter.setCapStyle(StrokeConverter.CAP_BUTT);
		}
		else
		{
			int stroke_join;
			if(join_rule == JOIN_ROUND)
				stroke_join = BasicStroke.JOIN_ROUND;
			else 
				stroke_join = BasicStroke.JOIN_BEVEL;

			int stroke_cap;							
			if(cap_rule == CAP_ROUND)
				stroke_cap = BasicStroke.CAP_ROUND;
			else 
				stroke_cap = BasicStroke.CAP_BUTT;

			Stroke stroke;
			if(polyline_style == POLYLINE_DASHED) 
			{
				// Equal on and off lengths starting at phase 0: segment length 5 draws 5 units,
				// skips 5, and so on.
				float[] dash = { (float)polyline_segment_length, (float)polyline_segment_length };

				// BasicStroke checks the miter limit only for JOIN_MITER. Joins here are only round
				// or bevel, so the limit has no effect.
				stroke = new BasicStroke
					( (float)full_width
					, stroke_cap
					, stroke_join
					, (float)(polyline_width) * 3
					, dash
					, 0
					);
			}
			else
			{ 
				stroke = new BasicStroke
					((float)full_width
					, stroke_cap
					, stroke_join
					);
			}

			// Affects every later draw call, including renderLine and the shape outlines.
			graphics_2d.setStroke(stroke);
		}
	}

	/** Change the width of single strokes. */
	public void setPolylineWidth(double width) 
	{
		// Comparing before calling super means the stroke is rebuilt only when the width actually
		// changes; the same pattern holds for the setters below.
		if(width != polyline_width) 
		{
			super.setPolylineWidth(width);
			
			setupStroke();
		}
	}	

	/** Change the width of the border of strokes. */
	public void setBorderWidth(double width) 
	{
		if(width != border_width) 
		{
			super.setBorderWidth(width);
			
			setupStroke();
		}
	}

	/** Change the style used to draw strokes. */
	public void setPolylineStyle(int style) 
	{
		if(polyline_style != style) 
		{
			super.setPolylineStyle(style);
			
			setupStroke();
		}
	}
	
	/** Change the rule used to draw line joins and caps. */
	public void setJoinCapRule(int joinRule, int capRule)
	{
		// Either rule changing is enough to rebuild the stroke.
		if(joinRule != join_rule || capRule != cap_rule) 
		{
			super.setJoinCapRule(joinRule, capRule);
			
			setupStroke();
		}
	}

 	/** Change the length of segment for segmented strokes. */
	public void setPolylineSegmentLength(double length) 
	{
		if(length != polyline_segment_length) 
		{
			super.setPolylineSegmentLength(length);
		
			setupStroke();
		}
	}

	public void setMatrix(PerspectiveMatrix matrix) 
	{
		super.setMatrix(matrix);
				
		// Without graphics the matrix is only stored by the superclass; nothing is applied here.
		if(graphics_2d != null) 
		{
			if(matrix == null) 
			{
				graphics_2d.setTransform(original_transform);

				use_matrix = false;
			}
			else if(matrix.isAffine()) 
			{
				// AffineTransform takes the columns in order, so a point maps to x' = xx*x + xy*y
				// + tx and y' = yx*x + yy*y + ty.
				tmp_transform.setTransform
					( matrix.xx, matrix.yx
					, matrix.xy, matrix.yy
					, matrix.tx, matrix.ty
					);
				
				// Starting again from original_transform on each call keeps successive matrices
				// from compounding.
				affine_transform.setTransform(original_transform);
				affine_transform.concatenate(tmp_transform);
				
				graphics_2d.setTransform(affine_transform);

				use_matrix = false;
			}
			else
				use_matrix = true;

			// use_matrix may have changed, which decides whether the stroke goes to Graphics2D or
			// to stroke_converter.
			setupStroke();
		}
	}
	
	public void setColor(RenderColor color) 
	{
		this.color = color;
		
		// Stored in the graphics so fills, draws and clear all use it.
		graphics.setColor(new Color(color.r, color.g, color.b, color.a));
	}	

// Rendering interface

	/** Fills the whole visible area with the current color. */
	public void clear() 

	{
		// clearRect paints with the background color, so the current color is copied into it
		// first.
		graphics_2d.setBackground(graphics_2d.getColor());
		// Adding 0.5 rounds positive values: 10.6 becomes 11; a negative value truncates toward
		// zero, e.g. -0.7 becomes 0.
		graphics_2d.clearRect
			( (int)(render_bounds.x + 0.5)
			, (int)(render_bounds.y + 0.5)
			, (int)(render_bounds.dx + 0.5)
			, (int)(render_bounds.dy + 0.5)
			);
	}

	public void renderLine(double x1, double y1, double x2, double y2) 
	{
		line.setLine(x1, y1, x2, y2);
		graphics_2d.draw(line);
	}

	public void renderRectangle(double x, double y, double width, double height) 
	{
		rect.setRect(x, y, width, height);
		graphics_2d.draw(rect);
	}

	public void renderFilledRectangle(double x, double y, double width, double height) 
	{
		rect.setRect(x, y, width, height);
		graphics_2d.fill(rect);
	}

	public void renderEllipse(double x, double y, double width, double height) 
	{
		ellipse.setFrame(x, y, width, height);
		graphics_2d.draw(ellipse);
	}

	public void renderFilledEllipse(double x, double y, double width, double height) 
	{
		ellipse.setFrame(x, y, width, height);
		graphics_2d.fill(ellipse);
	}

	public void renderRoundRect
		( double x, double y, double width, double height
		, double arcWidth, double arcHeight
		)
	{
		round_rect.setRoundRect(x, y, width, height, arcWidth, arcHeight);
		graphics_2d.draw(round_rect);
	}

	public void renderFilledRoundRect
		( double x, double y, double width, double height
		, double arcWidth, double arcHeight
		)
	{
		round_rect.setRoundRect(x, y, width, height, arcWidth, arcHeight);
		graphics_2d.fill(round_rect);
	}

	public void renderString
		( String string
		, double x
		, double y
		)
	{
		// Empty strings are skipped because TextLayout rejects an empty string; a null string
		// throws here.
		if(string.length() != 0) 
		{
			tmp_transform.setToIdentity();
			// The layout origin, on the text baseline, is placed at (x, y).
			tmp_transform.translate(x, y);

			// NOTE: we use the Graphics's font render context, to ensure that
			// that things are rendered as the user requested.
			//
			FontRenderContext frc = graphics_2d.getFontRenderContext();
			TextLayout text_layout = new TextLayout(string, graphics_2d.getFont(), frc);
			// Glyph outlines are filled as a shape, so text follows the current transform, color
			// and hints like any other fill.
			Shape  outline = text_layout.getOutline(tmp_transform);
			graphics_2d.fill(outline);
		}
	}	
	
	public void renderStringBorder
		( String string
		, double x
		, double y
		)
	{
		if(string.length() != 0) 
		{
			tmp_transform.setToIdentity();
			tmp_transform.translate(x, y);

			Font font = graphics_2d.getFont();
			// Halo width is a quarter of the font size: a 12-point font gives a 3-unit stroke,
			// reaching 1.5 units beyond each glyph edge.
			float stroke_size = font.getSize() * 0.25f;
			// The polyline stroke is saved and restored below so the halo stroke does not leak
			// into later line drawing.
			Stroke old_stroke = graphics_2d.getStroke();
			Stroke stroke = new BasicStroke
				(stroke_size
				, BasicStroke.CAP_ROUND
				, BasicStroke.JOIN_ROUND
				);
			graphics_2d.setStroke(stroke);

			FontRenderContext frc = graphics_2d.getFontRenderContext();
			TextLayout text_layout = new TextLayout(string, graphics_2d.getFont(), frc);
			Shape  outline = text_layout.getOutline(tmp_transform);
			graphics_2d.draw(outline);

			graphics_2d.setStroke(old_stroke);
		}
	}

	public void renderRotatedString
		( String string
		, double x
		, double y
		, double angle
		)
	{
		if(string.length() != 0) 
		{
			tmp_transform.setToIdentity();
			tmp_transform.translate(x, y);
			// Rotating after translating turns the text about (x, y); the angle is in radians.
			tmp_transform.rotate(angle);

			// NOTE: we use the Graphics's font render context, to ensure that
			// that things are rendered as the user requested.
			//
			FontRenderContext frc = graphics_2d.getFontRenderContext();
			TextLayout text_layout = new TextLayout(string, graphics_2d.getFont(), frc);
			Shape  outline = text_layout.getOutline(tmp_transform);
			graphics_2d.fill(outline);
		}
	}

	public void renderRotatedStringBorder
		( String string
		, double x
		, double y
		, double angle
		)
	{
		if(string.length() != 0) 
		{
			tmp_transform.setToIdentity();
			tmp_transform.translate(x, y);
			tmp_transform.rotate(angle);

			Font font = graphics_2d.getFont();
			float stroke_size = font.getSize() * 0.25f;
			Stroke old_stroke = graphics_2d.getStroke();
			Stroke stroke = new BasicStroke
				(stroke_size
				, BasicStroke.CAP_ROUND
				, BasicStroke.JOIN_ROUND
				);
			graphics_2d.setStroke(stroke);

			FontRenderContext frc = graphics_2d.getFontRenderContext();
			TextLayout text_layout = new TextLayout(string, graphics_2d.getFont(), frc);
			Shape  outline = text_layout.getOutline(tmp_transform);
			graphics_2d.draw(outline);

			graphics_2d.setStroke(old_stroke);
		}
	}

	/** 
	 * Creates an unclosed GeneralPath from the point buffer
	 * passed as parameter.
	 */
	protected void fillLinePath(DoublePointBuffer points) 
	{
		// With an empty buffer the path stays empty; coordinates are narrowed to float.
		path.reset();

		int size = points.size;
		double[] x = points.x;
		double[] y = points.y;

		if(size >= 1) 
		{
			path.moveTo((float)x[0], (float)y[0]);
			for(int i = 1; i < size; i++)
			{
				path.lineTo((float)x[i], (float)y[i]);
			}
		}
	}

	protected void renderCurrentPath
		( boolean valid
		, boolean fill
		, boolean outline
		)
	{
		// An invalid path draws nothing and is not reset here; callers reset before starting a new
		// one.
		if(valid) 
		{
			if(fill) 
			{
				// Outline mode closes the ring and strokes it instead of filling.
				if(outline) 
				{
					path.closePath();
					graphics_2d.draw(path);
				}
				else
				{
					// The winding rule decides whether inner rings added by TYPE_AREA_PART become
					// holes.
					if(fill_rule == FILL_EVEN_ODD)
						path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
					else 
						path.setWindingRule(GeneralPath.WIND_NON_ZERO);

					graphics_2d.fill(path);
				}
			}
			else
				graphics_2d.draw(path);

			path.reset();
		}
	}

	protected void renderGeometry(DoubleGeometry geo, boolean outline)
	{
		// types is read as a command stream: TYPE_LINE or TYPE_AREA flush the previous path and
		// start a new one, TYPE_POINT only flushes, and the remaining types extend the current
		// path.
		int size = geo.size;
		double[] x = geo.x;
		double[] y = geo.y;
		byte[] types = geo.types;

		boolean fill_path = false;
		boolean valid_path = false;

		for(int i = 0; i < size; i++) 
		{
			switch(types[i]) 
			{
			case DoubleGeometry.TYPE_POINT:
				// Ends the current path without starting a new one.
				renderCurrentPath(valid_path, fill_path, outline);

				valid_path = false;
				break;

			case DoubleGeometry.TYPE_LINE:
				// Starts an open line.
				renderCurrentPath(valid_path, fill_path, outline);

				path.reset();
				path.moveTo((float)x[i], (float)y[i]);
				valid_path = true;
				fill_path = false;
				break;

			case DoubleGeometry.TYPE_AREA:
				// Starts a polygon.
				renderCurrentPath(valid_path, fill_path, outline);
					
				path.reset();
				path.moveTo((float)x[i], (float)y[i]);
				valid_path = true;
				fill_path = true;
				break;

			// A hole ring stays in the same path so the fill rule can cut it out: AREA, COORD,
			// COORD, AREA_PART, COORD, COORD gives one path with two subpaths.
			case DoubleGeometry.TYPE_AREA_PART:
				// Closes the current ring and starts another one.
				path.closePath();
				path.moveTo((float)x[i], (float)y[i]);
				break;

			case DoubleGeometry.TYPE_COORD:
				path.lineTo((float)x[i], (float)y[i]);
				break;

			// One control point followed by COORD gives quadTo and skips that COORD; two control
			// points followed by COORD give curveTo and skip both; any other pattern adds nothing.
			case DoubleGeometry.TYPE_REF_COORD:
				// Curve control point: quadratic or cubic depending on the following points.
				if(types[i+1] == DoubleGeometry.TYPE_COORD) 
				{
					path.quadTo((float)x[i], (float)y[i], (float)x[i+1], (float)y[i+1]);
					i++;
				}
				else if(types[i+2] == DoubleGeometry.TYPE_COORD) 
				{
					path.curveTo((float)x[i], (float)y[i], (float)x[i+1], (float)y[i+1], (float)x[i+2], (float)y[i+2]);
					i += 2;
				}
				break;
			}
		}

		// The last primitive has no following start type to flush it.
		renderCurrentPath(valid_path, fill_path, outline);
	}

	protected void renderMatrixGeometry(DoubleGeometry geo, boolean outline)
	{
		// Stroke polygons are filled with the non-zero rule, so the caller's rule is saved and
		// restored after each stroke primitive.
		int backup_fill_rule = fill_rule;

		for(int start = 0; start < geo.size;) 
		{
			// The value returned is used as the exclusive end of the primitive beginning at start.
			int end = geo.nextPrimitive(start + 1);
			byte type = geo.types[start];

			// Transforms the primitive.
			//
			persp_geo.clear();
			if(type == DoubleGeometry.TYPE_LINE) 
			{
				// A line segment => rendered as a polygon.
				//
				stroke_converter.convert(geo, start, end, persp_geo);
				matrix.apply(persp_geo);

				fill_rule = FILL_NON_ZERO;
				// Passing false makes any area emitted by the converter be filled rather than
				// outlined.
				renderGeometry(persp_geo, false);
				fill_rule = backup_fill_rule;
			}
			else if(outline && (type == DoubleGeometry.TYPE_AREA || type == DoubleGeometry.TYPE_AREA_PART)) 
			{
				// Outlined polygon or closed polygon => rendered as a polygon on the border.
				//
				stroke_converter.convert(geo, start, end, persp_geo);
				matrix.apply(persp_geo);

				fill_rule = FILL_NON_ZERO;
				renderGeometry(persp_geo, false);

				fill_rule = backup_fill_rule;
			}
			else if(type == DoubleGeometry.TYPE_AREA) 
			{
				// A filled polygon, including its following rings.
				//
				while(end < geo.size && geo.types[end] == DoubleGeometry.TYPE_AREA_PART)
					end = geo.nextPrimitive(end + 1);

				persp_geo.copyFrom(geo, start, end - start);

				matrix.apply(persp_geo);
				renderGeometry(persp_geo, false);
			}

			start = end;
		}
	}

	public void renderGeometry(DoubleGeometry geo)
	{
		// Chooses point-by-point projection only for non-affine matrices; affine ones are already
		// in the Graphics2D transform.
		if(use_matrix) 
			renderMatrixGeometry(geo, false);
		else 
			renderGeometry(geo, false);
	}

	public void renderGeometryOutline(DoubleGeometry geo)
	{
		if(use_matrix) 
			renderMatrixGeometry(geo, true);
		else
			renderGeometry(geo, true);
	}
}
