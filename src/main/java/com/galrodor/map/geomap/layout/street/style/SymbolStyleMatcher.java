/*
 * Chooses how a point feature's symbol is drawn. init builds a default SymbolStyleTemplate from
 * the "symbol" node and, for each "variations" entry, a pattern and template pair in a
 * StyleTemplateMatcher. getSymbolStyle tries the variations first, then the default, and otherwise
 * clears the painter. Listener setup, resource loading and the largest-size query are passed on to
 * the default template and every variation template.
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

/**
 * The difference with SymbolStyleTemplate is that a SymbolStyleMatcher delegates the getSymbolStyle() to a sub SymbolStyleTemplate.
 */
public class SymbolStyleMatcher
{
    /**
     * Used when no variation matches; null when the node has no "symbol" entry.
     */
    protected SymbolStyleTemplate default_template = null;
    /**
     * Values are SymbolStyleTemplate objects, and the order in which they were added is their
     * match priority.
     */
    protected StyleTemplateMatcher template_matcher = null;

    public void init(SDFNode props, StreamLocator locator)
        throws Exception
    {
        // init overwrites both fields, so calling it again drops templates set earlier, including
        // those added through addMatchedTemplate.
        SDFNode symbol_node = props.getSDFNode("symbol", null);
        if (symbol_node != null) {
            default_template = new SymbolStyleTemplate(symbol_node, locator);
        }
        else {
            default_template = null;
        }

        Vector matcher_props = props.getVector("variations", null);
        if (matcher_props != null) {
            template_matcher = new com.galrodor.map.geomap.layout.street.style.StyleTemplateMatcher();
            for (int i = 0; i < matcher_props.size(); ++i) {
                // each variation is merged onto a copy of the default symbol settings
                SDFNode node;
                if (symbol_node != null) {
                    node = symbol_node.cloneSDFNode();
                }
                else {
                    node = new SDFNode();
                }
                // The same merged node configures both the pattern (its match conditions) and the
                // template (its painter and size), so a variation's conditions and its look come
                // from one node.
                node.merge((SDFNode) matcher_props.elementAt(i));
                template_matcher.putValue(
                    new MatcherPattern(node),
                    new SymbolStyleTemplate(node, locator));
            }
        }
        else {
            template_matcher = null;
        }
    }

    /**
     * Passing null leaves only the variations; features that match none get a null painter.
     */
    public void setDefaultTemplate(SymbolStyleTemplate template)
    {
        this.default_template = template;
    }

    public void addMatchedTemplate(MatcherPattern pattern, SymbolStyleTemplate template)
    {
        // template_matcher is null unless init found "variations", so it is created on first use.
        if (this.template_matcher == null) {
            this.template_matcher = new StyleTemplateMatcher();
        }
        // The new pair goes after all existing ones, so it has the lowest priority.
        this.template_matcher.putValue(pattern, template);
    }

    /**
     * The listener is passed on to the default template and to every variation template.
     */
    public void setResourcesLoadedListener(ResourcesLoadedListener listener)
    {
        if (default_template != null) {
            default_template.setResourcesLoadedListener(listener);
        }
        if (template_matcher != null) {
            Enumeration template_enum = template_matcher.getValues();
            while (template_enum.hasMoreElements()) {
                SymbolStyleTemplate tmpl = (SymbolStyleTemplate) template_enum.nextElement();
                tmpl.setResourcesLoadedListener(listener);
            }
        }
    }

    /**
     * Loads resources for the default template and for every variation template.
     */
    public void loadResources()
    {
        if (default_template != null) {
            default_template.loadResources();
        }
        if (template_matcher != null) {
            Enumeration template_enum = template_matcher.getValues();
            while (template_enum.hasMoreElements()) {
                SymbolStyleTemplate tmpl = (SymbolStyleTemplate) template_enum.nextElement();
                tmpl.loadResources();
            }
        }
    }

    /**
     * Only the variation patterns supply names; the default template adds none, and without
     * variations the result is empty.
     */
    public Enumeration getProperties()
    {
        return (template_matcher != null) ? template_matcher.getPropertyNames()
                                          : EmptyEnumeration.INSTANCE;
    }

    /**
     * style is changed in place: a matching template sets painter and scale. With no match and no
     * default, only symbol_painter is set to null, and the scale keeps its previous value.
     */
    public void getSymbolStyle(Feature feature,
                               DrawPointTransformation transform,
                               SymbolStyle style)
    {
        // getValue returns null both when no pattern matches and when the ppu is outside the
        // matcher's combined interval.
        if (template_matcher != null) {
            SymbolStyleTemplate tmpl = (SymbolStyleTemplate)
                template_matcher.getValue(feature, transform);
            if (tmpl != null) {
                tmpl.getSymbolStyle(feature, transform, style);
                return;
            }
        }
        if (default_template != null) {
            default_template.getSymbolStyle(feature, transform, style);
        }
        else {
            style.symbol_painter = null;
        }
    }

    /**
     * Evaluates each width function at this transformation and keeps the largest. For example,
     * with a default of 8 and variations of 6 and 12, the result is 12. The result is 0 when no
     * template has a width.
     */
    public double getMaxSymbolSize(DrawPointTransformation transform)
    {
        double width = 0;
        if (default_template != null && default_template.width != null) {
            width = default_template.width.getWidth(transform);
        }
        if (template_matcher != null) {
            Enumeration template_enum = template_matcher.getValues();
            while (template_enum.hasMoreElements()) {
                SymbolStyleTemplate tmpl = (SymbolStyleTemplate) template_enum.nextElement();
                if (tmpl.width != null) {
                    width = Math.max(tmpl.width.getWidth(transform), width);
                }
            }
        }
        return width;
    }

}
