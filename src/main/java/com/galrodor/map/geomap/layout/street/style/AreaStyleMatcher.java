/*
 * Picks an AreaStyleTemplate for each feature. init builds a default template from the style
 * properties. It then builds one template for each entry of "variations", keyed by a
 * MatcherPattern made from the same merged properties. getAreaStyle asks the matcher first and
 * falls back to the default. Loading resources, setting the listener and finding the maximum
 * extension all cover the default and every variation. A default template must be set through init
 * or setDefaultTemplate before these calls, since each one uses it without a null check.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

public class AreaStyleMatcher
{
  protected AreaStyleTemplate default_template = null;
  protected StyleTemplateMatcher template_matcher = null;
  /**
   * Set when any registered template has the matching color, and never cleared. This lets hasFill,
   * hasBorder and hasShadow answer for all templates together.
   */
  boolean has_fill = false;
  boolean has_border = false;
  boolean has_shadow = false;

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    setDefaultTemplate(new AreaStyleTemplate(props, locator));

    Vector matcher_props = props.getVector("variations", null);
    if(matcher_props != null)
    {
      template_matcher = new StyleTemplateMatcher();
      for(int i=0; i<matcher_props.size(); i++)
      {
        // Each variation is merged into a clone of the base properties, so keys it leaves out come
        // from the base style.
        SDFNode cur_props = props.cloneSDFNode();
        cur_props.merge((SDFNode)matcher_props.elementAt(i));
        addMatchedTemplate(
          new MatcherPattern(cur_props),
          new AreaStyleTemplate(cur_props, locator));
      }
    }
    else
      template_matcher = null;
  }

  public void setDefaultTemplate(AreaStyleTemplate template)
  {
    default_template = template;
    checkTemplate(template);
  }

  /**
   * template_matcher is null unless init found "variations", so it is created on first use.
   */
  public void addMatchedTemplate
    (MatcherPattern pattern, AreaStyleTemplate template)
  {
    if(template_matcher == null)
      template_matcher = new StyleTemplateMatcher();
    template_matcher.putValue(pattern, template);
    checkTemplate(template);
  }

  protected void checkTemplate(AreaStyleTemplate tmpl)
  {
    if(tmpl.fill_color != null)
      has_fill = true;
    if(tmpl.border_color != null)
      has_border = true;
    if(tmpl.shadow_color != null)
      has_shadow = true;
  }

  public Enumeration getPropertyNames()
  {
    return template_matcher == null ?
      EmptyEnumeration.INSTANCE : template_matcher.getPropertyNames();
  }

  public boolean hasFill()
  {
    return has_fill;
  }

  public boolean hasBorder()
  {
    return has_border;
  }

  public boolean hasShadow()
  {
    return has_shadow;
  }

  public void setResourcesLoadedListener(
    ResourcesLoadedListener listener)
  {
    default_template.setResourcesLoadedListener(listener);
    if(template_matcher != null)
    {
      Enumeration template_enum = template_matcher.getValues();
      while(template_enum.hasMoreElements())
      {
        AreaStyleTemplate tmpl = (AreaStyleTemplate)
          template_enum.nextElement();
        tmpl.setResourcesLoadedListener(listener);
      }
    }
  }

  public void loadResources()
  {
    default_template.loadResources();
    if(template_matcher != null)
    {
      Enumeration template_enum = template_matcher.getValues();
      while(template_enum.hasMoreElements())
      {
        AreaStyleTemplate tmpl = (AreaStyleTemplate)
          template_enum.nextElement();
        tmpl.loadResources();
      }
    }
  }

  public void getAreaStyle(Feature src_feature,
                           DrawPointTransformation transform,
                           AreaStyle style)
  {
    if(template_matcher != null)
    {
      // A null result means no pattern matched this feature at this transformation, so control
      // falls through to the default template.
      AreaStyleTemplate tmpl = (AreaStyleTemplate)
        template_matcher.getValue(src_feature, transform);
      if(tmpl != null)
      {
        tmpl.getAreaStyle(src_feature, transform, style);
        return;
      }
    }

    default_template.getAreaStyle(src_feature, transform, style);
  }

  public double getMaxExtension(DrawPointTransformation transform)
  {
    // The result is an upper bound over every template, not the extension of the template a given
    // feature would use.
    double ext = default_template.getMaxExtension(transform);
    if(template_matcher != null)
    {
      Enumeration template_enum = template_matcher.getValues();
      while(template_enum.hasMoreElements())
      {
        AreaStyleTemplate tmpl = (AreaStyleTemplate)
          template_enum.nextElement();
        ext = Math.max(tmpl.getMaxExtension(transform), ext);
      }
    }
    return ext;
  }
}
