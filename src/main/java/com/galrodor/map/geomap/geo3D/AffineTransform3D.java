/*
 * Holds a 3×4 affine matrix that maps DoublePoint3D values in place: a 3×3 linear part m11..m33
 * plus a translation column m14, m24, m34. createInverse and concat each build a new matrix and
 * leave this one unchanged, so transforms can be composed or undone before transform applies them.
 */
package com.galrodor.map.geomap.geo3D;

public class AffineTransform3D
{
  /**
   * Each row gives one output coordinate, and its fourth entry is added after the linear part.
   */
  public double m11;
  public double m12;
  public double m13;
  public double m14;
  public double m21;
  public double m22;
  public double m23;
  public double m24;
  public double m31;
  public double m32;
  public double m33;
  public double m34;

  /**
   * All entries start at zero, not identity, so a fresh instance sends every point to the origin
   * until entries are set.
   */
  public AffineTransform3D()
  {
    m11=0.0D;
    m12=0.0D;
    m13=0.0D;
    m14=0.0D;
    m21=0.0D;
    m22=0.0D;
    m23=0.0D;
    m24=0.0D;
    m31=0.0D;
    m32=0.0D;
    m33=0.0D;
    m34=0.0D;
  }

  public AffineTransform3D(AffineTransform3D m)
  {
    m11=m.m11;
    m12=m.m12;
    m13=m.m13;
    m14=m.m14;
    m21=m.m21;
    m22=m.m22;
    m23=m.m23;
    m24=m.m24;
    m31=m.m31;
    m32=m.m32;
    m33=m.m33;
    m34=m.m34;
  }

  public final void transform(DoublePoint3D p)
  {
    // The inputs are copied first because p.x is overwritten before p.y and p.z are computed from
    // the old x.
    double x = p.x;
    double y = p.y;
    double z = p.z;
    p.x = (m11 * x + m12 * y + m13 * z + m14);
    p.y = (m21 * x + m22 * y + m23 * z + m24);
    p.z = (m31 * x + m32 * y + m33 * z + m34);
  }

  public final AffineTransform3D createInverse()
  {
    // Only the 3×3 linear part decides invertibility, so a zero determinant returns null and
    // callers must check for it.
    double det = m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32 - m11 * m23 * m32 - m12 * m21 * m33 - m13 * m22 * m31;

    AffineTransform3D r = null;
    if (det == 0.0D)
    {
      r = null;
    }
    else
    {
      r = new AffineTransform3D();
      // Adjugate divided by the determinant; for a uniform scale by 2, det is 8 and r.m11 =
      // (2·2−0)/8 = 0.5.
      r.m11 = ((m22 * m33 - m32 * m23) / det);
      r.m21 = (-(m21 * m33 - m31 * m23) / det);
      r.m31 = ((m21 * m32 - m31 * m22) / det);
      r.m12 = (-(m12 * m33 - m32 * m13) / det);
      r.m22 = ((m11 * m33 - m31 * m13) / det);
      r.m32 = (-(m11 * m32 - m31 * m12) / det);
      r.m13 = ((m12 * m23 - m22 * m13) / det);
      r.m23 = (-(m11 * m23 - m21 * m13) / det);
      r.m33 = ((m11 * m22 - m21 * m12) / det);
      // The inverse translation is the inverted linear part applied to the old translation,
      // negated: with scale 2 and m14 = 4, r.m14 = −(0.5·4) = −2, so x' = 2x+4 maps back as x =
      // 0.5x'−2.
      r.m14 = (-(r.m11 * m14 + r.m12 * m24 + r.m13 * m34));
      r.m24 = (-(r.m21 * m14 + r.m22 * m24 + r.m23 * m34));
      r.m34 = (-(r.m31 * m14 + r.m32 * m24 + r.m33 * m34));
    }
    return r;
  }

  public final AffineTransform3D concat(AffineTransform3D t)
  {
    // The result applies this transform first and then t: its linear part is t's matrix times this
    // one, and its translation is this translation passed through t's linear part plus t's own.
    AffineTransform3D r = new AffineTransform3D();
    r.m11 = (m11 * t.m11 + m21 * t.m12 + m31 * t.m13);
    r.m12 = (m12 * t.m11 + m22 * t.m12 + m32 * t.m13);
    r.m13 = (m13 * t.m11 + m23 * t.m12 + m33 * t.m13);
    r.m21 = (m11 * t.m21 + m21 * t.m22 + m31 * t.m23);
    r.m22 = (m12 * t.m21 + m22 * t.m22 + m32 * t.m23);
    r.m23 = (m13 * t.m21 + m23 * t.m22 + m33 * t.m23);
    r.m31 = (m11 * t.m31 + m21 * t.m32 + m31 * t.m33);
    r.m32 = (m12 * t.m31 + m22 * t.m32 + m32 * t.m33);
    r.m33 = (m13 * t.m31 + m23 * t.m32 + m33 * t.m33);
    r.m14 = (t.m11 * m14 + t.m12 * m24 + t.m13 * m34 + t.m14);
    r.m24 = (t.m21 * m14 + t.m22 * m24 + t.m23 * m34 + t.m24);
    r.m34 = (t.m31 * m14 + t.m32 * m24 + t.m33 * m34 + t.m34);
    return r;
  }

  /**
   * Three rows, one per line, with no trailing newline.
   */
  public final String toString()
  {
    String result = new String();
    result = result + "(" + m11 + "," + m12 + "," + m13 + "," + m14 + ")\n";
    result = result + "(" + m21 + "," + m22 + "," + m23 + "," + m24 + ")\n";
    result = result + "(" + m31 + "," + m32 + "," + m33 + "," + m34 + ")";
    return result;
  }
}
