/*
 * Draws map primitives onto an SWT GC that setGC supplies, whose width and height become the
 * render bounds. setColor keeps a single SWT Color as both foreground and background, so strokes,
 * fills, text and clear all use the latest color. Polylines, polygons and geometries are built
 * into SWT Paths, and rotated text uses a temporary Transform. Each SWT resource a drawing call
 * creates is disposed before that call returns. setGC must come before any other call, since every
 * method uses gc.
 */
package com.galrodor.map.geomap.render.swt;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Transform;

public class RenderEngineSWT extends RenderEngine {
	GC gc = null;
	/**
	 * Owned by this engine: each setColor disposes the previous color before making a new one.
	 */
	Color swt_color = null;
	/**
	 * One attribute object is reused, and only its width changes.
	 */
	LineAttributes line_attr = new LineAttributes((float)1);
	
	public void setGC(GC gc, int width, int height) {
		this.gc = gc;
		setRenderBounds(0,0,width,height);
	}
	
	/** Fills the render bounds with the current color, which setColor also made the background. */
	public void clear() {
		gc.fillRectangle((int)render_bounds.x,(int)render_bounds.y,(int)render_bounds.dx,(int)render_bounds.dy);
	}
	
	public void setColor(RenderColor col) {
		super.setColor(col);
		if(swt_color!=null) {
			swt_color.dispose();
		}
		// Color components from 0 to 1 are scaled to 0 to 255 by truncation, so 0.5 becomes 127.
		swt_color = new Color(gc.getDevice(),
	             (int)(col.r*255),(int)(col.g*255),(int)(col.b*255));
		gc.setForeground(swt_color);
		gc.setBackground(swt_color);
	}
	
	public void setPolylineWidth(double line_width) {
		line_attr.width = (float)line_width;
		gc.setLineAttributes(line_attr);
	}
	
	public double getFontAscent() { return 10; }
	public double getFontDescent() { return 0; }
	public double getFontWidth(char ch) { return 10; }
	public double getFontWidth(String str) { return str.length()*10; }

	// drawing methods:
	public void renderEllipse(double x, double y, double width, double height) {
		gc.drawOval((int)x,(int)y,(int)width,(int)height);
	}
	public void renderFilledEllipse(double x, double y, double width, double height) {
		gc.fillOval((int)x,(int)y,(int)width,(int)height);
	}
	public void renderFilledRectangle(double x, double y, double width, double height) {
		gc.fillRectangle((int)x,(int)y,(int)width,(int)height);
	}
	public void renderFilledRoundRect(double x, double y, double width, double height, 
									  double arcWidth, double arcHeight) {
		gc.fillRoundRectangle((int)x,(int)y,(int)width,(int)height,(int)arcWidth,(int)arcHeight);
	}
	public void renderImage(RenderImage image, double x, double y) {
		// The image's ARGB pixels become a 32 bit SWT image with their alpha, disposed after use.
		int w = image.getWidth();
		int[] pixels = image.getPixels();
		ImageData data = new ImageData(w,image.getHeight(),32,new PaletteData(0xff0000,0xff00,0xff));
		for(int i=0 ; i<pixels.length ; i++) {
			// Pixels are row-major, so with w = 100 index 250 lands at column 50, row 2. The low
			// 24 bits are RGB, matching the palette masks, and the top byte, shifted unsigned, is
			// the alpha.
			data.setPixel(i%w,i/w,pixels[i]&0xffffff);
			data.setAlpha(i%w,i/w,pixels[i]>>>24);
		}
		Image swt_image = new Image(gc.getDevice(),data);
		gc.drawImage(swt_image,(int)x,(int)y);
		swt_image.dispose();
	}
	public void renderLine(double x1, double y1, double x2, double y2) {
		gc.drawLine((int)x1,(int)y1,(int)x2,(int)y2);
	}
	public void renderPolygon(DoublePointBuffer points) { 
		// Fewer than two points draw nothing.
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
		gc.drawRectangle((int)x,(int)y,(int)width,(int)height);
	}
	public void renderRotatedString(String str, double x, double y, double angle) {
		renderRotatedString(str,x,y,angle,false);
	}
	public void renderRotatedStringBorder(String str, double x, double y, double angle) {
		renderRotatedString(str,x,y,angle,true);
	}
	/**
	 * The string is drawn at the origin of a transform turned by angle (radians) about x,y.
	 */
	void renderRotatedString(String str, double x, double y, double angle, boolean border) {
		Transform t = new Transform(gc.getDevice());
		t.translate((float)x,(float)y);
		// The angle arrives in radians, while SWT rotates by degrees.
		t.rotate((float)Math.toDegrees(angle));
		gc.setTransform(t);
		if(border) renderStringBorder(str,0,0); else renderString(str,0,0);
		// The transform is reset so later drawing is not rotated.
		gc.setTransform(null);
		t.dispose();
	}
	public void renderRoundRect(double x, double y, double width, double height, 
				     double arcWidth, double arcHeight) {
		gc.drawRoundRectangle((int)x,(int)y,(int)width,(int)height,(int)arcWidth,(int)arcHeight);
	}
	/**
	 * y is the baseline, as in the other engines; SWT places a string by its top.
	 */
	public void renderString(String str, double x, double y) {
		// The final true draws with a transparent background, so only the glyphs are painted.
		gc.drawString(str,(int)x,(int)y-gc.getFontMetrics().getAscent(),true);
	}
	/**
	 * The halo is the string drawn around its place, an eighth of the font height away, as wide as
	 * the other engines' outline stroke of a quarter of the font size.
	 */
	public void renderStringBorder(String str, double x, double y) {
		// The offset is at least one pixel: a 16 pixel font gives 2, and a 5 pixel font gives 0,
		// raised to 1. The loops draw nine copies, at -d, 0 and d on each axis, centre included.
		int d = Math.max(1,gc.getFontMetrics().getHeight()/8);
		for(int dx=-d ; dx<=d ; dx+=d) {
			for(int dy=-d ; dy<=d ; dy+=d) renderString(str,x+dx,y+dy);
		}
	}
	public void renderGeometry(DoubleGeometry geometry) {
		renderGeometry(geometry,false);
	}
	public void renderGeometryOutline(DoubleGeometry geometry) {
		renderGeometry(geometry,true);
	}
	/**
	 * Types 2 and 3 start a line and an area, 4 another ring of the area, 5 adds a point, 6 a
	 * curve's control point; 1, 2 and 3 end the pending path. Areas are filled, or with outline
	 * stroked closed; lines are stroked.
	 */
	void renderGeometry(DoubleGeometry geo, boolean outline) {
		// p is the pending path, and fill records whether it was started as an area.
		Path p = null;
		boolean fill = false;
		for(int i=0 ; i<geo.size ; i++) {
			switch(geo.types[i]) {
			case DoubleGeometry.TYPE_POINT:
				// A point draws the pending path and starts none.
				renderPath(p,fill,outline);
				p = null;
				break;
			case DoubleGeometry.TYPE_LINE:
			case DoubleGeometry.TYPE_AREA:
				renderPath(p,fill,outline);
				p = new Path(gc.getDevice());
				p.moveTo((float)geo.x[i],(float)geo.y[i]);
				fill = geo.types[i]==DoubleGeometry.TYPE_AREA;
				break;
			case DoubleGeometry.TYPE_AREA_PART:
				// The current ring is closed before the next begins in the same path, so under the
				// even-odd rule an inner ring cuts a hole.
				p.close();
				p.moveTo((float)geo.x[i],(float)geo.y[i]);
				break;
			case DoubleGeometry.TYPE_COORD:
				p.lineTo((float)geo.x[i],(float)geo.y[i]);
				break;
			case DoubleGeometry.TYPE_REF_COORD:
				// One reference point followed by a coordinate gives a quadratic curve, and two
				// reference points followed by a coordinate give a cubic curve. i then skips the
				// points consumed.
				if(geo.types[i+1]==DoubleGeometry.TYPE_COORD) {
					p.quadTo((float)geo.x[i],(float)geo.y[i],(float)geo.x[i+1],(float)geo.y[i+1]);
					i++;
				}
				else if(geo.types[i+2]==DoubleGeometry.TYPE_COORD) {
					p.cubicTo((float)geo.x[i],(float)geo.y[i],(float)geo.x[i+1],(float)geo.y[i+1],(float)geo.x[i+2],(float)geo.y[i+2]);
					i += 2;
				}
				break;
			}
		}
		// The last pending path has no type after it to end it, so it is drawn here.
		renderPath(p,fill,outline);
	}
	void renderPath(Path p, boolean fill, boolean outline) {
		if(p!=null) {
			// An area drawn as an outline is closed and stroked rather than filled.
			if(fill && outline) {
				p.close();
				gc.drawPath(p);
			}
			else if(fill) {
				// The fill rule comes from the inherited fill_rule and applies only to fills.
				gc.setFillRule(fill_rule==FILL_EVEN_ODD ? SWT.FILL_EVEN_ODD : SWT.FILL_WINDING);
				gc.fillPath(p);
			}
			else
				gc.drawPath(p);
			p.dispose();
		}
	}
}
