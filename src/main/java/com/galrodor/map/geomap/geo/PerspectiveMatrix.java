/*
 * Holds a 3x3 homogeneous matrix for 2D projective transforms, stored row by row as xx xy tx / yx
 * yy ty / p0 p1 p2. Each apply method multiplies [x, y, 1] by the matrix and divides the first two
 * results by the third. multiply composes this*b, so b acts on a point first, and preMultiply
 * composes b*this; translate, scale and rotate all go through multiply. mapQuadrilaterals chains
 * squareToQuad, invert and multiply into a quad-to-quad map. invert and squareToQuad zero all nine
 * fields when they fail.
 */
package com.galrodor.map.geomap.geo;

public class PerspectiveMatrix {
	// public members for this simple class

	public double xx = 1, xy = 0, tx = 0;
	public double yx = 0, yy = 1, ty = 0;
	public double p0 = 0, p1 = 0, p2 = 1;

	// static members

	static final public PerspectiveMatrix IDENTITY = new PerspectiveMatrix();

	// constructors

	public PerspectiveMatrix() {
	}

	public PerspectiveMatrix(double m_xx, double m_xy, double m_tx, double m_yx, double m_yy, double m_ty, double m_p0, double m_p1, double m_p2) {
		xx = m_xx;
		xy = m_xy;
		tx = m_tx;
		yx = m_yx;
		yy = m_yy;
		ty = m_ty;
		p0 = m_p0;
		p1 = m_p1;
		p2 = m_p2;
	}

	public PerspectiveMatrix(AffineMatrix m) {
		setTo(m);
	}

	public PerspectiveMatrix(PerspectiveMatrix m) {
		setTo(m);
	}

	// identity matrix

	public void setToIdentity() {
		xx = 1.0;
		xy = 0.0;
		tx = 0.0;
		yx = 0.0;
		yy = 1.0;
		ty = 0.0;
		p0 = 0.0;
		p1 = 0.0;
		p2 = 1.0;
	}

	// set to another matrix

	public void setTo(PerspectiveMatrix m) {
		xx = m.xx;
		xy = m.xy;
		tx = m.tx;
		yy = m.yy;
		yx = m.yx;
		ty = m.ty;
		p0 = m.p0;
		p1 = m.p1;
		p2 = m.p2;
	}

	public void setTo(AffineMatrix m) {
		xx = m.xx;
		xy = m.xy;
		tx = m.tx;
		yy = m.yy;
		yx = m.yx;
		ty = m.ty;
		p0 = 0.0;
		p1 = 0.0;
		p2 = 1.0;
	}

	// matrix is affine

	public boolean isAffine() {
		// Comparisons are exact, so a multiple of an affine matrix, such as one with p2 = 2,
		// reports false even though it maps points the same way.
		return p0 == 0.0 && p1 == 0.0 && p2 == 1.0;
	}

	// apply this matrix

	public void apply(DoublePoint p) {
		final double x = p.x, y = p.y;
		// m is 1/w for the homogeneous w; with p0 = p1 = 0 and p2 = 1, m is 1 and the map is
		// affine. A point where w is zero is not checked for and yields infinite or NaN
		// coordinates.
		final double m = 1.0 / (p0 * x + p1 * y + p2);
		p.x = (xx * x + xy * y + tx) * m;
		p.y = (yx * x + yy * y + ty) * m;
	}

	public void apply(DoublePointBuffer p) {
		// Only the first p.size entries are transformed, whatever the array length.
		for (int i = 0; i < p.size; ++i) {
			final double x = p.x[i], y = p.y[i];
			final double m = 1.0 / (p0 * x + p1 * y + p2);
			p.x[i] = (xx * x + xy * y + tx) * m;
			p.y[i] = (yx * x + yy * y + ty) * m;
		}
	}

	public void apply(DoublePointBuffer p, int offset, int num) {
		// Covers indices offset to offset+num-1; the caller must keep that range within the
		// arrays.
		for (int i = offset; i < offset + num; ++i) {
			final double x = p.x[i], y = p.y[i];
			final double m = 1.0 / (p0 * x + p1 * y + p2);
			p.x[i] = (xx * x + xy * y + tx) * m;
			p.y[i] = (yx * x + yy * y + ty) * m;
		}
	}

	/**
	 * All four corners are mapped; rebuilding through clear() and addPoint keeps dx and dy
	 * non-negative.
	 */
	public void apply(BoundingBox bb) {
		// The box is copied first because clear() resets the fields the corners are built from.
		final double bx = bb.x, by = bb.y, bdx = bb.dx, bdy = bb.dy;
		bb.clear();
		// Bit 0 of i adds dx and bit 1 adds dy, so i = 0..3 visits (x,y), (x+dx,y), (x,y+dy),
		// (x+dx,y+dy).
		for (int i = 0; i < 4; i++) {
			final double x = bx + ((i & 1) != 0 ? bdx : 0), y = by + ((i & 2) != 0 ? bdy : 0);
			final double m = 1.0 / (p0 * x + p1 * y + p2);
			bb.addPoint(m * (xx * x + xy * y + tx), m * (yx * x + yy * y + ty));
		}
	}

	// matrix operations, not optimized for speed, one could take advantage
	// of the fact, if matrix is affine

	// this = this * b
	public void multiply(PerspectiveMatrix b) {
		// Old values are saved because each field is overwritten while later rows still need it.
		// Example: this = translate(1,0) and b = scale(2,2) give xx = 2 and tx = 1, so (1,0) goes
		// to (3,0): scaled first, then shifted.
		final double axx = xx, axy = xy, atx = tx;
		final double ayx = yx, ayy = yy, aty = ty;
		final double ap0 = p0, ap1 = p1, ap2 = p2;
		xx = b.xx * axx + b.yx * axy + b.p0 * atx;
		xy = b.xy * axx + b.yy * axy + b.p1 * atx;
		tx = b.tx * axx + b.ty * axy + b.p2 * atx;
		yx = b.xx * ayx + b.yx * ayy + b.p0 * aty;
		yy = b.xy * ayx + b.yy * ayy + b.p1 * aty;
		ty = b.tx * ayx + b.ty * ayy + b.p2 * aty;
		p0 = b.xx * ap0 + b.yx * ap1 + b.p0 * ap2;
		p1 = b.xy * ap0 + b.yy * ap1 + b.p1 * ap2;
		p2 = b.tx * ap0 + b.ty * ap1 + b.p2 * ap2;
	}

	// this = this * b, b with last row 0 0 1
	public void multiply(AffineMatrix b) {
		final double axx = xx, axy = xy, atx = tx;
		final double ayx = yx, ayy = yy, aty = ty;
		final double ap0 = p0, ap1 = p1, ap2 = p2;
		// b's third row 0 0 1 removes the b.p0 and b.p1 terms and turns b.p2 into 1.
		xx = b.xx * axx + b.yx * axy;
		xy = b.xy * axx + b.yy * axy;
		tx = b.tx * axx + b.ty * axy + atx;
		yx = b.xx * ayx + b.yx * ayy;
		yy = b.xy * ayx + b.yy * ayy;
		ty = b.tx * ayx + b.ty * ayy + aty;
		p0 = b.xx * ap0 + b.yx * ap1;
		p1 = b.xy * ap0 + b.yy * ap1;
		p2 = b.tx * ap0 + b.ty * ap1 + ap2;
	}

	// this = b * this
	public void preMultiply(PerspectiveMatrix b) {
		final double axx = xx, axy = xy, atx = tx;
		final double ayx = yx, ayy = yy, aty = ty;
		final double ap0 = p0, ap1 = p1, ap2 = p2;
		xx = b.xx * axx + b.xy * ayx + b.tx * ap0;
		xy = b.xx * axy + b.xy * ayy + b.tx * ap1;
		tx = b.xx * atx + b.xy * aty + b.tx * ap2;
		yx = b.yx * axx + b.yy * ayx + b.ty * ap0;
		yy = b.yx * axy + b.yy * ayy + b.ty * ap1;
		ty = b.yx * atx + b.yy * aty + b.ty * ap2;
		p0 = b.p0 * axx + b.p1 * ayx + b.p2 * ap0;
		p1 = b.p0 * axy + b.p1 * ayy + b.p2 * ap1;
		p2 = b.p0 * atx + b.p1 * aty + b.p2 * ap2;
	}

	// this = b * this, b with last row 0 0 1, so the last row stays unchanged
	public void preMultiply(AffineMatrix b) {
		final double axx = xx, axy = xy, atx = tx;
		final double ayx = yx, ayy = yy, aty = ty;
		final double ap0 = p0, ap1 = p1, ap2 = p2;
		xx = b.xx * axx + b.xy * ayx + b.tx * ap0;
		xy = b.xx * axy + b.xy * ayy + b.tx * ap1;
		tx = b.xx * atx + b.xy * aty + b.tx * ap2;
		yx = b.yx * axx + b.yy * ayx + b.ty * ap0;
		yy = b.yx * axy + b.yy * ayy + b.ty * ap1;
		ty = b.yx * atx + b.yy * aty + b.ty * ap2;
	}

	// inversion

	public boolean invert() {
		// d0, d1 and d2 are the cofactors of the first row, and d is the determinant expanded
		// along that row. Only an exact zero is treated as singular.
		final double d0 = yy * p2 - p1 * ty;
		final double d1 = p0 * ty - yx * p2;
		final double d2 = yx * p1 - p0 * yy;
		final double d = xx * d0 + xy * d1 + tx * d2;
		if (d == 0.0) {
			xx = xy = tx = yx = yy = ty = p0 = p1 = p2 = 0.0;
			return false;
		} else {
			final double isx = 1.0 / d;
			final double asx = xx, ashx = xy, atx = tx;
			final double asy = yy, ashy = yx, aty = ty;
			final double ap0 = p0, ap1 = p1, ap2 = p2;
			// Inverse = adjugate / determinant; the first column of the inverse is the first row's
			// cofactors, and the other entries are computed from the saved copies.
			xx = isx * d0;
			yx = isx * d1;
			p0 = isx * d2;
			xy = isx * (ap1 * atx - ashx * ap2);
			yy = isx * (asx * ap2 - ap0 * atx);
			p1 = isx * (ap0 * ashx - asx * ap1);
			tx = isx * (ashx * aty - asy * atx);
			ty = isx * (ashy * atx - asx * aty);
			p2 = isx * (asx * asy - ashy * ashx);
			return true;
		}
	}

	// simple transformations

	// translate
	public void translate(double tx, double ty) {
		// Because this goes through multiply, the shift is applied to points before the existing
		// transform.
		multiply(createTranslate(tx, ty));
	}

	// scale
	public void scale(double sx, double sy) {
		multiply(createScale(sx, sy));
	}

	// rotate x-axis towards y-axis
	public void rotate(double angle) {
		multiply(createRotate(angle));
	}

	// map unit square to quadrilateral of four-point buffer

	public boolean squareToQuad(DoublePointBuffer q) {
		// Maps unit-square corners (0,0), (1,0), (1,1), (0,1) to q's points 0 to 3 in that order,
		// so q must hold at least four points.
		final double[] x = q.x;
		final double[] y = q.y;
		// dx and dy are both zero exactly when q is a parallelogram, and then the map is affine.
		// Example: q = (0,0),(2,0),(3,1),(1,1) gives xx = 2, xy = 1, yy = 1, and (1,1) maps to
		// (3,1).
		final double dx = x[0] - x[1] + x[2] - x[3];
		final double dy = y[0] - y[1] + y[2] - y[3];
		if ((dx == 0.0) && (dy == 0.0)) {
			xx = x[1] - x[0];
			yx = y[1] - y[0];
			p0 = 0.0;
			xy = x[2] - x[1];
			yy = y[2] - y[1];
			p1 = 0.0;
			tx = x[0];
			ty = y[0];
			p2 = 1.0;
			return true;
		} else {
			final double dx1 = x[1] - x[2];
			final double dy1 = y[1] - y[2];
			final double dx2 = x[3] - x[2];
			final double dy2 = y[3] - y[2];
			// den is zero when the edges from point 2 to points 1 and 3 are collinear, which makes
			// the quad degenerate.
			final double den = dx1 * dy2 - dx2 * dy1;
			if (den == 0.0) {
				xx = xy = tx = yx = yy = ty = p0 = p1 = p2 = 0.0;
				return false;
			} else {
				// The perspective terms u and v are solved by Cramer's rule so that w = 1+u at
				// (1,0) cancels and (1,0) lands exactly on point 1.
				final double u = (dx * dy2 - dy * dx2) / den;
				final double v = (dy * dx1 - dx * dy1) / den;
				xx = x[1] - x[0] + x[1] * u;
				yx = y[1] - y[0] + y[1] * u;
				p0 = u;
				xy = x[3] - x[0] + x[3] * v;
				yy = y[3] - y[0] + y[3] * v;
				p1 = v;
				tx = x[0];
				ty = y[0];
				p2 = 1.0;
				return true;
			}
		}
	}

	// map from quadrilateral to quadrilateral

	public boolean mapQuadrilaterals(DoublePointBuffer source, DoublePointBuffer target) {
		// Builds source-to-square by inverting square-to-source, then sets this to
		// square-to-target and multiplies, so points travel source, square, target. p is local, so
		// failing at source leaves this unchanged, while failing at target leaves it zeroed.
		PerspectiveMatrix p = new PerspectiveMatrix();
		if (!p.squareToQuad(source))
			return false;
		if (!p.invert())
			return false;
		if (!squareToQuad(target))
			return false;
		multiply(p);
		return true;
	}

	// map three source points to three target points (affine)
	public boolean mapPoints(DoublePoint s1, DoublePoint d1, DoublePoint s2, DoublePoint d2, DoublePoint s3, DoublePoint d3) {
		// The linear part maps the edges s2-s1 and s3-s1 onto d2-d1 and d3-d1, and the translation
		// sends s1 to d1. Example: s = (0,0),(1,0),(0,1) and d = (5,5),(7,5),(5,8) give xx = 2, yy
		// = 3, xy = yx = 0, tx = ty = 5. Collinear sources return false and leave the matrix as it
		// was.
		final double s2_d_x = s2.x - s1.x;
		final double s2_d_y = s2.y - s1.y;
		final double s3_d_x = s3.x - s1.x;
		final double s3_d_y = s3.y - s1.y;
		final double d2_d_x = d2.x - d1.x;
		final double d2_d_y = d2.y - d1.y;
		final double d3_d_x = d3.x - d1.x;
		final double d3_d_y = d3.y - d1.y;
		final double det = s2_d_x * s3_d_y - s2_d_y * s3_d_x;
		if (det != 0.0) {
			xx = (-s2_d_y * d3_d_x + s3_d_y * d2_d_x) / det;
			xy = (s2_d_x * d3_d_x - s3_d_x * d2_d_x) / det;
			yx = (-s2_d_y * d3_d_y + s3_d_y * d2_d_y) / det;
			yy = (s2_d_x * d3_d_y - s3_d_x * d2_d_y) / det;
			tx = d1.x - s1.x * xx - s1.y * xy;
			ty = d1.y - s1.x * yx - s1.y * yy;
			p0 = p1 = 0.0;
			p2 = 1.0;
			return true;
		} else {
			return false;
		}
	}

	// constructors of simple matrices

	// identity
	static public PerspectiveMatrix createIdentity() {
		return new PerspectiveMatrix();
	}

	// translation
	static public PerspectiveMatrix createTranslate(double tx, double ty) {
		PerspectiveMatrix r = new PerspectiveMatrix();
		r.tx = tx;
		r.ty = ty;
		return r;
	}

	// scaling
	static public PerspectiveMatrix createScale(double sx, double sy) {
		PerspectiveMatrix r = new PerspectiveMatrix();
		r.xx = sx;
		r.yy = sy;
		return r;
	}

	// rotation
	static public PerspectiveMatrix createRotate(double angle) {
		PerspectiveMatrix r = new PerspectiveMatrix();
		// (1,0) maps to (c, s), so angle π/2 sends (1,0) to (0,1), up to rounding.
		final double s = Math.sin(angle);
		final double c = Math.cos(angle);
		r.xx = c;
		r.xy = -s;
		r.yy = c;
		r.yx = s;
		return r;
	}

	// comparison

	@Override
	public boolean equals(Object obj) {
		// Fields are compared exactly, so two scalar multiples of the same projective map are
		// unequal.
		if (!(obj instanceof PerspectiveMatrix))
			return false;
		else {
			PerspectiveMatrix other = (PerspectiveMatrix) obj;
			return ((xx == other.xx) && (xy == other.xy) && (tx == other.tx)
					&& (yx == other.yx) && (yy == other.yy) && (ty == other.ty)
					&& (p0 == other.p0) && (p1 == other.p1) && (p2 == other.p2));
		}
	}

	public String toString() {
		return "[" + xx + ", " + xy + ", " + tx + ",\n " + yx + ", " + yy + ", " + ty + ",\n " + p0 + ", " + p1 + ", " + p2 + "]";
	}
}
