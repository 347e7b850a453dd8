package com.galrodor.map.geomap.render.swt;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;

public class RenderEngineSWT extends RenderEngine {
	GC gc = null;
	Color swt_color = null;
	LineAttributes line_attr = new LineAttributes((float)1);
	
	/**
	 * Must be called before setColor or any drawing, since those use gc.
	 */
	public void setGC(GC gc, int width, int height) {
		this.gc = gc;
		setRenderBounds(0,0,width,height);
	}
	
	public void clear() {
	}
	
	public void setColor(RenderColor col) {
		super.setColor(col);
		// SWT colors hold native resources, so the previous one is released before it is replaced.
		if(swt_color!=null) {
			swt_color.dispose();
		}
		// Components in 0..1 become 0..255 by truncation. For example, 0.5 gives 127.
		swt_color = new Color(gc.getDevice(),
	             (int)(col.r*255),(int)(col.g*255),(int)(col.b*255));
		gc.setForeground(swt_color);
		// Both are set so that drawPath strokes and fillPath fills use the same color.
		gc.setBackground(swt_color);
	}
	
	public void setPolylineWidth(double line_width) {
		// The same attribute object is reused, and only its width changes.
		line_attr.width = (float)line_width;
		gc.setLineAttributes(line_attr);
	}
	
	/**
	 * Font metrics are fixed. A string's width is 10 per character, so "abc" is 30.
	 */
	public double getFontAscent() { return 10; }
	public double getFontDescent() { return 0; }
	public double getFontWidth(char ch) { return 10; }
	public double getFontWidth(String str) { return str.length()*10; }

	// drawing methods:
	public void renderEllipse(double x, double y, double width, double height) {
	}
	public void renderFilledEllipse(double x, double y, double width, double height) {
	}
	public void renderFilledRectangle(double x, double y, double width, double height) {
	}
	public void renderFilledRoundRect(double x, double y, double width, double height, 
									  double arcWidth, double arcHeight) {
	}
	public void renderImage(RenderImage image, double x, double y) {
	}
	public void renderLine(double x1, double y1, double x2, double y2) {
	}
	public void renderPolygon(DoublePointBuffer points) { 
		// Fewer than two points draw nothing. The path is disposed after use to free its native
		// handle.
		if(points.size>1) {
			Path p = new Path(gc.getDevice());
			p.moveTo((float)points.x[0],(float)points.y[0]);
			for(int i=1 ; i<points.size ; i++) {
				p.lineTo((float)points.x[i],(float)points.y[i]);
			}
			gc.fillPath(p);
			p.dispose();
		}
	}
	public void renderPolygonBorder(DoublePointBuffer points) { 
	}
	public void renderPolyline(DoublePointBuffer points) { 
		if(points.size>1) {
			Path p = new Path(gc.getDevice());
			p.moveTo((float)points.x[0],(float)points.y[0]);
			for(int i=1 ; i<points.size ; i++) {
				p.lineTo((float)points.x[i],(float)points.y[i]);
			}
			gc.drawPath(p);
			p.dispose();
		}
	}
	public void renderPolylineBorder(DoublePointBuffer points) { 
	}
	public void renderRectangle(double x, double y, double width, double height) {
	}
	public void renderRotatedString(String str, double x, double y, double angle) {
	}
	public void renderRotatedStringBorder(String str, double x, double y, double angle) {
	}
	public void renderRoundRect(double x, double y, double width, double height, 
				     double arcWidth, double arcHeight) {
	}
	public void renderString(String str, double x, double y) {
	}
	public void renderStringBorder(String str, double x, double y) {
	}
	public void renderGeometry(DoubleGeometry geometry) {
	}
	public void renderGeometryOutline(DoubleGeometry geometry) {
	}
}
