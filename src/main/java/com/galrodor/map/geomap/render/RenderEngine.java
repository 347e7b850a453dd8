package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * Base for drawing backends; holds the current drawing state that the render calls use.
 */
public abstract class	RenderEngine implements Initializable {
	public	static	final int		JOIN_BEVEL = 0;
	public	static	final int		JOIN_ROUND = 1;
	public	static	final int		CAP_BUTT = 0;
	public	static	final int		CAP_ROUND = 1;
	public	static	final int		FILL_EVEN_ODD = 0;
	public	static	final int		FILL_NON_ZERO = 1;
	public	static	final	int		RENDER_QUALITY_INVALID = 0;
	public	static	final	int		RENDER_QUALITY_HIGH = 1;
	public	static	final	int		RENDER_QUALITY_LOW = 2;
	public	static	final int		POLYLINE_NORMAL = 0;
	public	static	final int		POLYLINE_DASHED = 1;
	
	/**
	 * join_rule defines how path elements are connected at their joint.
	 * possible values:
	 * JOIN_BEVEL, JOIN_ROUND
	 */
	protected	int		join_rule = JOIN_BEVEL;
	/**
	 * cap_rule defines how path elements are capped at their ends.
	 * possible values:
	 * CAP_BUTT, CAP_ROUND
	 */
	protected	int		cap_rule = CAP_BUTT;
	/**
	 * fill_rule defines how fill operations are herairchically performed.
	 * possible values:
	 * FILL_EVEN_ODD, FILL_NON_ZERO
	 */
	protected	int		fill_rule = FILL_EVEN_ODD;
	/**
	 * render_quality
	 * possible values:
	 * RENDER_QUALITY_HIGH, RENDER_QUALITY_LOW
	 */
	protected	int		render_quality = RENDER_QUALITY_INVALID;
	/**
	 * the image dose not necessarely start at 0,0, there
	 * is sometimes an offset because of borders
	 */
	protected	BoundingBox		render_bounds = new BoundingBox(0.0, 0.0, 1.0, 1.0);
	protected	BoundingBox		perspective_bounds = null;
	protected	RenderColor		color = null;
	protected	double			polyline_width = 1.0f;
	protected	double			border_width = 0.0f;
	protected	int				polyline_style = POLYLINE_NORMAL;
	protected	double			polyline_segment_length = 20.0f;
	protected	RenderFont		font = null;
	protected	PerspectiveMatrix	matrix = null;
	protected	PerspectiveMatrix lastMatrix = null;
	
	/**
	 * Defaults are opaque black and Arial 10.
	 */
	public RenderEngine() {
		color = RenderColor.BLACK;
		font = RenderFont.ARIAL10;
	}
	/**
	 * The cap rule follows the requested join: JOIN_ROUND gives CAP_ROUND, anything else CAP_BUTT.
	 */
	public void setJoinRule(int r) {
		setJoinCapRule(r, r == JOIN_ROUND ? CAP_ROUND : CAP_BUTT);
	}
	public void setJoinCapRule(int j, int c) {
		join_rule = j;
		cap_rule = c;
	}
	public int getJoinRule() {
		return(join_rule);
	}
	public int getCapRule() {
		return(cap_rule);
	}
	public void setFillRule(int r) {
		fill_rule = r;
	}
	public void setRenderQuality(int quality) {
		render_quality = quality;
	}
	public void init(SDFNode node, StreamLocator loc) throws Exception {
	}
	public void setRenderBounds(double x, double y, double width, double height) {
		render_bounds.x = x;
		render_bounds.y = y;
		render_bounds.dx = width;
		render_bounds.dy = height;
	}
	/**
	 * Like setRenderBounds but always resets the origin to 0,0.
	 */
	public void setRenderSize(double width, double height) {
		render_bounds.x = 0.0;
		render_bounds.y = 0.0;
		render_bounds.dx = width;
		render_bounds.dy = height;
	}
	public BoundingBox getRenderBounds() {
		return(render_bounds);
	}
	public BoundingBox getPerspectiveBounds() {
		return(render_bounds);
	}
	public void setColor(RenderColor c) {
		color = c;
	}
	public RenderColor getColor() {
		return(color);
	}
	public void setPolylineWidth(double wd) {
		polyline_width = wd;
	}
	public void setBorderWidth(double wd) {
		border_width = wd;
	}
	public void setPolylineSegmentLength(double l) {
		polyline_segment_length = l;
	}
	public void setPolylineStyle(int style) {
		polyline_style = style;
	}
	public void setFont(RenderFont fnt) {
		font = fnt;
	}
	/**
	 * perspective_bounds is cleared only when the new matrix differs from the last non-null one;
	 * setting null keeps the last matrix for that comparison.
	 */
	public void setMatrix(PerspectiveMatrix matrix) {
		this.matrix = matrix;
		if(matrix != null) {
			// An instance changed in place and set again equals itself, so perspective_bounds is
			// kept.
			if(!matrix.equals(lastMatrix)) {
				perspective_bounds = null;
			}
			lastMatrix = matrix;
		}
	}
	public PerspectiveMatrix getMatrix() {
		return(matrix);
	}
	public void renderBackground() {
	}
	public void renderForeground() {
	}
	public void initializeRendering() {
	}
	public void finalizeRendering() {
	}
	/* Offline images are separatly rendered images which can be copied
	 * onto the canvas using RenderImage
	 */
	public boolean supportsOfflineImages() {
		// Callers should check this before relying on createOfflineRenderImage, which returns null
		// here.
		return(false);
	}
	/**
	 * create an image which can be rendered offline and copied onto
	 * the canvas if finalized
	 */
	public OfflineRenderImage createOfflineRenderImage(int width, int height) {
		return(null);
	}
	/**
	 * create an image with the size of the render canvas ...
	 */
	public OfflineRenderImage createOfflineRenderImage() {
		// The size is truncated to whole pixels, e.g. 640.7 becomes 640.
		return(createOfflineRenderImage((int)render_bounds.dx, (int)render_bounds.dy));
	}
	/**
	 * determine the bounding box of the given text for the curremt font
	 * text_margin is a border (in the bounding box) which is added
	 */
	public void getBoundingBox(String text, double text_margin, BoundingBox rc) {
		// The tokenizer is borrowed from a pool and must be returned before leaving.
		SDFStringTokenizer t = SDFPool.borrowSDFStringTokenizer();
		t.reset(text, "\n\r");
		int line_counter = 0;
		double width = 0.0f;
		while(t.hasMoreTokens()) {
			line_counter++;
			String next = t.nextToken();
			// The box is as wide as the widest line.
			width = Math.max(width, getFontWidth(next));
		}
		SDFPool.returnSDFStringTokenizer(t);
		double descent = getFontDescent();
		double ascent = getFontAscent();

		// rc.y holds the line height plus margin; dy is that times the line count. E.g. ascent 8,
		// descent 2, margin 1, 2 lines gives rc.y 11, dy 22, dx width + 2.
		rc.x = text_margin;
		rc.y = ascent + descent + text_margin;
		// With no lines, dy is 0 and dx is just the two margins.
		rc.dx = 2 * text_margin + width;
		rc.dy = line_counter * rc.y;
	}
	public abstract void clear();
	public abstract void renderRectangle(double x, double y, double width, double height);
	public abstract void renderFilledRectangle(double x, double y, double width, double height);
	public abstract void renderRoundRect(double x, double y, double width, double height, double r_width, double r_height);
	public abstract void renderFilledRoundRect(double x, double y, double width, double height, double r_width, double r_height);
	public abstract void renderEllipse(double x, double y, double width, double height);
	public abstract void renderFilledEllipse(double x, double y, double width, double height);
	public abstract void renderLine(double x1, double y1, double x2, double y2);
	public abstract double getFontAscent();
	public abstract double getFontDescent();
	public abstract double getFontWidth(char charval);
	public abstract double getFontWidth(String str);
	public abstract void renderString(String text, double x, double y);
	public abstract void renderStringBorder(String text, double x, double y);
	public abstract void renderRotatedString(String text, double x, double y, double angle);
	public abstract void renderRotatedStringBorder(String text, double x, double y, double angle);
	public abstract void renderImage(RenderImage image, double x, double y);
	/**
	 * render an arbitrary geometry.
	 * the exact algorithm to draw polygons depends on the fill_rule
	 * (FILL_EVEN_ODD, FILL_NON_ZERO)
	 */
	public abstract void renderGeometry(DoubleGeometry geom);
	/**
	 * render only the outlines of a geometry (independent of the fill rule)
	 */
	public abstract void renderGeometryOutline(DoubleGeometry geom);
}
