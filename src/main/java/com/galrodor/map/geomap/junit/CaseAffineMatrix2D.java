/*
 * Exercises AffineMatrix inversion and multiplication by printing the results instead of asserting
 * them. The test therefore passes unless a call throws, and the output has to be checked by eye.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;

import junit.framework.TestCase;

public class CaseAffineMatrix2D extends TestCase
{

 public CaseAffineMatrix2D()
 {
  }
  
 /**
  * Maps p forward and then back through copies, which leaves p unchanged. back_p should print
  * equal to p up to rounding.
  */
 public static void checkInversion(AffineMatrix matrix,
                                   AffineMatrix inv_matrix,
                                   DoublePoint p)
 {
  DoublePoint image_p = new DoublePoint(p);
  matrix.apply(image_p);
  DoublePoint back_p = new DoublePoint(image_p);
  inv_matrix.apply(back_p);
  System.out.println(p + " -> " + image_p + " -> " + back_p);
  }

 /**
  * When m2 is the inverse of m1, the printed product should be the identity matrix.
  */
 public static void checkProduct(AffineMatrix m1, AffineMatrix m2)
 {
  System.out.println(m1.toString());
  System.out.println("*");
  System.out.println(m2.toString());
  AffineMatrix prod = new AffineMatrix(m1);
  prod.multiply(m2);
  System.out.println("=");
  System.out.println(prod.toString());
  }


 public void testMatrix()
 {
  AffineMatrix matrix = new AffineMatrix();

  // Combines a scale of 2, a quarter turn and a (1, 1) shift, so the inversion has to undo all
  // three kinds of step.
  matrix.scale(2.0, 2.0);
  matrix.rotate(Math.PI / 2.0);
  matrix.translate(1.0, 1.0);
  
  AffineMatrix inv_matrix = matrix.invert();
  
  checkProduct(matrix, inv_matrix);
  
  checkInversion(matrix, inv_matrix, new DoublePoint(0.0, 0.0));
  checkInversion(matrix, inv_matrix, new DoublePoint(1.0, 1.0));
  }

 }
