/*
 * Loads GTOPO30 elevation data from files under rootPath, prints heights at sample points and
 * renders areas as greyscale PNG images. renderElevation samples the database on a pixel grid
 * twice: first to find the lowest and highest height, then to scale each height into a grey level.
 * writeImage saves the result with ImageIO. Only testLoadingMarmolada runs under JUnit 3, since
 * the other load and write methods lack the test prefix.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.terrain.GTOPO30Elevation;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class CaseGTOPO30Elevation extends TestCase {

	/**
	 * File names are built by plain concatenation, so the root must end with a separator.
	 */
	static String rootPath = "/home/office/work/GeoMapData/trunk/dem/gtopo30/";

	public static void printHeight(ElevationDatabase elevation_db, DoublePoint p) {
		double h = elevation_db.getHeight(p.x, p.y);
		System.out.println("height at " + p + ": " + h);
	}

	public static void printGradient(ElevationDatabase elevation_db,
			DoublePoint point) {
		DoublePoint p = new DoublePoint(point);
		elevation_db.getGradient(p);
		System.out.println("gradient at " + point + ": " + p);
	}

	public static BufferedImage renderElevation(
			ElevationDatabase elevation_db, double x, double y, double dx,
			double dy, int dpi_x, int dpi_y) {
		BufferedImage image = new BufferedImage(dpi_x, dpi_y, BufferedImage.TYPE_INT_ARGB);
		int image_color_tab[] = ((DataBufferInt) image.getRaster().getDataBuffer())
				.getData();
		
		// Gives units per pixel; for the Marmolada test that is 0.4783161 / 2500 ≈ 0.000191 in x
		// and 0.2284778 / 1250 ≈ 0.000183 in y. A negative dy, as in (90, -50), makes rows run
		// from 90 down to 40.
		double mx = dx / dpi_x;
		double my = dy / dpi_y;
		
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		
		// This first pass only finds the height range that the second pass needs for normalising.
		for (int dgx = 0; dgx < dpi_x; dgx++) {
			for (int dgy = 0; dgy < dpi_y; dgy++) {
				double xx = dgx * mx + x;
				double yy = dgy * my + y;
				
				double h = elevation_db.getHeight(xx, yy);
				
				if (h > max)
					max = h;
				if (h < min)
					min = h;
			}
		}
		
		
		for (int dgx = 0; dgx < dpi_x; dgx++) {
			for (int dgy = 0; dgy < dpi_y; dgy++) {
				double xx = dgx * mx + x;
				double yy = dgy * my + y;
				
				// Maps min..max onto 0..255: with min 1000, max 3000 and h 2000 the result is
				// 127.5, truncated to 127 and packed as 0xFF7F7F7F. If all heights are equal, 0 /
				// 0 is NaN and the int cast yields 0, so the pixel is black.
				double h = (elevation_db.getHeight(xx, yy) - min) / (max - min) * 255;
				
				int part = (int)h;
				
				// opaque grey pixel: alpha 255, r = g = b = part
				int color = 255;
				
				color <<= 8;
				color |= part;
				color <<= 8;
				color |= part;
				color <<= 8;
				color |= part;

				// Row-major index into the image's backing int array, so each write shows up in
				// the image directly.
				image_color_tab[dgy * dpi_x + dgx] = color;
			}
		}

		return image;
	}

	public void writeImage(ElevationDatabase elevation_db, double x, double y,
			double dx, double dy, int dpi_x, int dpi_y, String image_filename)
			throws Exception {

		BufferedImage image = renderElevation(elevation_db, x, y, dx, dy,
				dpi_x, dpi_y);
		File output = new File(image_filename);
		ImageIO.write(image, "png", output);
	}

	public void XXXtestLoading() throws Exception {
		GTOPO30Elevation elevation_db = new GTOPO30Elevation();

		String elevation_file = rootPath + "swiss";
		String png_file = rootPath + "swiss.png";

		elevation_db.load(elevation_file);

		DoublePoint p = new DoublePoint(11.56, 46.62);
		printHeight(elevation_db, p);

		writeImage(elevation_db, -20.0, 90.0, 40.0, -50.0, 1000, 1000, png_file);
	}

	public void testLoadingMarmolada() throws Exception {
		GTOPO30Elevation elevation_db = new GTOPO30Elevation();

		double min_x = 11.553173470;
		double min_y = 46.390037870;
		double max_x = 12.031489570;
		double max_y = 46.618515690;

		String elevation_file = rootPath + "marmolada";
		String png_file = elevation_file + ".png";

		elevation_db.load(elevation_file);
		
		elevation_db.setInterpolate(false);

		// Samples the midpoint of the box, about (11.7923, 46.5043).
		DoublePoint p = new DoublePoint((min_x + max_x) / 2.0, (min_y + max_y) / 2.0);
		printHeight(elevation_db, p);

		writeImage(elevation_db, min_x, min_y, max_x - min_x, max_y - min_y, 2500, 1250, png_file);
	}

	public void XXXtestLoadingMarmolada2() throws Exception {
		GTOPO30Elevation elevation_db = new GTOPO30Elevation();

		double min_x = 11.56;
		double min_y = 46.61;
		
		double d_x = 0.01;
		double d_y = 0.00125;

		String elevation_file = rootPath + "marmolada";
		String png_file = elevation_file + ".png";

		elevation_db.load(elevation_file, new FileResourceLocator(""));
		writeImage(elevation_db, min_x, min_y, d_x, d_y, 2500, 1250, png_file);
	}

	public void XXXtestWriting() throws Exception {
		GTOPO30Elevation elevation_db = new GTOPO30Elevation();

		elevation_db.load("/home/office/work/GeoMapData/trunk/GTOPO30/W020N90");
		elevation_db.write(
				"/home/office/work/GeoMapData/trunk/GTOPO30/swiss", 5.6,
				47.9, 10.7, 45.6);
	}
}
