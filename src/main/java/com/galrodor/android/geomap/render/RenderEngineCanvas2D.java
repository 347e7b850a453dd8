/*
 * Implements the map renderer's drawing primitives on an Android Canvas through one shared Paint.
 * The setters push color, stroke width, dashes, joins, caps, typeface and quality flags into that
 * Paint, and most of them skip the update when the value has not changed. setCanvas builds a
 * save-stack layout: a base save, plus a density scale and a second save when density is not 1.
 * setMatrix relies on that layout, restoring to the top save and re-saving so each new matrix
 * replaces the previous one instead of compounding. Because the Paint is shared, each render
 * method sets its own fill or stroke style before drawing, and text metrics are cached whenever
 * the font changes.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class RenderEngineCanvas2D extends RenderEngineCanvas
{
	/**
	 * Shared by every draw call, so state set for one primitive (style, alpha, stroke width)
	 * carries into the next unless a method resets it.
	 */
	private Paint paint = new Paint();

	/**
	 * One-slot buffer reused by getFontWidth(char) to measure a single character without
	 * allocating.
	 */
	private char[] _tmpCharBuffer = new char[1];
	/**
	 * Reused by renderGeometry, paintArrow and the text-border methods; each rewinds or overwrites
	 * it before use.
	 */
	protected Path path = new Path();
	/**
	 * Scratch rectangle filled by getRect and used at once, so its content is valid only until the
	 * next getRect.
	 */
	protected RectF rect = new RectF();

	/**
	 * Ascent is cached as a positive distance above the baseline, because setFont negates
	 * paint.ascent(); descent is the distance below it.
	 */
	double ascent = 0.0;
	double descent = 0.0;

	static final Typeface TYPEFACE_BOLD_ITALIC = Typeface.create(Typeface.DEFAULT,  Typeface.BOLD_ITALIC);
	static final Typeface TYPEFACE_ITALIC = Typeface.create(Typeface.DEFAULT,  Typeface.ITALIC);
	/**
	 * Converts the radian angles given to the rotated-text methods into the degrees Canvas.rotate
	 * expects, e.g. PI/2 becomes 90.
	 */
	static final double RAD2DEG = 180.0/Math.PI;

	@Override
	public void init(SDFNode props, StreamLocator cr) throws Exception
	{
		super.init(props, cr);
		// Both flags default to true when the property is absent, and they take effect only when
		// setRenderQuality switches to high quality.
		setHighQualityAntiAlias(props.getBoolean("antiAlias", true));
		setHighQualitySubpixelText(props.getBoolean("subpixelText", true));
	}

	@Override
	public void setCanvas(Canvas canvas, double width, double height, double density)
	{
		// Undoes the saves made for the previous canvas: one for the base state and, if the old
		// density was not 1, one after the density scale; each restore happens only while the save
		// count is above zero.
		if(this.canvas!=null && this.canvas.getSaveCount()>0)
		{
			this.canvas.restore();
			if(this.density!=1.0 && this.canvas.getSaveCount()>0)
				this.canvas.restore();
		}
		super.setCanvas(canvas, width, height, density);
		if(this.canvas!=null)
		{
			// When density is 1, this base save is the level setMatrix returns to. Otherwise the
			// second save after scaling is that level, so any matrix sits on top of the density
			// scale, e.g. density 2 doubles every coordinate.
			canvas.save();
			if(density!=1.0)
			{
				canvas.scale((float)density, (float)density);
				canvas.save();
			}
			// Has an effect only if the current quality is not already high, since
			// setRenderQuality ignores an unchanged value.
			setRenderQuality(RENDER_QUALITY_HIGH);
		}
	}

	/**
	 * Fills the shared rect from origin and size, e.g. (10, 20, 30, 5) gives left 10, top 20,
	 * right 40, bottom 25.
	 */
	private RectF getRect(double x, double y, double width, double height)
	{
		rect.left = (float)x;
		rect.right = (float)(x+width);
		rect.top = (float)y;
		rect.bottom = (float)(y+height);
		return rect;
	}

	@Override
	public void setRenderQuality(int quality)
	{
		if(quality!=render_quality)
		{
			super.setRenderQuality(quality);
			// High quality applies the configured antialias and subpixel flags with round caps and
			// joins. Low quality turns smoothing off and uses butt caps and bevel joins. Any other
			// value only updates the base-class field.
			if(quality == RENDER_QUALITY_HIGH)
			{
				paint.setAntiAlias(highQualityAntiAlias);
				paint.setSubpixelText(highQualitySubpixeltext);
				paint.setDither(true);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
			}
			else if(quality == RENDER_QUALITY_LOW)
			{
				paint.setAntiAlias(false);
				paint.setSubpixelText(false);
				paint.setDither(false);
				paint.setStrokeCap(Paint.Cap.BUTT);
				paint.setStrokeJoin(Paint.Join.BEVEL);
			}
		}
	}

	@Override
	public void setPolylineWidth(double width)
	{
		if(width!=polyline_width)
		{
			super.setPolylineWidth(width);
			// The stroke includes a border on each side, e.g. polyline width 4 and border 1 give a
			// 6-pixel stroke; both setters recompute it so the sum stays right whichever one
			// changes.
			paint.setStrokeWidth((float)(polyline_width+2.0*border_width));
		}
	}

	@Override
	public void setBorderWidth(double width)
	{
		if(width!=border_width)
		{
			super.setBorderWidth(width);
			paint.setStrokeWidth((float)(polyline_width+2.0*border_width));
		}
	}

	@Override
	public void setPolylineStyle(int style)
	{
		if(polyline_style!=style)
		{
			super.setPolylineStyle(style);
			updatePathEffect();
		}
	}

	/**
	 * Any style other than POLYLINE_NORMAL gets equal on and off dashes of the segment length,
	 * e.g. length 5 draws 5 pixels and skips 5. It is re-run when either the style or the length
	 * changes.
	 */
	protected void updatePathEffect()
	{
		if(polyline_style == POLYLINE_NORMAL)
			paint.setPathEffect(null);
		else
		{
			float seg_length = (float)polyline_segment_length;
			float[] intervals = new float[] { seg_length, seg_length };
			paint.setPathEffect(new DashPathEffect(intervals, 0.0f));
		}
	}

	@Override
	public void setJoinCapRule(int joinRule, int capRule)
	{
		super.setJoinCapRule(joinRule, capRule);
		// Any join other than JOIN_BEVEL maps to round, and any cap other than CAP_BUTT maps to
		// round. This setter always re-applies, and a later quality switch overwrites both values.
		if(joinRule == JOIN_BEVEL)
			paint.setStrokeJoin(Paint.Join.BEVEL);
		else
			paint.setStrokeJoin(Paint.Join.ROUND);
		if(capRule == CAP_BUTT)
			paint.setStrokeCap(Paint.Cap.BUTT);
		else
			paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void setPolylineSegmentLength(double length)
	{
		if(length!=polyline_segment_length)
		{
			super.setPolylineSegmentLength(length);
			updatePathEffect();
		}
	}
	
	@Override
	public void setColor(RenderColor color)
	{
		// Compares by reference, so an equal but distinct RenderColor object still updates the
		// Paint.
		if(this.color!=color)
		{
			super.setColor(color);
			paint.setColor(color.getARGB());
		}
	}

	@Override
	public void setFont(RenderFont font)
	{
		if(font==this.font || font.equals(this.font))
			return;

		// Maps the style bits onto four typefaces: BOLD with ITALIC gives bold italic, BOLD alone
		// gives default bold, ITALIC alone gives italic, and neither gives the default.
		int style = font.getStyle();
		if((style & RenderFont.BOLD)!=0)
		{
			if((style & RenderFont.ITALIC)!=0)
			{
				paint.setTypeface(TYPEFACE_BOLD_ITALIC);
			}
			else
				paint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else if((style & RenderFont.ITALIC)!=0)
		{
			paint.setTypeface(TYPEFACE_ITALIC);
		}
		else
			paint.setTypeface(Typeface.DEFAULT);

		// Size is reset only when it differs from the previous font. Metrics are re-read in every
		// case because the typeface also affects them.
		if(font.getSize()!=this.font.getSize())
			paint.setTextSize(font.getSize());
		descent = paint.descent();
		ascent = -paint.ascent();

		// The base setter runs last, so this.font still holds the previous font during the size
		// comparison above.
		super.setFont(font);
	}

	 @Override
	public void clear()
	 {
		 // Fills the whole canvas within its clip with the current paint color.
		 canvas.drawColor(paint.getColor());
	 }

	 @Override
	public void renderLine(double x1, double y1, double x2, double y2)
	 {
		 canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
	 }

	 @Override
	public void renderRectangle(double x, double y, double width, double height)
	 {
		 paint.setStyle(Paint.Style.STROKE);
		 canvas.drawRect(getRect(x, y, width, height), paint);
	 }

	 @Override
	public void renderFilledRectangle(double x, double y, double width, double height)
	 {
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawRect(getRect(x, y, width, height), paint);
	 }	 

	@Override
	public void renderEllipse(double x, double y, double width, double height)
	{
		 paint.setStyle(Paint.Style.STROKE);
		 canvas.drawOval(getRect(x, y, width, height), paint);
	}

	@Override
	public void renderFilledEllipse(double x, double y, double width, double height)
	 {
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawOval(getRect(x, y, width, height), paint);
	 }

	 @Override
	public void renderRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight)
	 {
		 paint.setStyle(Paint.Style.STROKE);
		 canvas.drawRoundRect(getRect(x, y, width, height), (float)arcWidth, (float)arcHeight, paint);
	 }

	 @Override
	public void renderFilledRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight)
	 {
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawRoundRect(getRect(x, y, width, height), (float)arcWidth, (float)arcHeight, paint);
	 }

	 @Override
	public void renderString(String str, double x, double y)
	 {
		 if(str.length()==0)
			 return;
		 paint.setStyle(Paint.Style.FILL);
		 // Coordinates are truncated to int here, while renderRotatedString keeps float precision.
		 canvas.drawText(str, (int)x, (int)y, paint);
	 }

	 @Override
	public void renderStringBorder(String str, double x, double y)
	 {
		 if(str.length()==0)
			 return;

		 // Outlines the text at the same truncated position as renderString so the border lines up
		 // with the fill. The outline is stroked a quarter of the font size wide (e.g. 2 for size
		 // 8), then the previous stroke width is put back.
		 paint.getTextPath(str, 0, str.length(), (int)x, (int)y, path);
		 float oldWidth = paint.getStrokeWidth();
		 paint.setStrokeWidth(0.25f*font.getSize());
		 paint.setStyle(Paint.Style.STROKE);
		 canvas.drawPath(path, paint);
		 paint.setStrokeWidth(oldWidth);
	 }
	 
	 @Override
	public void renderRotatedString(String str, double x, double y, double angle)
	 {
		 if(str.length()==0)
			 return;
		 
		 // Rotates around the text origin so the baseline start stays at (x, y); the save and
		 // restore pair keeps the rotation out of later draws.
		 canvas.save();
		 canvas.rotate((float)(RAD2DEG*angle), (float)x, (float)y);
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawText(str, (float)x, (float)y, paint);
		 canvas.restore();
	 }

	 @Override
	public void renderRotatedStringBorder(String str, double x, double y, double angle)
	 {
		 if(str.length()==0)
			 return;

		 canvas.save();
		 canvas.rotate((float)(RAD2DEG*angle), (float)x, (float)y);
		 // The path is built in unrotated coordinates, and the canvas rotation set above turns it.
		 paint.getTextPath(str, 0, str.length(), (float)x, (float)y, path);
		 float oldWidth = paint.getStrokeWidth();
		 paint.setStrokeWidth(0.25f*font.getSize());
		 paint.setStyle(Paint.Style.STROKE);
		 canvas.drawPath(path, paint);
		 paint.setStrokeWidth(oldWidth);
		 canvas.restore();
	 }
	
	 /**
	  * Three cases: fill with outline closes the path and strokes it; a plain fill applies the
	  * engine's fill rule, even-odd or winding; no fill strokes the path as an open line.
	  */
	 protected void renderCurrentPath(boolean fill, boolean outline)
	 {
		 if(fill)
		 {
			 if(outline)
			 {
				 // make sure the path is closed
				 path.close();
				 
				 path.setFillType(Path.FillType.WINDING);
				 paint.setStyle(Paint.Style.STROKE);
				 canvas.drawPath(path, paint);
			 }
			 else
			 {
				   if(fill_rule==FILL_EVEN_ODD)
					   path.setFillType(Path.FillType.EVEN_ODD);
				   else	 
					   path.setFillType(Path.FillType.WINDING);
				   paint.setStyle(Paint.Style.FILL);
				   canvas.drawPath(path, paint);
			 }
		 }
		 else
		 {
			 paint.setStyle(Paint.Style.STROKE);
			 canvas.drawPath(path, paint);
		 }
	 }

	 /**
	  * Walks the geometry's type codes, building one sub-path at a time in the shared path. LINE
	  * or AREA flushes any pending path and starts a new one at its point, marked for stroking or
	  * filling. AREA_PART closes the current ring and starts another within the same path, so
	  * holes follow the fill rule. COORD adds a straight segment, and POINT flushes without
	  * starting anything.
	  */
	 protected void renderGeometry(DoubleGeometry geo, boolean outline)
	 {
		 int size = geo.size;
		 double[] x = geo.x;
		 double[] y = geo.y;
		 byte[] types = geo.types;
		 boolean fill_path = false;
		 boolean valid_path = false;

		 for(int i=0; i<size; i++)
		 {
			 switch(types[i])
			 {
			 	case DoubleGeometry.TYPE_POINT:
			 		if(valid_path)
			 			renderCurrentPath(fill_path, outline);
			 		valid_path = false;
			 		break;
				case DoubleGeometry.TYPE_LINE:
					if(valid_path)
						renderCurrentPath(fill_path, outline);
					path.rewind();
					path.moveTo((float)x[i],(float)y[i]);
					valid_path = true;
					fill_path = false;
					break;
				 case DoubleGeometry.TYPE_AREA:
					 if(valid_path)
						 renderCurrentPath(fill_path, outline);
					 path.rewind();
					 path.moveTo((float)x[i],(float)y[i]);
					 valid_path = true;
					 fill_path = true;
					 break;
				 case DoubleGeometry.TYPE_AREA_PART:
					 path.close();
					 path.moveTo((float)x[i],(float)y[i]);
					 break;
				 case DoubleGeometry.TYPE_COORD:
					 path.lineTo((float)x[i],(float)y[i]);
					 break;
				 // A reference coordinate is a curve control point. If the next entry is a COORD
				 // it forms a quadratic to it; otherwise, if the entry after that is a COORD, it
				 // forms a cubic with two controls. The index skips the consumed entries, and in
				 // any other case the entry is ignored.
				 case DoubleGeometry.TYPE_REF_COORD:
					 if(types[i+1]==DoubleGeometry.TYPE_COORD)
					 {
						 path.quadTo((float)x[i],(float)y[i], (float)x[i+1],(float)y[i+1]);
						 i++;
					 }
					 else if(types[i+2]==DoubleGeometry.TYPE_COORD)
					 {
						 path.cubicTo((float)x[i],(float)y[i], (float)x[i+1],(float)y[i+1], (float)x[i+2],(float)y[i+2]);
						 i += 2;
					 }
					 break;
				 default:
					 break;
			 }
		 }

		 // Flushes the last sub-path, since no later start code rendered it.
		 if(valid_path)
			 renderCurrentPath(fill_path, outline);
	 }

	@Override
	 public void renderGeometry(DoubleGeometry geo)
	 {
		 renderGeometry(geo, false);
	 }
		 
	@Override
	 public void renderGeometryOutline(DoubleGeometry geo)
	 {
		 renderGeometry(geo, true);
	 }

	 /**
	  * Fills a triangle with its tip at (x, y) pointing along (dx, dy), with the direction scaled
	  * to length width. The back corners lie one width behind the tip and one width to each side,
	  * e.g. tip (0,0), direction (1,0), width 2 gives corners (-2,-2) and (-2,2).
	  */
	 public void paintArrow(double x, double y, double dx, double dy, double width)
	 {
		 double len = Math.sqrt(dx*dx+dy*dy);
		 // normalize
		 dx = (dx/len)*width;
		 dy = (dy/len)*width;
		 path.rewind();
		 path.moveTo((float)x, (float)y);
		 path.lineTo((float)(x-dx+dy), (float)(y-dy-dx));
		 path.lineTo((float)(x-dx-dy), (float)(y-dy+dx));
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawPath(path, paint);
	 }

	 @Override
	public double getFontAscent()
	 {
		 return ascent;
	 }
	 
	 @Override
	public double getFontDescent()
	 {
		 return descent;
	 }
	 
	@Override
	public double getFontWidth(char c)
	 {
		 _tmpCharBuffer[0] = c;
		 return paint.measureText(_tmpCharBuffer, 0, 1);
	 }
	 
	 @Override
	public double getFontWidth(String text)
	 {
		 return paint.measureText(text);
	 }

	 @Override
	public void renderImage(RenderImage image, double x, double y)
	 {
		 // Bitmaps are scaled by the inverse of the image's own density, so a 150-pixel bitmap at
		 // density 1.5 covers 100 units. Drawables are scaled by the inverse of the engine's
		 // density instead. In both branches the paint alpha is forced to 255 for the draw and
		 // then restored. Buffered images are drawn from their int pixel array with bitmap
		 // filtering switched on just for that call.
		 if(image instanceof RenderImageAndroidBitmap)
		 {
			 RenderImageAndroidBitmap android_image = (RenderImageAndroidBitmap)image;
			 int oldAlpha = paint.getAlpha();
			 paint.setAlpha(255);
			 canvas.save();
			 canvas.translate((float)x, (float)y);
			 if(android_image.density != 1.0)
				 canvas.scale(1.0f/android_image.density, 1.0f/android_image.density);
			 canvas.drawBitmap(android_image.getBitmap(), 0.0f, 0.0f, paint);
			 canvas.restore();
			 paint.setAlpha(oldAlpha);
		 }
		 else if(image instanceof RenderImageAndroidDrawable)
		 {
			 RenderImageAndroidDrawable android_image = (RenderImageAndroidDrawable)image;
			 int oldAlpha = paint.getAlpha();
			 paint.setAlpha(255);
			 canvas.save();
			 canvas.translate((float)x, (float)y);
			 if(density != 1.0)
				 canvas.scale((float)(1.0/density), (float)(1.0/density));
			 Drawable drawable = android_image.getDrawable();
			 drawable.setBounds(0, 0, android_image.getWidth(), android_image.getHeight());
			 android_image.getDrawable().draw(canvas);
			 canvas.restore();
			 paint.setAlpha(oldAlpha);
		 }
		 else if(image instanceof BufferedRenderImage)
		 {
			 BufferedRenderImage buffered_image = (BufferedRenderImage)image;
			 int oldFlags = paint.getFlags();
			 paint.setFlags(oldFlags | Paint.FILTER_BITMAP_FLAG);
			 canvas.drawBitmap(buffered_image.data, 0, buffered_image.width, (float)x, (float)y, buffered_image.width, buffered_image.height, true, paint);
			 paint.setFlags(oldFlags);
		 }
		 else
			 Debug.warning("invalid image type in RenderEngineAndroid2D.renderImage ("+image.getClass().getName()+")");
	 }

	 @Override
	 public boolean supportsOfflineImages()
	 {
		 return true;
	 }

	 @Override
		public OfflineRenderImage createOfflineRenderImage(int width, int height)
		{
		 // Offline images take the engine's density, passed as a float.
		 return new OfflineRenderImageAndroid(width, height, (float)density);
		}

		@Override
	public void setMatrix(PerspectiveMatrix matrix)
		{
		 // Relies on the save layout from setCanvas: restore drops the previous matrix, and the
		 // re-save gives the next call a level to return to. A null matrix leaves only the base
		 // transform and any density transform.
		 super.setMatrix(matrix);

			if(canvas==null)
			 return;

		 canvas.restore();
			canvas.save();
			if(matrix==null)
				return;

			// Copies the perspective matrix into Android's 3x3 layout by its index constants:
			// scale, skew and translation for each axis, then the three perspective terms.
			float[] values = new float[9];
			values[Matrix.MSCALE_X] = (float)matrix.xx;
			values[Matrix.MSKEW_X] = (float)matrix.xy;
			values[Matrix.MTRANS_X] = (float)matrix.tx;
			values[Matrix.MSKEW_Y] = (float)matrix.yx;
			values[Matrix.MSCALE_Y] = (float)matrix.yy;
			values[Matrix.MTRANS_Y] = (float)matrix.ty;
			values[Matrix.MPERSP_0] = (float)matrix.p0;
			values[Matrix.MPERSP_1] = (float)matrix.p1;
			values[Matrix.MPERSP_2] = (float)matrix.p2;
			Matrix m = new Matrix();
			m.setValues(values);
			canvas.concat(m);
		}
}
