/*
 * Per-character rotated label along a line: each character has its own position and angle in
 * char_pos_x, char_pos_y and char_rotation, and paint draws it turned by that angle. init copies
 * colours and shadow offsets from the LineLabelGeneratorFloat that creates it and keeps the
 * existing arrays when they are long enough, so one instance can serve many candidates.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.StringUtil;

class FloatLineLabel extends Label
 {
  RenderFont font;

  RenderColor text_border_color;
  RenderColor text_color;
  RenderColor text_shadow_color;

  char [] label_chars = null;
  double [] char_pos_x = null;
  double [] char_pos_y = null;
  double [] char_rotation = null;

  int text_shadow_xoff = 1;
  int text_shadow_yoff = 1;

  public void init(String argLabel, char [] label_chars,LineLabelGeneratorFloat generator, RenderFont argFont)
   {
    super.init(argLabel, generator);

    this.label_chars = label_chars;
    this.font = argFont;

    text_color = generator.textColor;
    text_border_color = generator.textBorderColor;
    text_shadow_color = generator.textShadowColor;
    text_shadow_xoff = generator.textShadowXOffset;
    text_shadow_yoff = generator.textShadowYOffset;

    // All three arrays are reallocated together, keyed on the length of char_pos_x, so they keep
    // the same size; paint stops at label_chars.length.
    if (char_pos_x == null || char_pos_x.length < label_chars.length)
	 {
	  char_pos_x = new double [label_chars.length];
	  char_pos_y = new double [label_chars.length];
	  char_rotation = new double [label_chars.length];
	 }
   }

 	public void paint(RenderEngine engine)
	 {
	  engine.setFont(font);
	  PerspectiveMatrix old_matrix = engine.getMatrix();
	  // The matrix is cleared so stored positions are drawn as given, and it is restored
	  // afterwards. The shadow pass shifts each character by the offsets but keeps its angle, and
	  // the plain text pass comes last so it covers border and shadow.
	  engine.setMatrix(null);
	
	  int j;
	  if (text_border_color != null)
	   {
	    engine.setColor(text_border_color);
	    for (j = 0; j < label_chars.length; j++)
		 engine.renderRotatedStringBorder(StringUtil.getString (label_chars [j]), char_pos_x[j], char_pos_y[j], char_rotation [j]);
	   }
	
	  if (text_shadow_color != null)
	   {
	    engine.setColor(text_shadow_color);
	    for (j = 0; j < label_chars.length; j++)
		 engine.renderRotatedString(StringUtil.getString (label_chars [j]), char_pos_x[j] + text_shadow_xoff, char_pos_y[j] + text_shadow_yoff, char_rotation [j]);
	   }
	
	  engine.setColor(text_color);
	  for (j = 0; j < label_chars.length; j++)
		engine.renderRotatedString(StringUtil.getString (label_chars [j]), char_pos_x[j], char_pos_y[j], char_rotation [j]);
	
	  engine.setMatrix(old_matrix);
	 }
 }
