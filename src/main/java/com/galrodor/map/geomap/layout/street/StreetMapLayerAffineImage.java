/*
 * Draws one image onto the map, placed by three reference points that each pair an image position
 * with a map position. At each paint the three map positions are run through the current view
 * transform, an affine matrix mapping the image positions onto the results is solved, and the
 * image is rendered under that matrix. The image is fetched lazily on the first paint.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

public class StreetMapLayerAffineImage
  extends MapLayer
{
	/**
	 * A reference point string may separate its four numbers with spaces, commas, tildes, tabs,
	 * newlines or form feeds.
	 */
	private static final String TOKSEP_POINTS = " ,~\t\n\f";

	StreamLocator	locator = null;
	String			resource = null;
	RenderImage 	image = null;

	/**
	 * Source points are image coordinates; dest points are map coordinates read from the
	 * properties.
	 */
	DoublePoint		ref1_source = new DoublePoint();
	DoublePoint		ref2_source = new DoublePoint();
	DoublePoint		ref3_source = new DoublePoint();
	DoublePoint		ref1_dest = new DoublePoint();
	DoublePoint		ref2_dest = new DoublePoint();
	DoublePoint		ref3_dest = new DoublePoint();
	/**
	 * Scratch copies that receive the view-transformed dest points, so the configured dest points
	 * stay unchanged across paints.
	 */
	DoublePoint		ref1_dest_trans = new DoublePoint();
	DoublePoint		ref2_dest_trans = new DoublePoint();
	DoublePoint		ref3_dest_trans = new DoublePoint();

	PerspectiveMatrix	matrix = new PerspectiveMatrix();

	public void init(SDFNode props, StreamLocator  argLocator)
	  throws Exception
	{
		super.init(props, argLocator);

		locator  = argLocator;

		// Get the name of the image file
	
		resource = props.getString("image");

		// Each string holds four numbers, source x, source y, dest x, dest y, such as
		// "0,0~100.5,200".
		String ref_points_1 = props.getString("refPoint1");
		String ref_points_2 = props.getString("refPoint2");
		String ref_points_3 = props.getString("refPoint3");

		parseReferencePoints(props, ref_points_1, ref1_source, ref1_dest);
		parseReferencePoints(props, ref_points_2, ref2_source, ref2_dest);
		parseReferencePoints(props, ref_points_3, ref3_source, ref3_dest);
	}

	public void parseReferencePoints(SDFNode props, String points,
									 DoublePoint ref_source,
									 DoublePoint ref_dest)
	  throws Exception
	{
		SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
		tokenizer.reset(points, TOKSEP_POINTS);

		try
		{
			ref_source.x = Double.valueOf(tokenizer.nextToken()).doubleValue();
			ref_source.y = Double.valueOf(tokenizer.nextToken()).doubleValue();
			ref_dest.x   = Double.valueOf(tokenizer.nextToken()).doubleValue();
			ref_dest.y   = Double.valueOf(tokenizer.nextToken()).doubleValue();
			SDFPool.returnSDFStringTokenizer(tokenizer);
		}
		catch(Exception e)
		{
			// The tokenizer goes back to the pool on both paths before the error is reported
			// through props.
			SDFPool.returnSDFStringTokenizer(tokenizer);
			props.throwException("Could not parse reference points '" + points + "'");
		}
	}

	/**
	 * Loads the image once through the locator and waits for it; on failure resource is cleared,
	 * so later calls stop retrying and return null.
	 */
	private RenderImage getImage()
	{
		if(image == null && resource != null)
		{
			try
			{
				image = ((ImageLocator)locator).getImage(resource);
				image.waitForLoaded();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				resource = null;
			}
		}
		return(image);
	}

	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) 
	{
		RenderImage img = getImage();

		if(img != null)
		{
			ref1_dest_trans.setTo(ref1_dest);

			// If any reference point cannot be transformed, nothing is drawn.
			if(transform.transform(ref1_dest_trans))
			{
				ref2_dest_trans.setTo(ref2_dest);

				if(transform.transform(ref2_dest_trans))
				{
					ref3_dest_trans.setTo(ref3_dest);

					if(transform.transform(ref3_dest_trans))
					{
						if(setMatrix(ref1_source, ref1_dest_trans,
									 ref2_source, ref2_dest_trans,
									 ref3_source, ref3_dest_trans))
						{
							// The engine's matrix is swapped only for this image and restored
							// afterwards so later drawing is unaffected; the image is rendered at
							// origin 0,0 because the matrix carries all placement.
							PerspectiveMatrix old_matrix = engine.getMatrix();
							engine.setMatrix(matrix);
							engine.renderImage(img, 0.0, 0.0);
							engine.setMatrix(old_matrix);
						}
					}
				}
			}
		}
	}

	/**
	 * computes the affine matrix mapping s1, s2, s3 onto d1, d2, d3
	 *
	 * @return false if the source points are collinear
	 */
	public boolean setMatrix(DoublePoint s1, DoublePoint d1,
							  DoublePoint s2, DoublePoint d2,
							  DoublePoint s3, DoublePoint d3)
	{
		double s2_d_x = s2.x - s1.x;
		double s2_d_y = s2.y - s1.y;

		double s3_d_x = s3.x - s1.x;
		double s3_d_y = s3.y - s1.y;

		double d2_d_x = d2.x - d1.x;
		double d2_d_y = d2.y - d1.y;

		double d3_d_x = d3.x - d1.x;
		double d3_d_y = d3.y - d1.y;

		// Cross product of the two source edge vectors; zero means the three source points lie on
		// one line and no unique matrix exists.
		double det = s2_d_x * s3_d_y - s2_d_y * s3_d_x;
		boolean result;

		if(det != 0.0)
		{
			// Cramer's rule on the edge vectors; for s1=(0,0), s2=(1,0), s3=(0,1), d1=(10,20),
			// d2=(12,20), d3=(10,23): det=1, xx=2, xy=0, yy=0, yx=3.
			matrix.xx = (- s2_d_y * d3_d_x + s3_d_y * d2_d_x) / det;
			matrix.xy = (  s2_d_x * d3_d_x - s3_d_x * d2_d_x) / det;
			matrix.yy = (- s2_d_y * d3_d_y + s3_d_y * d2_d_y) / det;
			matrix.yx = (  s2_d_x * d3_d_y - s3_d_x * d2_d_y) / det;

			// Offsets make s1 land on d1; in the example tx=10, ty=20.
			matrix.tx = d1.x - s1.x * matrix.xx - s1.y * matrix.xy;
			matrix.ty = d1.y - s1.x * matrix.yy - s1.y * matrix.yx;

			// The perspective row is set to 0, 0, 1 so the mapping stays purely affine.
			matrix.p0 = 0.0;
			matrix.p1 = 0.0;
			matrix.p2 = 1.0;

			result = true;
		}
		else
			result = false;

		return(result);
	}
}
