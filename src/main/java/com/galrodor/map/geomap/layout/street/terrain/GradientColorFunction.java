/*
 * Piecewise-linear colour gradient parsed from text of repeated 'scale r g b' groups separated by
 * spaces, colons, commas or newlines. getColor finds the first stop whose scale exceeds the value
 * and blends it with the stop before. Values below the first stop or at or above the last get that
 * stop's colour. The search and the blend assume stops in ascending scale order.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

public class GradientColorFunction
  implements ColorFunction
{
  private static final String SEPTOK_GRADIENT = " :,\n";

  public float[] scales = null;
  public float[] colors = null;

  /**
   * Text without a dot is read as 0..255 and divided by 255, text with a dot as 0..1; both are
   * clamped, so '128' gives about 0.502 and '300' gives 1.
   */
  protected final float getColorValue(String value)
  {
    float result = Float.parseFloat(value);

    // normalize
    if(value.indexOf(".") < 0)result /= 255;

    // range check
    return (result < 0)?0:((result > 1)?1:result);
  }

  protected final float getScale(String value)
  {
    return Float.parseFloat(value);
  }

  public void init(String color_func_str)
  {
    if(color_func_str == null)return;

    SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
    tokenizer.reset(color_func_str, SEPTOK_GRADIENT);

    // Four tokens per stop; leftover tokens past a multiple of four are ignored.
    scales = new float[tokenizer.countTokens()/4];
    colors = new float[(tokenizer.countTokens()/4)*3];

    for(int i = 0; i < scales.length; i++)
    {
      scales[i] = getScale(tokenizer.nextToken());
      colors[i*3]   = getColorValue(tokenizer.nextToken());
      colors[i*3+1] = getColorValue(tokenizer.nextToken());
      colors[i*3+2] = getColorValue(tokenizer.nextToken());
    }

    SDFPool.returnSDFStringTokenizer(tokenizer);
  }

  /**
   * Needs init with at least one stop first. Stops at 0 and 100 with value 25 stop the search at
   * i=1, giving fac 0.25, a quarter of the way to the second colour.
   */
  public void getColor(float scale, RenderColor color)
  {
    int i = 0;
    for(i = 0; i < scales.length; i++)
    {
      if(scale < scales[i])break;
    }
    if(i == 0)
    {
      color.r = colors[0];
      color.g = colors[1];
      color.b = colors[2];
    }
    else if(i == scales.length)
    {
      color.r = colors[colors.length-3];
      color.g = colors[colors.length-2];
      color.b = colors[colors.length-1];
    }
    else
    {
      float fac = (scale-scales[i-1])/(scales[i] - scales[i-1]);
      color.r = (1-fac)*colors[(i-1)*3]   + fac*colors[i*3];
      color.g = (1-fac)*colors[(i-1)*3+1] + fac*colors[i*3+1];
      color.b = (1-fac)*colors[(i-1)*3+2] + fac*colors[i*3+2];
    }
  }
}
