/*
 * Chains several resource locators held in the inherited stream_factories list and asks them in
 * list order. It returns the first non-null file, URL or image, or null when none answers. Each
 * element must be a ResourceLocator for these lookups because they cast it, while toString only
 * needs StreamLocator.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringHelper;
import com.galrodor.sdf.input.CombinedStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class CombinedResourceLocator
    extends CombinedStreamFactory
    implements ResourceLocator {

  /**
   * Constructor with no StreamFactory objects
   */
  public CombinedResourceLocator() { super(); }
  /**
   * Constructor with all StreamFactory objects
   */
  public CombinedResourceLocator(ResourceLocator[] argLocators) {
    // argLocators must not be null; its entries are appended in array order, which becomes the
    // lookup order.
    super();
    for ( int i = 0 ; i < argLocators.length ; i++ ) {
      stream_factories.addElement(argLocators[i]);
    }
  }


  /**
   * return the InputStream of the resource for all StreamFactory objects appended
   * 
   * @param res_name   the resource name for that the stream is opened
   */
  public InputStream getStream(String res_name) throws Exception {
    return super.getStream(res_name);
  }
  
  public File getFile(String res_name) {
    ResourceLocator resLocator;
    File file;
    // Earlier locators win: once one returns a file, later locators are not asked.
    for(int i=0;i<stream_factories.size();i++) {
      resLocator= (ResourceLocator) stream_factories.elementAt(i);
      file= resLocator.getFile(res_name);
      if(file != null) return file;
    }
    return null;
  }
  public URL getURL(String res_name) {
    ResourceLocator resLocator;
    URL url;
    for(int i=0;i<stream_factories.size();i++) {
      resLocator= (ResourceLocator) stream_factories.elementAt(i);
      url= resLocator.getURL(res_name);
      if(url != null) return url;
    }
    return null;
  } 
  public RenderImage getImage(String res_name) throws Exception {
    ResourceLocator resLocator;
    RenderImage image;
    for(int i=0;i<stream_factories.size();i++) {
      resLocator= (ResourceLocator) stream_factories.elementAt(i);
      image= resLocator.getImage(res_name);
      if(image != null) return image;
    }
    return null;
  }
  /**
   * Every locator gets the same byte array, and the first that turns it into a non-null image
   * wins.
   */
  public RenderImage getImage(byte[] image_data) throws Exception {
    ResourceLocator resLocator;
    RenderImage image;
    for(int i=0;i<stream_factories.size();i++) {
      resLocator= (ResourceLocator) stream_factories.elementAt(i);
      image= resLocator.getImage(image_data);
      if(image != null) return image;
    }
    return null;
  }

  public String toString() {
    String sub_locators= "";
    for(int i=0;i<stream_factories.size();i++) {
      StreamLocator streamLocator= (StreamLocator) stream_factories.elementAt(i);
      sub_locators+= streamLocator+"\n";
      }
    // Each sub-locator description goes on its own line, indented by two under the class name.
    return getClass().getName()+"\n"+StringHelper.indentString(sub_locators,2);
    } 
  }
