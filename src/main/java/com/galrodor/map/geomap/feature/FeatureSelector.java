package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

/**
 * A feature selector is a condition for a feature.
 */

public class FeatureSelector extends FeaturePattern {
    /**
     * This keeps the last region object after the region is cleared, so a later setBoundingBoxes
     * can reuse it instead of allocating.
     */
    protected BoundingRegion bounding_boxes_holder      = null; // used as holder object for empty bounding_boxes pointer
    public BoundingRegion    bounding_boxes             = null; // bounding box regions to check (0 = no)
    public double            min_bb_width               = 0.0;  // min bounding box width
    public double            min_bb_height              = 0.0;  // min bounding box height
    /**
     * Compared by FeatureCollection against its visible interval. The default passes a
     * collection's default interval.
     */
    public double            pixel_per_unit             = Double.MAX_VALUE; // pixel per unit for precision reduction
    public double            precision                  = Double.MAX_VALUE; 

    // internal use only
    protected BoundingBox    feature_bb                  = new BoundingBox();

    /** default constructor for FeatureSelector */
    public FeatureSelector() {}

    /** copy constructor for FeatureSelector */
    public FeatureSelector(FeatureSelector copy_from) {
        copyFrom(copy_from);
    }

    /** copy one FeatureSelector to the current object */
    public void copyFrom(FeatureSelector copy_from) {
        super.copyFrom(copy_from);
        setBoundingBoxes(copy_from.bounding_boxes);
        min_bb_width     = copy_from.min_bb_width;
        min_bb_height    = copy_from.min_bb_height;
        pixel_per_unit   = copy_from.pixel_per_unit;
        precision        = copy_from.precision;
    }

    /**
    * set the bounding region for this selector.
    * features will be returned that are crossed by the bounding region.
    * if region is null than no bounding selection has been done
    */
    public void setBoundingBoxes(BoundingRegion bb) {
        if(bb == null) {
            // Clearing parks the current object instead of discarding it.
            bounding_boxes_holder = bounding_boxes;
            bounding_boxes        = null;
            return;
        }
        if(bounding_boxes == null) {
            if(bounding_boxes_holder != null) {
                bounding_boxes = bounding_boxes_holder;
            }
            else {
                bounding_boxes = new BoundingRegion();
            }
        }
        // The caller's region is passed to setTo rather than being stored, so this selector never
        // holds bb itself.
        bounding_boxes.setTo(bb);
    }

/**
* Check if feature matches this condition
*/
    public boolean matches(Feature feature) {
        if ( ! super.matches(feature)) return(false);
        // check feature bounding box
        feature.shape.getBoundingBox(feature_bb);
        // Here a feature is rejected if either its width or its height is too small.
        if(min_bb_width > feature_bb.dx || min_bb_height > feature_bb.dy) {
            // too small => skip feature
            return(false);
        }
        if (bounding_boxes != null && !(bounding_boxes.intersects(feature_bb))) return false;
        return(true);
    }

/**
* String of Selector, used for debugging
*/
    public String toString() {
        String result = super.toString();
        if(bounding_boxes == null) {
            result += "boundingbox = null\n";
        }
        else {
            result += "boundingbox = "+bounding_boxes+"\n";
        }
        result += "ppu = "+pixel_per_unit+"\n";
        result += "precision = "+precision+"\n";
        result += "min_bb_width = "+min_bb_width+"\n";
        result += "min_bb_height = "+min_bb_height+"\n";
        return(result);
    }    
}
