/*
 * Holds one placed sign label and draws it. It stores the anchor, box corner, box size and text
 * baseline start computed by LabelGeneratorSign.nextLabel, and reads colors, rounding and shadow
 * offsets from that generator at paint time. paint uses a 3D front target when the generator
 * allows it and the engine supports it; otherwise it draws on the map with the engine's matrix
 * removed. Both paths draw background, outline, text outline, shadow, then text.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExt3D;
import com.galrodor.map.geomap.render.RenderFont;

public class SignLabel extends Label
{
  /**
   * Anchor the generator picked; paint3D centers the front target data there.
   */
  double       label_pos_x, label_pos_y;
  // Possition on border
  double       border_pos_x, border_pos_y;
  double       border_width, border_height;
  // Position on screen
  double       text_pos_x, text_pos_y;
  RenderFont   font;
  LabelGeneratorSign generator;


  /**
   * Must be called before painting, since both paint paths read their styling through the
   * generator reference.
   */
  public void init(String argLabel, LabelGeneratorSign argGenerator)
  {
    super.init(argLabel, argGenerator);
    this.generator = argGenerator;
  }


  void paint2D(RenderEngine render_engine)
  {
    render_engine.setFont(font);

    PerspectiveMatrix old_matrix = render_engine.getMatrix();
    // Stored positions are used as they are, so the matrix is cleared here and restored at the
    // end.
    render_engine.setMatrix(null);

    if (generator.background_color != null)
    {
      render_engine.setColor(generator.background_color);
      render_engine.renderFilledRoundRect(border_pos_x,
                                          border_pos_y,
                                          border_width,
                                          border_height,
                                          generator.rounding.dx,
                                          generator.rounding.dy);
    }

    if (generator.border_color != null)
    {
      render_engine.setPolylineWidth(1.0);
      render_engine.setColor(generator.border_color);
      // Inset by 1 so the 1-wide outline stays inside the box size the generator reserved.
      render_engine.renderRoundRect(border_pos_x+1,
                                    border_pos_y+1,
                                    border_width-2,
                                    border_height-2,
                                    generator.rounding.dx,
                                    generator.rounding.dy);
    }

    render_engine.setFont(font);

    if (generator.text_border_color != null)
    {
      render_engine.setColor(generator.text_border_color);
      render_engine.renderStringBorder(this.text, text_pos_x, text_pos_y);
    }

    if (generator.text_shadow_color != null)
    {
      render_engine.setColor(generator.text_shadow_color);
      render_engine.renderString(this.text, text_pos_x + generator.text_shadow_xoff, text_pos_y + generator.text_shadow_yoff);
    }
    render_engine.setColor(generator.text_color);
    render_engine.renderString(this.text, text_pos_x, text_pos_y);

    render_engine.setMatrix(old_matrix);
  }


  void paint3D(RenderEngine render_engine)
  {
    RenderEngineExt3D re3d = (RenderEngineExt3D) render_engine;

    // Drawing after this is relative to the box corner, which is why the text positions below
    // subtract border_pos.
    re3d.setRenderTargetFront(label_pos_x, label_pos_y, border_width, border_height);
    if (generator.background_color != null)
    {
      render_engine.setColor(generator.background_color);
      render_engine.renderFilledRoundRect(0, 0,
                                          border_width, border_height,
                                          generator.rounding.dx, generator.rounding.dy);
    }

    if (generator.border_color != null)
    {
      render_engine.setPolylineWidth(1.0);
      render_engine.setColor(generator.border_color);
      render_engine.renderRoundRect(1, 1,
                                    border_width-2, border_height-2,
                                    generator.rounding.dx, generator.rounding.dy);
    }

    render_engine.setFont(font);

    if (generator.text_border_color != null)
    {
      render_engine.setColor(generator.text_border_color);
      render_engine.renderStringBorder(this.text, text_pos_x-border_pos_x, text_pos_y-border_pos_y);
    }
    if (generator.text_shadow_color != null)
    {
      render_engine.setColor(generator.text_shadow_color);
      render_engine.renderString(this.text, (text_pos_x-border_pos_x) + generator.text_shadow_xoff, (text_pos_y-border_pos_y) + generator.text_shadow_yoff);
    }
    render_engine.setColor(generator.text_color);
    render_engine.renderString(this.text, text_pos_x-border_pos_x, text_pos_y-border_pos_y);
    // Switches drawing back to the map target for whatever is painted next.
    re3d.setRenderTargetMap();
  }


  public void paint(RenderEngine render_engine)
  {
    if (generator.enable_3d && render_engine instanceof RenderEngineExt3D)
    {
      paint3D(render_engine);
    }
    else
    {
      paint2D(render_engine);
    }
  }
}
