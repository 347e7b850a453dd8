/*
 * Wraps an AWT Image as an offline render target, drawn by a Graphics2D-based engine on the
 * image's own Graphics, sized to the image.
 */
package com.galrodor.map.geomap.render.awt;

import java.awt.Image;

/**
 * Implementation of {@link com.galrodor.map.geomap.render.OfflineRenderImage}
 * using AWT Image objects.
 */
public class AWTOfflineRenderImage2D extends AWTOfflineRenderImage {
  public AWTOfflineRenderImage2D(Image i) {
    super();
    this.image = i;
    this.engine = new RenderEngineGraphics2D();
    engine.setGraphics(image.getGraphics(), image.getWidth(null), image.getHeight(null));
  }
}
