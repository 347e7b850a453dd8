/*
 * Reads every row of a content-provider query into the feature collection inherited from
 * FeatureLoader. The type and geometry columns become each feature's type and shape, and all other
 * columns are kept as name/value properties. The URI comes from the contentURI key passed to init,
 * and init runs the load once right away. The request, abort and clearing methods are empty, so
 * all data arrives in that single eager load, and getBoundingBox reports the extent gathered then.
 */
package com.galrodor.android.geomap.feature;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class ContentFeatureLoader extends FeatureLoader {
    private static final String LOGTAG = ContentFeatureLoader.class.getSimpleName();
    
    Context context = null;
    String contentURI = null;
    /**
     * Grows as each loaded shape is added to it and is not reset by load, so a second call to load
     * would widen it rather than replace it.
     */
    BoundingBox bb = new BoundingBox();
    
    public ContentFeatureLoader(Context context) {
        this.context = context;        
    }
    
    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);
        contentURI = props.getString("contentURI");
        // A failed load is printed and swallowed, so init still returns normally and the loader
        // keeps whatever features were added before the failure.
        try {
            load();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void load() throws Exception {
        ContentResolver contentResolver = context.getContentResolver();
        Log.i(LOGTAG, "load features from content uri "+contentURI);
        
        Uri uri = Uri.parse(contentURI);
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if(cursor == null) throw new Exception("cound not resolve content for uri "+contentURI);
        try {
        FeatureCollection fc = getFeatureCollection();
        
        int cursor_type_index = cursor.getColumnIndex("type");
        // Both required columns are checked before any row is read; a missing one aborts the load
        // with no features added, and the finally block still closes the cursor.
        if(cursor_type_index < 0) throw new Exception("missing type collumn");
        int cursor_geometry_index = cursor.getColumnIndex("geometry");
        if(cursor_geometry_index < 0) throw new Exception("missing geometry collumn");
        
        int count = cursor.getColumnCount();
        String column_names[] = new String[count];
        for(int i=0; i<count; i++)  column_names[i]= cursor.getColumnName(i); 
                
        // Ids follow cursor order starting at 1, because the counter is incremented before it is
        // assigned.
        int fid = 0;
        while(cursor.moveToNext()) {
            Feature feature = new Feature();
            feature.type = cursor.getString(cursor_type_index);
            feature.id = ++fid;
            
            DoubleGeometryShape shape = new DoubleGeometryShape();
            shape.fromString(cursor.getString(cursor_geometry_index));
            
            feature.shape = shape;
            shape.addToBoundingBox(bb);
            
            // name/value pairs of all columns except type and geometry
            String[] props = new String[(count - 2)*2];
            // With five columns id, type, name, geometry, speed, the array has (5 - 2) * 2 = 6
            // slots, filled as id, its value, name, its value, speed, its value; i2 advances by
            // two for each kept column.
            int i2 = 0;
            for(int i=0; i< count; i++) {
                if(i == cursor_type_index || i == cursor_geometry_index ) continue;
                props[i2++] = column_names[i];
                props[i2++] = cursor.getString(i);
            }
            
            feature.properties= new ArrayPropertySet(props);
            fc.addFeature(feature);
        }
        
        Log.i(LOGTAG, "loaded "+fc.getSize()+" features");
        // The cursor is closed once reading ends, whether or not it succeeded.
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Copies the accumulated extent into the caller's box field by field and always reports
     * success, even when nothing was loaded and the box is still in its initial state.
     */
    public boolean getBoundingBox(BoundingBox bb) {
        bb.x = this.bb.x;
        bb.y = this.bb.y;
        bb.dx = this.bb.dx;
        bb.dy = this.bb.dy;
        return true;
    }
    
    public void clear() {}    
    public void clearUpTo(FeatureSelector[] argSelectors) {}
    
    public void abortRequests(FeatureLoadBlock block) {}
    
    public void getLoadStatus(LoadStatus status) {};
    public void load(FeatureLoadBlock block) throws Exception {}
    
    public void requestLoading(FeatureLoadBlock request_block, RequestListener listener) {}
	public void abortAllRequests() {}
}
