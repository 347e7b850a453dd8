/*
 * Holds an ordered list of MatcherPattern and value pairs and returns the value of the first
 * pattern that matches a feature. putValue links each pattern back to this matcher, tracks the
 * largest theme variation, gathers the property names the patterns read and keeps a combined ppu
 * interval. getValue uses that interval to reject a whole call early before testing patterns in
 * insertion order.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.util.Enumeration;

/**
 * Maps patterns to values; the table holds pattern and value in alternating entries.
 */
public class StyleTemplateMatcher
{
    /**
     * Even indices hold patterns and odd indices hold their values, so the size is always even and
     * MatcherValuesEnumeration starts at index 1.
     */
    ObjectBuffer table = new com.galrodor.map.geomap.util.buffer.ObjectBuffer();
    ObjectBuffer property_names = new com.galrodor.map.geomap.util.buffer.ObjectBuffer();
    /**
     * Largest theme_variation of any added pattern; MatcherPattern.match uses it as the modulus
     * for a feature's variation.
     */
    int variation_maximum = -1;

    /**
     * Once any pattern has no ppu interval, this becomes null and stays null, so no ppu pre-check
     * is done.
     */
    Interval ppu_interval = new Interval();

    public StyleTemplateMatcher() {}

    public void putValue(MatcherPattern pattern, Object value)
    {
        pattern.matcher = this;
        if (pattern.theme_variation > variation_maximum) {
            variation_maximum = pattern.theme_variation;
        }
        table.addObject(pattern);
        table.addObject(value);

        Enumeration en = pattern.getPropertyNames();
        while (en.hasMoreElements()) {
            String n = (String) en.nextElement();
            if (property_names.indexOf(n) < 0) {
                property_names.addObject(n);
            }
        }
        Interval pattern_interval = pattern.getPPUInterval();
        if (pattern_interval == null) {
            this.ppu_interval = null;
        }
        if (this.ppu_interval != null) {
            this.ppu_interval.unify(pattern_interval);
        }
    }

    /**
     * Returns the value of the first pattern matching the feature, or null.
     */
    public Object getValue(Feature feature, DrawPointTransformation transform)
    {
        // A ppu outside the combined interval returns null without testing any pattern.
        if (this.ppu_interval != null &&
            (transform.readonly_ppu < ppu_interval.min || transform.readonly_ppu > ppu_interval.max))
        {
            return null;
        }
        // Patterns are tested in the order putValue added them, so earlier entries win.
        for (int i = 0; i < table.size; i += 2) {
            MatcherPattern pattern = (MatcherPattern) table.obj[i];
            if (pattern.match(feature, transform)) {
                return table.obj[i+1];
            }
        }
        return null;
    }

    public Enumeration getPropertyNames()
    {
        return property_names.getJavaEnumeration();
    }

    public Enumeration getValues()
    {
        return new MatcherValuesEnumeration(table);
    }

}
