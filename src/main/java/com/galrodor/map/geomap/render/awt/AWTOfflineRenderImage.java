package com.galrodor.map.geomap.render.awt;

import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;

import java.awt.Image;

/**
 * Implementation of {@link com.galrodor.map.geomap.render.OfflineRenderImage}
 * using AWT Image objects, drawn with a {@link RenderEngineGraphics}.
 * The image methods are those of {@link AWTRenderImage} on the same image.
 */
public class AWTOfflineRenderImage implements OfflineRenderImage {
  Image image = null;
  RenderEngineGraphics engine = null;

  /**
   * Leaves image and engine unset, for subclasses that set up their own engine.
   */
  public AWTOfflineRenderImage() {
  }

  public AWTOfflineRenderImage(Image i) {
    this.image = i;
    // The engine draws into the image's own Graphics, sized to the image's pixel dimensions.
    this.engine = new RenderEngineGraphics();
    engine.setGraphics(image.getGraphics(), image.getWidth(null), image.getHeight(null));
  }

  public RenderEngine getRenderEngine() {
    return engine;
  }

  public void requestLoading(ResourcesLoadedListener notify) {
    new AWTRenderImage(image).requestLoading(notify);
  }

  public int getWidth() {
    return new AWTRenderImage(image).getWidth();
  }

  public int getHeight() {
    return new AWTRenderImage(image).getHeight();
  }

  public int[] getPixels() {
    return new AWTRenderImage(image).getPixels();
  }

  public RenderImage getScaledImage(int width, int height) {
    return new AWTRenderImage(image).getScaledImage(width, height);
  }

  public boolean isLoaded() {
    return new AWTRenderImage(image).isLoaded();
  }

  public void waitForLoaded() throws Exception {
    new AWTRenderImage(image).waitForLoaded();
  }
}
