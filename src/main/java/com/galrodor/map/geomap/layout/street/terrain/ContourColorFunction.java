/*
 * Wraps another colour function and overlays periodic contour bands. The base colour is first
 * pulled towards mid-grey by the total contour weight. Each enabled level then adds a sawtooth
 * offset running from -weight/2 to just below +weight/2 over every distance interval, so a base
 * colour within 0..1 stays within 0..1.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.render.RenderColor;

public class ContourColorFunction
  implements ColorFunction
{
  ColorFunction base_function        = null;

  float    contour_distance    = 0;
  float    contour_weight      = 0;
  boolean  contour_enabled     = true;
  float    sub_contour_distance= 0;
  float    sub_contour_weight  = 0;
  boolean  sub_contour_enabled = true;

  public ContourColorFunction(ColorFunction base_function)
  {
    this.base_function = base_function;
  }

  public void setParameter(float contour_dist, float contour_weight,
                           float sub_contour_dist, float sub_contour_weight)
  {
    this.contour_distance     = contour_dist;
    this.contour_weight       = contour_weight;
    this.sub_contour_distance = sub_contour_dist;
    this.sub_contour_weight   = sub_contour_weight;
  }

  public void enableContour(boolean value)
  {
    this.contour_enabled = value;
  }

  public void enableSubContour(boolean value)
  {
    this.sub_contour_enabled = value;
  }

  public boolean isContourEnabled()
  {
    return contour_enabled;
  }

  public boolean isSubContourEnabled()
  {
    return sub_contour_enabled;
  }

  public void getColor(float scale, RenderColor color)
  {
    base_function.getColor(scale, color);

    // Weights 0.2 and 0.1 give a total of 0.3, so a base component of 1.0 becomes 1.0*0.7 + 0.15 =
    // 0.85.
    float weight_scale = contour_weight+sub_contour_weight;
    float weight_shift = weight_scale/2;
    weight_scale = 1-weight_scale;

    // base color is shifted to contour area
    color.r = color.r * weight_scale + weight_shift;
    color.g = color.g * weight_scale + weight_shift;
    color.b = color.b * weight_scale + weight_shift;

    float col_add = 0;
    
    // add contours
    if(contour_enabled && (contour_distance > 0))
    {
      // Scale 110 with distance 50 gives fac 2.2 and an offset of -0.3 times the weight; scale 125
      // gives 2.5 and an offset of 0.
      float fac = (scale / contour_distance);
      float add = (float)(fac-Math.floor(fac)) - 0.5f;
      col_add += contour_weight*add;
    }
    if(sub_contour_enabled && (sub_contour_distance > 0))
    {
      float fac = (scale / sub_contour_distance);
      float add = (float)(fac-Math.floor(fac)) - 0.5f;
      col_add += sub_contour_weight*add;
    }

    // apply colors
    color.r += col_add;
    color.g += col_add;
    color.b += col_add;
  }
}
