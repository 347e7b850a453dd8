package com.galrodor.map.geomap.feature;

import java.util.Enumeration;

/**
 * Adapts a plain Enumeration. Null marks the end, so the wrapped enumeration must not contain null
 * elements.
 */
public class FeatureEnumerationEnum implements FeatureEnumeration {
    Enumeration enumeration = null;

    public FeatureEnumerationEnum(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

/**
* returns the next Feature in this enumeration
* @return next feature object in this enumeration or
*         null if there are no more features.
*/
    public Feature nextFeature() {
        if(enumeration.hasMoreElements())
            return((Feature)enumeration.nextElement());
        return(null);
    }
}
