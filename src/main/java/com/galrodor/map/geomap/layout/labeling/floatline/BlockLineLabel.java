/*
 * Upright per-character label laid along a line: LineLabelGeneratorBlock fills char_pos_x,
 * char_pos_y and the bounding parts, and paint draws each character at its stored position. init
 * copies colours and shadow offsets from the generator and grows the position arrays only when
 * they are too short, so one instance can be refilled for every candidate.
 */
package com.galrodor.map.geomap.layout.labeling.floatline;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.StringUtil;

class BlockLineLabel extends Label
 {
  RenderFont font;

  RenderColor text_border_color;
  RenderColor text_color;
  RenderColor text_shadow_color;

  char [] label_chars = null;
  double [] char_pos_x = null;
  double [] char_pos_y = null;

  int text_shadow_xoff = 1;
  int text_shadow_yoff = 1;

  public void init(String argLabel, char [] label_chars, LineLabelGeneratorBlock generator, RenderFont argFont)
   {
    super.init(argLabel, generator);

    this.label_chars = label_chars;
    this.font = argFont;

    text_color = generator.text_color;
    text_border_color = generator.text_border_color;
    text_shadow_color = generator.text_shadow_color;
    text_shadow_xoff = generator.text_shadow_xoff;
    text_shadow_yoff = generator.text_shadow_yoff;

    // After reuse the arrays may be longer than the text; paint loops only to label_chars.length,
    // so stale tail entries are ignored.
    if (char_pos_x == null || char_pos_x.length < label_chars.length)
	 {
	  char_pos_x = new double [label_chars.length];
	  char_pos_y = new double [label_chars.length];
	 }
   }

 	public void paint(RenderEngine engine)
	 {
	  engine.setFont(font);
	  PerspectiveMatrix old_matrix = engine.getMatrix();
	  // Positions are drawn as stored, so the matrix is cleared while drawing and restored at the
	  // end. The passes run border, then shadow, then text, so the text lies on top.
	  engine.setMatrix(null);
	
	  int j;
	  if (text_border_color != null)
	   {
	    engine.setColor(text_border_color);
	    for (j = 0; j < label_chars.length; j++)
		 engine.renderStringBorder(StringUtil.getString (label_chars [j]), char_pos_x[j], char_pos_y[j]);
	   }
	
	  if (text_shadow_color != null)
	   {
	    engine.setColor(text_shadow_color);
	    for (j = 0; j < label_chars.length; j++)
		 engine.renderString(StringUtil.getString (label_chars [j]), char_pos_x[j] + text_shadow_xoff, char_pos_y[j] + text_shadow_yoff);
	   }
	
	  engine.setColor(text_color);
	  for (j = 0; j < label_chars.length; j++)
		engine.renderString(StringUtil.getString (label_chars [j]), char_pos_x[j], char_pos_y[j]);
	
	  engine.setMatrix(old_matrix);
	 }
 }
