/*
 * Builds an AWT map component from theme configuration found under the resource directories,
 * timing the theme load and init with NanoStopWatch. When the engine is a RenderEngineGraphics2D
 * it is pointed at a 1000x1000 ARGB image. The component is then loaded, updated 1000 times,
 * written to map_component.png and disposed. init must precede both the graphics setup and load.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class CaseMapComponent extends TestCase
{
  /**
   * Paths are relative to the working directory and are appended to the loader in this order.
   */
  String[] resource_dirs = 
  {
      "../GeoMapData",
      "../GeoMapMobile/demo/shared",
  };
  
  /**
   * Theme names are resolved through the resource paths above, both for the locator and for the
   * SDF node.
   */
  String[] themes = 
  {
    "oneillbox-no_render.cfg",
  };
  
  
  public void loadTest(MapComponent comp) throws Exception
  {
    // totalMemory reports the heap currently reserved by the JVM, not the part in use.
    System.out.println("Start loading (memory usage " + Runtime.getRuntime().totalMemory() + ")");
    comp.load();
  }
  
  public void renderTest(MapComponent comp)
  {
    // Repeats the update 1000 times, so the last frame ends up in the image.
    for(int c=0; c<1000; c++)
    {
      comp.performMapUpdate();
    }
  }

  public void testMapComponent() throws Exception
  {
    AWTSDFLoader sdf_loader = new AWTSDFLoader();
    for(int i=0; i<resource_dirs.length; i++)
      sdf_loader.appendResourcePath(resource_dirs[i]);

    StreamLocator locator = sdf_loader.getResourceLocator(themes);
    
    NanoStopWatch.start();
    SDFNode props =  sdf_loader.getSDFNode(themes);
    NanoStopWatch.stop("load theme " + java.util.Arrays.toString(themes));

    MapComponent component = new MapComponentAWTGraphics();
    component.getMapRenderable().enableAutoLoad(false);
    
    NanoStopWatch.start();
    component.init(props, locator);
    NanoStopWatch.stop("init component");

    BufferedImage image = null;
    // For any other engine the image stays null and no PNG is written below.
    if(component.getRenderEngine() instanceof RenderEngineGraphics2D)
    {
      image = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
      ((RenderEngineGraphics2D)component.getRenderEngine()).setGraphics(image.createGraphics(), 1000,1000);
    }

    component.load();
    
    renderTest(component);
    
    if(image != null)
    {
      ImageIO.write(image, "png", new File("map_component.png"));
    }
    
    
    component.dispose();
  }
}
