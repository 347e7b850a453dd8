package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;

/**
 * class use to implements a pattern for StyleTemplateMatcher object.
 */
public class MatcherPattern
{
    /**
     * Name of the feature property that holds the feature's variation number, read as an Integer.
     */
    public static final String VARIATION_PROPNAME = ".variation";
    /**
     * The StyleTemplateMatcher to which this pattern belongs.
     */
    protected StyleTemplateMatcher matcher = null;

    private FeatureWildcardPattern feature_pattern = null;
    /**
     * -1 turns the variation condition off; any value of 0 or more requires a matching feature
     * variation.
     */
    protected int theme_variation = -1;
    /**
     * Zero-based class index, compared with feature.id % id_class_max; an id_class_max of 0 turns
     * the id condition off.
     */
    private int id_class = 0;
    private int id_class_max = 0;
    private Interval ppu_interval = null;
    private Interval bb_size_interval = null;
    private Interval draw_bb_size_interval = null;
    private Interval level_interval = null;
    /**
     * Reused by every call to match instead of allocating a box per feature.
     */
    private BoundingBox feature_bb = new BoundingBox();

    /**
     * Constructs an empty pattern.
     * @see #init(SDFNode)
     */
    public MatcherPattern() {}

    /**
     * Constructs and initializes a feature pattern.
     * @see #init(SDFNode)
     */
    public MatcherPattern(SDFNode props)
        throws Exception
    {
        init(props);
    }

    /**
     * Reads the pattern settings (intervals, theme variation, id class "n/max"
     * and feature wildcard pattern) from the given node.
     */
    public void init(SDFNode props)
        throws Exception
    {
        ppu_interval = SDFUtil.getInterval(props, "ppu", null);
        bb_size_interval = SDFUtil.getInterval(props, "bbSize", null);
        draw_bb_size_interval = SDFUtil.getInterval(props, "drawbbSize", null);
        level_interval = SDFUtil.getInterval(props, "level", null);
        theme_variation = props.getInteger("themeVariation", -1);
        String id_class_str = props.getString("idClass", null);
        if (id_class_str != null) {
            int delim_index = id_class_str.indexOf('/');
            // "n/max" is one-based, so "3/4" gives id_class 2 and id_class_max 4, and matches
            // features with id % 4 == 2. A string without '/' makes substring throw, and init
            // fails.
            id_class = Integer.parseInt(id_class_str.substring(0, delim_index)) - 1;
            id_class_max = Integer.parseInt(id_class_str.substring(delim_index + 1));
        }
        else {
            id_class_max = 0;
        }
        String pattern = props.getString("pattern", null);
        // An empty pattern string counts as no pattern, so every feature passes this condition.
        if (pattern != null && pattern.length() > 0) {
            feature_pattern = new FeatureWildcardPattern(pattern);
        }
        else {
            feature_pattern = null;
        }
    }

    public Interval getPPUInterval()
    {
        return ppu_interval;
    }

    /**
     * Checks whether the feature, drawn with the given transformation,
     * satisfies all conditions of this pattern.
     */
    public boolean match(Feature feature, DrawPointTransformation transform)
    {
        // The feature variation is reduced modulo the matcher's variation_maximum, so matcher must
        // already be set by putValue. For example, with a maximum of 3, variation 7 gives 1.
        if (theme_variation >= 0) {
            Integer fvar = (Integer) feature.properties.getProperty(VARIATION_PROPNAME);
            if (fvar == null || (fvar.intValue() % matcher.variation_maximum) != theme_variation) {
                return false;
            }
        }
        // In Java a negative id gives a negative remainder, which never equals a non-negative
        // id_class.
        if ((id_class_max > 0) && (feature.id % id_class_max) != id_class) {
            return false;
        }
        if (this.ppu_interval != null) {
            // Both bounds are inclusive.
            if (transform.readonly_ppu < ppu_interval.min || transform.readonly_ppu > ppu_interval.max) {
                return false;
            }
        }
        if (this.level_interval != null) {
            int level = feature.getLevel();
            if (level < level_interval.min) {
                return false;
            }
            else if (level > level_interval.max) {
                return false;
            }
        }
        // The bounding box is computed only when a size condition exists. Its largest extension is
        // in feature units, and the drawn size scales it by ppu: 0.5 at ppu 200 gives 100.
        if (bb_size_interval != null || draw_bb_size_interval != null) {
            feature.shape.getBoundingBox(feature_bb);
            double bb_size = feature_bb.getMaxExtension();
            if (bb_size_interval != null && !bb_size_interval.inside(bb_size)) {
                return false;
            }
            if (draw_bb_size_interval != null) {
                double ppu = transform.readonly_ppu;
                if (!draw_bb_size_interval.inside(bb_size * ppu)) {
                    return false;
                }
            }
        }
        // The wildcard pattern is tested only after every numeric condition has passed.
        return (feature_pattern == null || feature_pattern.matches(feature));
    }

    /**
     * Gets the property names used by the feature wildcard pattern.
     * If the pattern is not specified, the result is an empty Enumeration.
     * @see #match(Feature, DrawPointTransformation)
     * @return an Enumeration on property names (String).
     */
    public Enumeration getPropertyNames()
    {
        return (feature_pattern != null) ? feature_pattern.getPropertyNames()
                                         : EmptyEnumeration.INSTANCE;
    }

}
