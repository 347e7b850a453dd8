/*
 * Canvas-backed engine that draws nothing: every shape, text, image and geometry call is a no-op.
 * It keeps a Paint only for color and text measurement, so clear still fills the canvas and font
 * metrics come from that Paint's text settings, which this class never changes.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Color;
import android.graphics.Paint;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderImage;

public class RenderEngineCanvasEmpty extends RenderEngineCanvas
{
	Paint paint = new Paint();

	@Override
	public void setColor(RenderColor color)
	{
		// Stores the color as its four component bytes.
		paint.setARGB(color.getAlphaByte(), color.getRedByte(), color.getGreenByte(), color.getBlueByte());
	}
	
	@Override
	public void clear()
	{
		// Unpacks the stored ARGB int into components for drawARGB.
		int c = paint.getColor();
		canvas.drawARGB(Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c));
	}

	@Override
	public double getFontAscent()
	{
		// Returned as Paint gives it, negative above the baseline, unlike RenderEngineCanvas2D,
		// which caches ascent as positive.
		return paint.ascent();
	}

	@Override
	public double getFontDescent()
	{
		return paint.descent();
	}

	@Override
	public double getFontWidth(char c) {
		char[] chars = new char[] { c };
		float[] widths = new float[1];
		// Returns 0 if the Paint reports no width entry for the character.
		int charNum = paint.getTextWidths(chars, 0, 1, widths);
		if(charNum==1)
			return widths[0];
		else
			return 0.0;
	}

	@Override
	public double getFontWidth(String str) {
		// One width slot per char, and only the count reported by getTextWidths is summed; an
		// empty string gives 0.
		float[] widths = new float[str.length()];
		int charNum = paint.getTextWidths(str, widths);
		double width = 0.0;
		for(int co=0; co<charNum; co++)
		{
			width += widths[co];
		}
		return width;
	}

	@Override
	public void renderEllipse(double x, double y, double width, double height) {}
	@Override
	public void renderFilledEllipse(double x, double y, double width, double height) {}
	@Override
	public void renderFilledRectangle(double x, double y, double width, double height) {}
	@Override
	public void renderFilledRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight) {}
	@Override
	public void renderGeometry(DoubleGeometry geometry) {}
	@Override
	public void renderGeometryOutline(DoubleGeometry geometry) {}
	@Override
	public void renderImage(RenderImage image, double x, double y) {}
	@Override
	public void renderLine(double x1, double y1, double x2, double y2) {}
	/**
	 * The point-buffer polygon and polyline variants are also no-ops.
	 */
	public void renderPolygon(DoublePointBuffer points) {}
	public void renderPolygonBorder(DoublePointBuffer points) {}
	public void renderPolyline(DoublePointBuffer points) {}
	public void renderPolylineBorder(DoublePointBuffer points) {}
	@Override
	public void renderRectangle(double x, double y, double width, double height) {}
	@Override
	public void renderRotatedString(String str, double x, double y, double angle) {}
	@Override
	public void renderRotatedStringBorder(String str, double x, double y, double angle) {}
	@Override
	public void renderRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight) {}
	@Override
	public void renderString(String str, double x, double y) {}
	@Override
	public void renderStringBorder(String str, double x, double y) {}
}
