/*
 * Picks a LineStyleTemplate for each feature, in the same way the area matcher does. init builds a
 * default template from the properties and one template for each "variations" entry, merged over a
 * clone of the base properties. getLineStyle uses the first matching variation, or the default
 * when none matches. The has flags are raised by every registered template and never cleared.
 * getMaxWidth and getLineStyle need a default template set first, and they use it without a null
 * check.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class LineStyleMatcher
{
  protected LineStyleTemplate default_template = null;
  protected StyleTemplateMatcher template_matcher = null;
  boolean has_fill = false;
  boolean has_border = false;
  boolean has_center = false;
  boolean has_arrow = false;

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    // Unlike area templates, line templates take no StreamLocator because they load no resources.
    setDefaultTemplate(new LineStyleTemplate(props));

    Vector matcher_props = props.getVector("variations", null);
    if(matcher_props != null)
    {
      template_matcher = new StyleTemplateMatcher();
      for(int i=0; i<matcher_props.size(); i++)
      {
        SDFNode cur_props = props.cloneSDFNode();
        cur_props.merge((SDFNode)matcher_props.elementAt(i));
        addMatchedTemplate(
          new MatcherPattern(cur_props),
          new LineStyleTemplate(cur_props));
      }
    }
    else
      template_matcher = null;
  }

  public void setDefaultTemplate(LineStyleTemplate template)
  {
    default_template = template;
    checkTemplate(template);
  }

  /**
   * template_matcher is null unless init found "variations", so it is created on first use.
   */
  public void addMatchedTemplate
    (MatcherPattern pattern, LineStyleTemplate template)
  {
    if(template_matcher == null)
      template_matcher = new StyleTemplateMatcher();
    template_matcher.putValue(pattern, template);
    checkTemplate(template);
  }

  protected void checkTemplate(LineStyleTemplate tmpl)
  {
    if(tmpl.fill_color != null)
      has_fill = true;
    if(tmpl.border_color != null)
      has_border = true;
    if(tmpl.center_color != null)
      has_center = true;
    if(tmpl.arrow_color != null)
      has_arrow = true;
  }

  public Enumeration getPropertyNames()
  {
    // Empty when no variations exist, so callers can iterate without a null check.
    return template_matcher != null ?
      template_matcher.getPropertyNames() : EmptyEnumeration.INSTANCE;
  }

  public boolean hasFill()
  {
    return has_fill;
  }

  public boolean hasBorder()
  {
    return has_border;
  }

  public boolean hasCenter()
  {
    return has_center;
  }

  public boolean hasArrow()
  {
    return has_arrow;
  }

  public void getLineStyle(Feature src_feature,
    DrawPointTransformation transform, LineStyle style)
  {
    if (template_matcher != null)
    {
      LineStyleTemplate tmpl = (LineStyleTemplate)
        template_matcher.getValue(src_feature, transform);

      if(tmpl != null)
      {
        tmpl.getLineStyle(src_feature, transform, style);
        return;
      }
    }

    default_template.getLineStyle(src_feature, transform, style);
  }

  /**
   * Returns the largest main line width over the default and all variations; border and center
   * widths are not included. Every template reached here needs a non-null width, which
   * LineStyleTemplate.init always sets.
   */
  public double getMaxWidth(DrawPointTransformation transform)
  {
    double width = default_template.width.getWidth(transform);
    if (template_matcher != null)
    {
      Enumeration template_enum = template_matcher.getValues();
      while(template_enum.hasMoreElements())
      {
        LineStyleTemplate tmpl = (LineStyleTemplate)template_enum.nextElement();
        tmpl.width.getWidth(transform);
        width = Math.max(tmpl.width.getWidth(transform), width);
      }
    }
    return width;
  }
}
