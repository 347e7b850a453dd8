package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertyPattern;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.CompressedShape;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointBufferShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.table.LOHashtable;
import com.galrodor.map.geomap.util.table.OOHashtable;

import java.util.Enumeration;

/**
 * A collection of features with similar purpose.
 * A feature collection may be associated to a loader.
 *
 */

public class FeatureCollection {
    /**
     * The INDEX_* settings are package-visible statics, so a change applies to every collection in
     * the process.
     */
    static int INDEX_INIT_CAPACITY = 2;
    static float INDEX_LOAD_FACTOR = 2.0f;
    static float INDEX_INCREASE_FACTOR = 1.5f;
    
    /** the optional feature database containing the feature collection */
    protected FeatureDatabase database = null;

    protected FeatureLoader loader = null;
    protected FeatureTypeModel type_model = null;
    protected String name = null;
    protected LOHashtable features = new LOHashtable();
    protected OOHashtable typecode_indices = new OOHashtable();
    protected BoundingBox feature_bb = new BoundingBox();
    protected boolean clear_enabled = true;
    protected Integer theme_variation = null;
    protected boolean skip_added_features = false;
    
    protected EditGrantVector edit_grants = null;
    protected int new_feature_counter = -1;
    protected LOHashtable added_features = null;
    protected LOHashtable updated_features = null;
    protected LOHashtable removed_features = null;

    
    /**
    * Constructor for feature collection
    */
    public FeatureCollection(String name) {
        this.name = name;
    }

    /**
    * Constructor for feature collection
    */
    public FeatureCollection(String name, FeatureLoader loader) {
        this.name = name;
        this.loader = loader;
    }

    /**
    * get feature loader
    */
    public FeatureLoader getFeatureLoader() {
        return(loader);
    }

    /**
    * set feature database
    */
    public void setFeatureDatabase(FeatureDatabase database) {
        this.database = database;
    }

    /**
    * dispose feature collection - prepare for GC
    */
    public void dispose() {
        database    = null;
        loader      = null;
        type_model  = null;
    }

    /**
    * lock to be used during all read and write.
    */
    public Object getLock() {
        // All collections of one database share the database as their monitor, so their reads and
        // writes are serialized together. Without a database, the collection locks on itself.
        return((database != null) ? database : this);
    }

    /**
    * set feature type model
    */
    public void setFeatureTypeModel(FeatureTypeModel type_model) {
        this.type_model = type_model;
    }

    /**
    * get feature type model
    */
    public FeatureTypeModel getFeatureTypeModel() {
        return(type_model);
    }

    /**
    * get the feature collection name
    */
    public String getName() {
        return(name);
    }

    /**
    * clear of contained features enabled or not
    */
    public void enableClear(boolean value) {
        clear_enabled = value;
    }
    
    /**
    * skip features adding to collection
    */
    public void enableSkipAddedFeatures(boolean value) {
        skip_added_features = value;
    }
    
    /**
    * Set the theme variation for all features in this collecton. The
    * features added get a property named ".variation" set.
    * Use variation<0 to disable variation setting for this collection.
    */
    public void setThemeVariation(int variation) {
        if (variation>=0) {
            // Stored boxed because addFeature sets it directly as the ".variation" property value.
            // Null means no property is set.
            theme_variation = new Integer(variation);
        } else {
            theme_variation = null;
        }
    }

/** The lowest pixel per unit value for which selectors are accepted */
    protected double min_ppu = 0.0;
    
/** The highest pixel per unit value for which selectors are accepted */
    protected double max_ppu = Double.MAX_VALUE;
    
/**
* set the interval of pixel per unit where features are not skipped.
* @param min_ppu - the minimum permitted pixel per unit
* @param max_ppu - the maximum permitted pixel per unit
*/
    public void setVisibleInterval(double min_ppu, double max_ppu) {
        this.min_ppu = min_ppu;
        this.max_ppu = max_ppu;
    }

    /**
    * get statistics info for this FeatureCollection
    * NOTE: does only consider: DoubleGeometryShape, DoublePointBufferShape, CompressedShape and DoublePointShape
    * @return a string containing statistics info
    */
    public String getStatistics() {
        Enumeration feature_enum = features.elements();
        int count = 0;
        int unknown_count = 0;
        int geometry_memory = 0;
        while(feature_enum.hasMoreElements()) {
            Feature feature = (Feature)feature_enum.nextElement();
            if(feature.shape instanceof DoubleGeometryShape) {
                DoubleGeometryShape shape = (DoubleGeometryShape)feature.shape;
                // two double arrays and one byte array
                geometry_memory += (shape.x.length+shape.y.length+4)*8+4*8+shape.types.length;
            }
            else if(feature.shape instanceof DoublePointBufferShape) {
                DoublePointBufferShape shape = (DoublePointBufferShape)feature.shape;
                // two double arrays
                geometry_memory += (shape.x.length+shape.y.length)*8+4*8;
            }
            else if(feature.shape instanceof CompressedShape) {
                CompressedShape shape = (CompressedShape)feature.shape;
                // data buffer size
                geometry_memory += shape.getSize()+8;
            }
            else if(feature.shape instanceof DoublePointShape) {
                // two double values
                geometry_memory += 16;
            }
            else {
                ++unknown_count;
            }
            ++count;
        }
        String result = Integer.toString(count)+" features";
        if(unknown_count>0)
            result += " ("+unknown_count+" of onknown type)";
        result += ", > "+geometry_memory+" bytes";
        return(result);
    }

    /**
    * add a feature to the internal indices
    * this can be used to add new features into the FeatureCollection instance or to rebuild the
    * internal indices. There may not be two features with the same feature id added to a feature collection
    */
    public void addFeature(Feature feature) {
        // This check runs outside the lock. While skipping is enabled, features are silently
        // dropped, including those passed in by updateFeature and the edit methods.
        if (skip_added_features) return;
        synchronized(getLock()) {
            // Edit flags are stamped on every feature added while edit grants are set, not only on
            // features added through editAddFeature.
            if (edit_grants != null) edit_grants.setFeatureFlags(feature);
            if (theme_variation != null)
                feature.properties.setProperty(".variation",theme_variation);
            feature.source = name;
            // A feature with an id already present replaces the old entry in features. Its old
            // type table is not cleaned here, so re-adding under a new type must go through
            // updateFeature.
            features.put(feature.id, feature);
            LOHashtable table;
            // This compares by reference. An equal type string held in a different instance misses
            // the cache and falls back to the hash lookup, which gives the same table.
            if (feature.type==last_type) {
            // same as last_table, just to prevent hashing ..
                table = last_table;
            } else {
                table = (LOHashtable)typecode_indices.get(feature.type);
                if (table == null) {
                    table = new LOHashtable();
                    typecode_indices.put(feature.type, table);
                }
                last_type = feature.type;
                last_table = table;
            }
            table.put(feature.id, feature);
        }        
    }
    
    String last_type = null;
    LOHashtable last_table = null;

    /**
    * update existing feature in the feature collection's internal feature indices
    * the features to be updated there may already be added to the feature collection
    */
    public void updateFeature(Feature feature) {
        synchronized(getLock()) {
            // The id is removed from every type table because the feature's previous type may
            // differ from its current one.
            Enumeration indices = typecode_indices.elements();
            while(indices.hasMoreElements()) {
                LOHashtable table = (LOHashtable)indices.nextElement();
                table.remove(feature.id);
            }
            addFeature(feature);
        }        
    }
    
    /**
    * remove a feature from the feature collection
    */
    public void removeFeature(Feature feature) {
        removeFeature(feature.id);
    }
    
    /**
    * get the number of elements in the index
    */
    public synchronized int getSize() {
        int size = 0;
        Enumeration tables = typecode_indices.elements();
        while(tables.hasMoreElements()) {
            LOHashtable table = (LOHashtable)tables.nextElement();
            size += table.size();
        }
        return(size);
    }

    /**
    * get bounding box of all features in this collection
    */
    public synchronized void getBoundingBox(BoundingBox bb) {
        bb.clear();
        BoundingBox tmp_bb = new BoundingBox();
        Feature feature;
        FeatureEnumeration feature_enum = getFeatures();
        while ((feature = feature_enum.nextFeature()) != null) {
            // Every feature must have a non-null shape. An empty collection leaves bb cleared.
            feature.shape.getBoundingBox(tmp_bb);
            bb.addBoundingBox(tmp_bb);
        }
    }

    /**
    * get the feature with the given id
    * @param feature_id the id of the feature to look for
    * @return the feature object with the given id or null if no such feature was found
    */
    public Feature getFeature(long feature_id) {
        synchronized(getLock()) {
            return((Feature)features.get(feature_id));
        }
    }

    /**
    * removes the feature with the given id
    */
    public void removeFeature(long feature_id) {
        synchronized(getLock()) {
            // The feature's type is not looked up, so every type table is searched. An id that is
            // not present is a no-op.
            Enumeration tables = typecode_indices.elements();
            features.remove(feature_id);
            while(tables.hasMoreElements()) {
                LOHashtable table = (LOHashtable)tables.nextElement();
                table.remove(feature_id);
            }
        }
    }
    
    /**
    * Clears feature collection, if clearing is enabled.
    */
    public void clear() {
        if(clear_enabled) {
            synchronized(getLock()) {
                features.clear();
                typecode_indices.clear();
                // This resets the type cache so last_table cannot point to a table that has been
                // dropped from the map.
                last_type = null;
            }
        }
    }

    /**
    * Clears all features except the ones selected by the given selector.
    */
    public void clearUpTo(FeatureSelector selector) {
        if(clear_enabled) {
            FeatureSelector[] selectors = { selector };
            clearUpTo(selectors);
        }
    }

    /**
    * Clears all features except the ones selected by any of the given selectors.
    */
    public void clearUpTo(FeatureSelector[] selectors) {
        if(clear_enabled) {
            synchronized(getLock()) {
                ObjectBuffer feature_vec = new ObjectBuffer();
                // Survivors are collected before anything is cleared, and then re-added below,
                // which rebuilds both indices.
                addFeaturesToBuffer(selectors, feature_vec);

                // Tables are emptied in place rather than the map being cleared, so last_table
                // still refers to a table held in typecode_indices.
                Enumeration tables = typecode_indices.elements();
                while(tables.hasMoreElements()) {
                    LOHashtable table = (LOHashtable)tables.nextElement();
                    table.clear();
                }
                features.clear();
                for(int i=0;i<feature_vec.size; i++)
                    addFeature((Feature)feature_vec.obj[i]);
            }
        }
    }
    
    /**
    * Create an enumeration that returns all contained features.
    */
    public FeatureEnumeration getFeatures() {
        return(new AllFeatureEnumeration(this));
    }
    
    /**
    * create an enumerator for features matching the given selector
    */
    public FeatureEnumeration getFeatures(FeatureSelector selector) {
        FeatureSelector[] selectors = { selector };
        return(getFeatures(selectors));
    }
    
/**
* select all selectors with valid limit values and return a filtered array
*/
    protected FeatureSelector[] filterSelectors(FeatureSelector[] selectors) {
        FeatureSelector[] filtered_selectors = new FeatureSelector[selectors.length];
        int valid_num = 0;
        for (int i=0; i<selectors.length; i++) {
            filtered_selectors[i]=filterSelector(selectors[i]);
            if (filtered_selectors[i]!=null) valid_num++;
        }
        // The array is only compacted when some selector falls outside [min_ppu, max_ppu].
        // Example: with 3 selectors and the middle one out of range, the result is the first and
        // third in their original order. If none are valid, the result is an empty array.
        if (valid_num!=filtered_selectors.length) {
            FeatureSelector[] new_selectors = new FeatureSelector[valid_num];
            int c = 0;
            for(int i=0;i<selectors.length;i++) {
                if (filtered_selectors[i] != null) {
                    new_selectors[c] = filtered_selectors[i];
                    c++;
                }
            }
            return(new_selectors);
        } else {
            return(filtered_selectors);
        }
    }
    
    protected FeatureSelector filterSelector(FeatureSelector selector) {
        // Both bounds are inclusive. With the defaults, a selector's default pixel_per_unit of
        // Double.MAX_VALUE passes.
        return((selector.pixel_per_unit >= min_ppu && selector.pixel_per_unit <= max_ppu) ? selector : null);
    }
    
    /**
    * create an enumerator for features matching any of the given selectors
    */
    public FeatureEnumeration getFeatures(FeatureSelector[] selectors) {
        selectors = filterSelectors(selectors);
        return(new SelectFeatureEnumeration(this, selectors));
    }
    
    /**
    * get all features matching the given selector and store them in the given ObjectBuffer
    */
    public void getFeatures(FeatureSelector selector, ObjectBuffer buffer) {
        buffer.clear();
        addFeaturesToBuffer(selector, buffer);
    }
    
    /**
    * get all features matching the given selectors and store them in the given ObjectBuffer
    */
    public void getFeatures(FeatureSelector[] selectors, ObjectBuffer buffer) {
        buffer.clear();
        addFeaturesToBuffer(selectors, buffer);
    }
    
    /**
    * This is a convinience method to add features to an ObjectBuffer, if you don't wish to clear the buffer.
    */
    public void addFeaturesToBuffer(FeatureSelector[] selectors, ObjectBuffer buffer) {
        for(int i=0;i<selectors.length;i++) {
            FeatureSelector selector = filterSelector(selectors[i]);
            if(selector != null) {
                addFeaturesToBuffer(selectors[i], buffer);
            }
        }
    }
    
    /**
    * This is a convinience method to add features to an ObjectBuffer, if you don't wish to clear the buffer.
    */
    public void addFeaturesToBuffer(FeatureSelector selector, ObjectBuffer buffer) {
        // optimization - if only type selector pattern is set, use only related features
        // skip all other features
        LOHashtable index_table;
        // With a type pattern, only that type's table is scanned. An unknown type yields nothing,
        // and the buffer is left unchanged.
        if(selector.type_pattern == null) {
            index_table = features;
        }
        else { 
            index_table = (LOHashtable)typecode_indices.get(selector.type_pattern);
        }
        if(index_table == null) {
            // no features of collections type
            return;
        }
        Enumeration features = index_table.elements();
        BoundingRegion clip_bb = selector.bounding_boxes;
        Feature feature;
        while ((feature = (Feature)features.nextElement()) != null) {
            // Every bit set in flag_pattern must be set on the feature. A pattern of 0 accepts all
            // features.
            if ( ! ((feature.flags&selector.flag_pattern)==selector.flag_pattern))
                continue;
            // check feature bounding box
            feature.shape.getBoundingBox(feature_bb);
            // A feature is dropped for size only when both its width and height are below the
            // minimum. A null clip region accepts every position.
            if((feature_bb.dx < selector.min_bb_width && feature_bb.dy < selector.min_bb_height) || (clip_bb != null && !clip_bb.intersects(feature_bb))) {
                // too small or outside => skip feature
                continue;
            }
            
            if(selector.property_patterns_size > 0) {
                // check property patterns if any
                int i;
                PropertyPattern pattern;
                for(i=0;i<selector.property_patterns_size;i++) {
                    pattern = selector.property_patterns[i];
                    Object value = feature.properties.getProperty(pattern.name);
                    // Only String property values can match. A missing value or a value of another
                    // type rejects the feature.
                    if(value == null || !(value instanceof String)
                       || !pattern.value.equals(value)) {
                        break;
                    }
                }
                // If the loop ended early, some pattern failed.
                if(i < selector.property_patterns_size) {
                    continue;
                }
            }
            buffer.addObject(feature);
        }
    }


    //--------------------- editing -----------------------
    
    protected void checkEditable() throws Exception {
        if (!isEditable()) throw new Exception ("feature collection '"+getName()+"' is not editable");
    }
    
    public void setEditGrants(EditGrantVector grants) {
        edit_grants = grants;
        // Setting grants starts a fresh edit session with empty change tables. Passing null
        // discards any pending changes and makes the collection read-only.
        if (grants != null) {
            added_features = new LOHashtable();
            updated_features = new LOHashtable();
            removed_features = new LOHashtable();
        } else {
            added_features = null;
            updated_features = null;
            removed_features = null;
        }
    }
    
    public EditGrantVector getEditGrants() { return edit_grants; }
    public boolean isEditable() { return(edit_grants != null); }
    
    public boolean isAdded(long id) { return ( (added_features == null) ? false : (added_features.get(id) != null) ); }
    public boolean isUpdated(long id) { return( (updated_features == null) ? false : (updated_features.get(id) != null) ); }
    public boolean isRemoved(long id) { return( (removed_features == null) ? false : (removed_features.get(id) != null) ); }

    /**
     * This may only be called while grants are set. Otherwise added_features is null.
     */
    public FeatureEnumeration getAddedFeatures() {
        return(new EnumFeatureEnumeration(added_features.elements()));
    }
    
    public FeatureEnumeration getUpdatedFeatures() {
        return(new EnumFeatureEnumeration(updated_features.elements()));
    }
    
    public FeatureEnumeration getRemovedFeatures() {
        return(new EnumFeatureEnumeration(removed_features.elements()));
    }

    public void editAddFeature(Feature feature) throws Exception {
        checkEditable();
        edit_grants.setFeatureFlags(feature);
        long id = feature.id;
        // The id must be unused in the live features and in the pending updated and removed sets,
        // so a removed id cannot be reused before commit.
        if ((features.get(id) != null) || (updated_features.get(id) != null) || (removed_features.get(id) != null))
            throw new Exception ("feature '"+feature.id+"' already exists");
        // The feature is indexed before it is marked as added, and the loader is told last.
        addFeature(feature);
        added_features.put(id,feature);
        if (loader != null) loader.editAddFeature(feature);
    }
    
    public void editUpdateFeature(Feature feature) throws Exception {
        checkEditable();
        updateFeature(feature);
        long id = feature.id;
        if (features.get(id) == null)
            throw new Exception ("feature '"+id+"' does not exist");
        // A feature added and then updated in the same session stays recorded only as added.
        if (added_features.get(id) == null) // don't overwrite 'added' marker
            updated_features.put(id,feature);
        if (loader != null) loader.editUpdateFeature(feature);
    }
    
    public void editRemoveFeature(Feature feature) throws Exception {
        checkEditable();
        removeFeature(feature);
        long id = feature.id;
        // Adding and then removing a feature within one session cancels out, so neither marker
        // remains.
        if (added_features.get(id) != null) // if added before then just remove from added
            added_features.remove(id);
        else
            removed_features.put(id,feature);
        // A removed feature no longer counts as updated.
        updated_features.remove(id);
        if (loader != null) loader.editRemoveFeature(feature);
    }
    
    public void editCommitDone() throws Exception {
        checkEditable();
        // After commit, the current contents become the new baseline.
        added_features.clear();
        removed_features.clear();
        updated_features.clear();
    }

    // features created here without a loader get negative ids
    public Feature editNewFeature(FeatureDescription fd) throws Exception {
        checkEditable();
        Feature feature = null;
        // The loader may return null, in which case a local feature is built instead.
        if (loader != null) feature = loader.editNewFeature(fd);
        if (feature == null) {
            feature = new Feature();
            feature.shape = new DoubleRefGeometryShape();
            feature.type = fd.getType();
            feature.properties = new ArrayPropertySet();
            // Local ids count down as -1, -2, -3, and so on. The counter is never reset, so ids
            // stay unique for the life of the collection.
            feature.id = new_feature_counter--;
        }
        feature.source = name;
        return(feature);
    }
}
