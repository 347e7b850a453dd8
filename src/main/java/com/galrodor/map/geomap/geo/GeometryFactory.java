package com.galrodor.map.geomap.geo;

/**
 * Appends simple figures to a DoubleGeometry. The first point of each figure gets the given type
 * (2 line, 3 area, 4 area part, that is a hole); figures of straight segments are not closed by a
 * repeated first point, the curved stars end on their first point.
 */
public class GeometryFactory
{
	/**
	 * Box with the corner (x, y) and the extent (w, h).
	 */
	public static void appendBox(double x, double y, double w, double h, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, x, y);
		g.addLinearCurve(x + w, y);
		g.addLinearCurve(x + w, y + h);
		g.addLinearCurve(x, y + h);
	}

	/**
	 * Ellipse inside the box (x, y, w, h), built from four elliptic quarter arcs.
	 */
	public static void appendEllipse(double x, double y, double w, double h, DoubleGeometry g, int type)
	{
		double rx = w / 2;
		double ry = h / 2;
		double cx = x + rx;
		double cy = y + ry;

		g.addPoint((byte) type, cx + rx, cy);
		g.addEllipticCurve(rx, ry, 0, true, true, cx, cy + ry);
		g.addEllipticCurve(rx, ry, 0, true, true, cx - rx, cy);
		g.addEllipticCurve(rx, ry, 0, true, true, cx, cy - ry);
		g.addEllipticCurve(rx, ry, 0, true, true, cx + rx, cy);
	}

	/**
	 * Ellipse around (cx, cy) as a polygon of the given number of points.
	 */
	public static void appendLinearEllipse(double cx, double cy, double rx, double ry, int segments, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, cx + rx, cy);
		for (int i = 1; i < segments; i++)
		{
			double a = 2 * Math.PI * i / segments;
			g.addLinearCurve(cx + rx * Math.cos(a), cy + ry * Math.sin(a));
		}
	}

	/**
	 * Star of straight segments; the tips lie on r_outer, the notches between them on r_inner.
	 */
	public static void appendStar(double cx, double cy, double r_inner, double r_outer, int spikes, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, cx + r_outer, cy);
		for (int i = 1; i < 2 * spikes; i++)
		{
			double a = Math.PI * i / spikes;
			double r = (i % 2 == 0) ? r_outer : r_inner;
			g.addLinearCurve(cx + r * Math.cos(a), cy + r * Math.sin(a));
		}
	}

	/**
	 * Star whose tips on r_outer are joined by quadratic curves drawn towards r_inner.
	 */
	public static void appendQuadraticStar(double cx, double cy, double r_inner, double r_outer, int spikes, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, cx + r_outer, cy);
		for (int i = 0; i < spikes; i++)
		{
			double a = 2 * Math.PI * i / spikes;
			double d = 2 * Math.PI / spikes;
			g.addQuadraticCurve(cx + r_inner * Math.cos(a + d / 2), cy + r_inner * Math.sin(a + d / 2),
			                    cx + r_outer * Math.cos(a + d), cy + r_outer * Math.sin(a + d));
		}
	}

	/**
	 * Star whose tips on r_outer are joined by cubic curves drawn towards r_inner.
	 */
	public static void appendCubicStar(double cx, double cy, double r_inner, double r_outer, int spikes, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, cx + r_outer, cy);
		for (int i = 0; i < spikes; i++)
		{
			double a = 2 * Math.PI * i / spikes;
			double d = 2 * Math.PI / spikes;
			g.addCubicCurve(cx + r_inner * Math.cos(a + d / 3), cy + r_inner * Math.sin(a + d / 3),
			                cx + r_inner * Math.cos(a + 2 * d / 3), cy + r_inner * Math.sin(a + 2 * d / 3),
			                cx + r_outer * Math.cos(a + d), cy + r_outer * Math.sin(a + d));
		}
	}

	/**
	 * Star with rounded tips: the radius swings between r_min and r_max as a cosine, sampled at
	 * the given number of points.
	 */
	public static void appendRoundStar(double cx, double cy, double r_min, double r_max, int spikes, int segments, DoubleGeometry g, int type)
	{
		g.addPoint((byte) type, cx + r_max, cy);
		for (int i = 1; i < segments; i++)
		{
			double a = 2 * Math.PI * i / segments;
			double r = r_min + (r_max - r_min) * (1 + Math.cos(spikes * a)) / 2;
			g.addLinearCurve(cx + r * Math.cos(a), cy + r * Math.sin(a));
		}
	}
}
