/*
 * Vector symbol whose image is an SVGImage built from the same SDF node. The anchor comes from an
 * optional 'anchor' property of two numbers separated by spaces or commas; otherwise it is derived
 * once, on the first transform, from the SVG's own anchor relative to its bounding box.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

public class SymbolPainterSVG
  extends SymbolPainterVector
{
  /**
   * Set once an anchor is known, so the derivation runs at most once.
   */
  boolean   valid_anchor  = false;

  public void init(SDFNode props, StreamLocator locator)
    throws Exception

  {
    super.init(props, locator);

    SVGImage svg_image = new SVGImage();
    svg_image.init(props, locator);
    setVectorImage(svg_image);

    String anchor_str = props.getString("anchor", null);
    if(anchor_str != null)
    {
      SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
      tokenizer.reset(anchor_str, " ,");
      double x = Double.parseDouble(tokenizer.nextToken());
      double y = Double.parseDouble(tokenizer.nextToken());
      setAnchor(x,y);
      valid_anchor = true;
      SDFPool.returnSDFStringTokenizer(tokenizer);
    }
  }

  protected void initTransformMatrix(double x, double y, double scale, double rotation)
  {
    if(!valid_anchor)
    {
      BoundingBox bb = image.getBoundingBox();
      DoublePoint anchor = image.getAnchor();
      double maxd = bb.getMaxExtension();
      // Scales by the largest extent: box origin (10,20), largest extent 40 and SVG anchor (30,40)
      // give anchor (0.5,0.5).
      setAnchor((anchor.x-bb.x)/maxd, (anchor.y-bb.y)/maxd);
      valid_anchor = true;
    }

    super.initTransformMatrix(x, y, scale, rotation);
  }
}
