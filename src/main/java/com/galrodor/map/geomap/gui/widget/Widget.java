package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.render.Renderable;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

/**
 * Elementary renderable widget.
 * <p>
 *
 */
 public abstract class Widget extends Renderable 
      implements Initializable,
                 MouseListener,
                 KeyListener
{

 /**
  * init.
  */
 public void init(SDFNode props, StreamLocator loc)
  throws Exception
 {
}

 }
