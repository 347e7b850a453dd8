/*
 * Holds a condition on a feature: an optional required type plus name=value pairs that must all
 * equal String properties of the feature. setPattern parses a text form into these fields, matches
 * tests a feature against them, and getIdString and toString write them back as text. The property
 * array can be longer than its used part, so every loop stops at property_patterns_size rather
 * than the array length.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.PropertyPattern;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Vector;

/**
 * Define a feature pattern object.
 *
 */

public class FeaturePattern {
    /**
     * Each of space, '=', comma, carriage return, tab and newline separates tokens when setPattern
     * reads a pattern.
     */
    private final static String SEPTOK_PATTERN = " =,\r\t\n";

    public PropertyPattern[]    property_patterns       = null; // property conditions (0 = no)
    public int                  property_patterns_size  = 0; // size of used part of property_patterns
    public String               type_pattern            = null; // feature type
    public int                  flag_pattern            = 0; // feature flags

/** default constructor for FeaturePattern - use setPattern(thePattern) to set a pattern */
    public FeaturePattern() {}

    public FeaturePattern(FeaturePattern copy_from) {
        copyFrom(copy_from);
    }

    public FeaturePattern(String pattern) {
        setPattern(pattern);
    }

    /**
     * Copies the type and the used property patterns entry by entry into this object's own
     * PropertyPattern instances, after sizing the array to match.
     */
    public void copyFrom(FeaturePattern copy_from) {
        type_pattern = copy_from.type_pattern;
        setPropertyPatternsSize(copy_from.property_patterns_size);
        for(int i=0; i<property_patterns_size; i++)
            property_patterns[i].copyFrom(copy_from.property_patterns[i]);
    }
    
    /**
     * Reallocates only when the array is absent or too short, keeping existing entries and filling
     * new slots with fresh objects; a smaller size just lowers the used count. Example: length 2
     * and new_size 3 copies two entries and creates one.
     */
    protected void setPropertyPatternsSize(int new_size) {
        if(property_patterns == null || new_size > property_patterns.length) {
            PropertyPattern[] new_property_patterns = new PropertyPattern[new_size];
            if(property_patterns != null) {
                System.arraycopy(property_patterns, 0, new_property_patterns, 0, property_patterns.length);
            }
            for(int i=(property_patterns == null) ? 0 : property_patterns.length;i<new_size;i++) {
                new_property_patterns[i] = new PropertyPattern();
            }
            property_patterns = new_property_patterns;
        }
        property_patterns_size = new_size;
    }

/**
* set the feature pattern.
* pattern is a list of <properyname> '=' <propertyvalue> comma separated.
* properyname 'type' is feature type
* example: name=SugarMill, city=Havannah, type=restaurant
*/
    public void setPattern(String pattern) {
        type_pattern = null;
        property_patterns = null;
        property_patterns_size = 0;

        SDFStringTokenizer st = SDFPool.borrowSDFStringTokenizer();
        st.reset(pattern, SEPTOK_PATTERN);

        Vector pattern_strings = new Vector();
        String key,value;
        // Tokens are read as key, value pairs, and pairs rounds down, so a trailing key without a
        // value is dropped. Example: "a=1, type=x, b" gives 5 tokens and 2 pairs, setting a=1 and
        // type x.
        int pairs = st.countTokens()/2;
        for(int i=0; i<pairs; i++) {
            key = st.nextToken();
            if(key.equals("type")) {
                type_pattern = st.nextToken();
                continue;
            }
            pattern_strings.addElement(key);
            pattern_strings.addElement(st.nextToken());
        }
        SDFPool.returnSDFStringTokenizer(st);
        // Without property pairs the array stays null with size 0; the loops in matches and
        // getIdString then do not run.
        if(pattern_strings.size()==0) {
            return;
        }
        setPropertyPatternsSize(pattern_strings.size()/2);
        for(int i=0; i<property_patterns_size; i++) {
            property_patterns[i] = new PropertyPattern();
            property_patterns[i].name  = (String)pattern_strings.elementAt(i*2);
            property_patterns[i].value = (String)pattern_strings.elementAt(i*2+1);
        }
    }

    public String getPropertyPatternValue(String pattern_name) {
        for(int i=0;i<property_patterns_size;i++) {
            if(property_patterns[i].name.equals(pattern_name))
                return(property_patterns[i].value);
        }
        return(null);
    }

/**
* check if feature matches this condition
* this method does only the fast checks, without checking the bounding box
*/
    public boolean matches(Feature feature) {
        int i;
        // compare type
        if(type_pattern != null) {
            // A null type_pattern accepts any type.
            if ( ! feature.type.equals(type_pattern)) {
                return(false);
            }
        }
        // ckeck property patterns if any
        Object value;
        // Every property pattern must hold: a missing or non-String value fails, and values must
        // be exactly equal Strings.
        for(i=0; i<property_patterns_size; i++) {
            value = feature.properties.getProperty(property_patterns[i].name);
            if (value == null) return false;
            if (!(value instanceof String)) return false;
            if (!property_patterns[i].value.equals((String)value)) return false;
        }
        return(true);
    }

/**
* get selector ID-String.
*/
    public String getIdString() {
        // Gives for example "restaurant;name=SugarMill;", or "null;" first when no type is set,
        // with pairs in stored order, so the same pairs in another order give a different string.
        StringBuffer result = new StringBuffer();
        if(type_pattern != null) {
            result.append(type_pattern);
            result.append(';');
        } else {
            result.append("null;");
        }
        for(int i=0;i<property_patterns_size;i++) {
            result.append(property_patterns[i].name);
            result.append('=');
            result.append(property_patterns[i].value);
            result.append(';');
        }
        return(result.toString());
    }

/**
* String of Pattern, used for debugging
*/
    public String toString() {
        String result = "";
        result += "type = "+type_pattern+"\n";
        for(int i=0;i<property_patterns_size;i++) {
            result += property_patterns[i].name+" = "+property_patterns[i].value+"\n";
        }
        return(result);
    }    
}
