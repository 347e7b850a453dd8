/*
 * Read-only map from long IDs to (x, y) doubles, kept in a file of fixed 24-byte records and
 * searched by bisection, so the records must be sorted by ascending ID. setFile opens the file,
 * caches the first and last IDs, and preloads the IDs at the upper bisection midpoints so the top
 * levels of a search skip disk reads. Single lookups check the two end records directly and bisect
 * the rest. Batch lookups sort the IDs, then recurse by splitting both the ID range and the record
 * range at each record midpoint. All reads share one file position, one DataBuffer and one scratch
 * point.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Binary file based ID -> coordinate map
 */
public class CoordContainer
{
    /**
     * Record layout is an 8-byte ID and then two 8-byte doubles, so record i starts at byte 24*i.
     */
    static final int ENTRY_SIZE = 8 + 2*8;
    
    /**
     * Record index (Long) to ID (Long); filled by preload and read first by readId.
     */
    Hashtable preloaded = new Hashtable();
    RandomAccessFile rafile = null;
    DataBuffer buffer = new DataBuffer();
    int size = 0;
    long first_id = -1;
    long last_id = -1;
    /**
     * Scratch point reused by the batch lookups, so its contents are overwritten on each record
     * read.
     */
    DoublePoint point = new DoublePoint();
    
    /**
     * Main Constructor
     * @param file
     */
    public CoordContainer(File file) throws IOException
    {
        setFile(file);
    }

    /**
     * Main Constructor
     * @param filename
     */
    public CoordContainer(String filename) throws IOException
    {
        this(new File(filename));
    }

    /**
     * Set file
     * @param file
     */
    public void setFile(File file) throws IOException
    {
        rafile = new RandomAccessFile(file, "r");
        // Integer division drops trailing bytes: a 100-byte file gives 4 records (96 bytes), and
        // the last 4 bytes are never read.
        size = (int)(rafile.length()/ENTRY_SIZE);
        
        // The recursive searches only visit indices strictly between their bounds, so the two end
        // records are cached here and checked separately.
        first_id = readId(0);
        last_id = readId(size-1);
        
        preload();
    }
    
    /**
     * Get coordinates for an ID
     * @param id
     * @param coords
     * @return
     */
    public boolean getCoords(long id, DoublePoint coords)
    {
        boolean found;
        try
        {
            // A read failure prints the stack trace and returns false, so to the caller it looks
            // the same as an ID that is not present.
            if (id!=first_id)
            {
                if (id==last_id)
                {
                    readCoords(size-1, coords);
                    found = true;
                }
                else
                    found = getCoords(id, 0, size-1, coords);
            }
            else
            {
                readCoords(0, coords);
                found = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            found = false;
        }
        return found;
    }

    /**
     * Get coordinates for IDs
     * @param ids
     * @throws IOException
     */
    public void getCoords(Hashtable ids) throws IOException
    {
        // Keys are copied out first because the map is changed afterwards; every key must be a
        // Long or the cast fails.
        long[] id_array = new long[ids.size()];
        Enumeration ids_enum = ids.keys();
        int i = 0;
        while (ids_enum.hasMoreElements())
            id_array[i++] = (Long)ids_enum.nextElement();
        
        DoublePointBuffer points = new DoublePointBuffer(id_array.length);
        getCoords(id_array, points);
        
        for (i=0; i<id_array.length; i++)
        {
            // NaN in x marks an ID that was not found; such IDs are removed, so on return the map
            // holds only found IDs, each mapped to a new DoublePoint.
            if (Double.isNaN(points.x[i]))
                ids.remove(new Long(id_array[i]));
            else
                ids.put(new Long(id_array[i]), new DoublePoint(points.x[i], points.y[i]));
        }
    }
    
    /**
     * Get coordinates for IDs
     * @param ids
     * @param points
     * @throws IOException
     */
    public void getCoords(long[] ids, DoublePointBuffer points) throws IOException
    {
        // Sorts the caller's array in place, so points[i] matches the sorted ids[i], not the order
        // the caller passed in.
        Arrays.sort(ids);

        // Only x is reset; y stays unchanged for IDs that are not found.
        for (int i=0; i<ids.length; i++)
            points.x[i] = Double.NaN;
        
        int left = 0;
        // Skips IDs below the first record, e.g. ids {3,5,9} with first_id 5 gives left=1.
        for ( ; left<ids.length && ids[left]<first_id; left++) { }
        if (left<ids.length)
        {
            readCoords(0, point);
            if (ids[left]==first_id)
            {
                points.x[left] = point.x;
                points.y[left] = point.y;
            }
        }
        
        int right = ids.length-1;
        for ( ; right>=0 && ids[right]>last_id; right--) { }
        if (right>=0)
        {
            readCoords(size-1, point);
            if (ids[right] == last_id)
            {
                points.x[right] = point.x;
                points.y[right] = point.y;
            }
        }

        // Only ids[left..right] can lie in the file's ID range; the recursion covers the records
        // between the two ends.
        getCoords(ids, left, right, 0, size-1, points);
    }
    
    
    //
    // Implementation
    //
    
    protected void preload() throws IOException
    {
        preloaded.clear();
        // Depth 10 caches at most 1023 midpoint IDs.
        preload(10, 0, size-1);
    }
    
    protected void preload(int depth, long start_index, long end_index) throws IOException
    {
        if (depth!=0 &&  end_index-start_index>1)
        {
            // Uses the same (start+end)/2 split, starting from 0 and size-1, as the searches, so
            // the cached indices are the ones they visit first: e.g. 0 and 10 caches 5, then
            // recurses into 5..10 and 0..5.
            long cur_index = (start_index+end_index)/2;
            long cur_id = readId(cur_index);
            preloaded.put(new Long(cur_index), new Long(cur_id));
            
            preload(depth-1, cur_index, end_index);
            preload(depth-1, start_index, cur_index);
        }            
    }
    
    protected long readId(long index) throws IOException
    {
        long l;
        Long id = (Long)preloaded.get(new Long(index));
        
        if (id!=null)
            l = id.longValue();
        else
        {
            // Cache miss: read the 8-byte ID at the start of the record.
            rafile.seek(ENTRY_SIZE*index);
            FileTools.readFromFile(buffer, rafile, 8);
            l = buffer.readLong();
        }
        return l;
    }
    
    protected void readCoords(long index, DoublePoint coords) throws IOException
    {
        // Skip the 8-byte ID and read the two doubles that follow it.
        rafile.seek(ENTRY_SIZE*index+8);
        FileTools.readFromFile(buffer, rafile, 2*8);
        coords.x = buffer.readDouble();
        coords.y = buffer.readDouble();
    }

    protected boolean getCoords(long id, long start_index, long end_index, DoublePoint coords) throws IOException
    {
        boolean found;

        // No index lies strictly between the bounds; the bound records themselves are checked by
        // the caller.
        if (end_index-start_index<=1)
            found = false;
        else
        {
            // Trace with 7 records: 0..6 checks 3, then if the ID is larger 3..6 checks 4, 4..6
            // checks 5, and 5..6 stops.
            long cur_index = (start_index+end_index)/2;
            long cur_id = readId(cur_index);
            if (id==cur_id)
            {
                readCoords(cur_index, coords);
                found = true;
            }
            else if (cur_id<id)
                found = getCoords(id, cur_index, end_index, coords);
            else
                found = getCoords(id, start_index, cur_index, coords);
        }
        return found;
    }

    /**
     * ids[left..right] is sorted and is matched only against records strictly between start_index
     * and end_index.
     */
    protected void getCoords(long[] ids, int left, int right, long start_index, long end_index, DoublePointBuffer points) throws IOException
    {
        if (left>right || end_index-start_index<=1)
            return;
        
        long cur_index = (start_index+end_index)/2;
        long cur_id = readId(cur_index);
        
        int pivot;
        // Linear scan to the first ID not below cur_id.
        for ( pivot=left; pivot<=right && ids[pivot]<cur_id; pivot++) { }
        // On a match, smaller IDs go to the lower half and larger ones to the upper half. A
        // repeated ID goes to the upper half, which excludes cur_index, so only its first copy
        // gets coordinates. Without a match, ids[pivot..right] are all above cur_id.
        if (pivot<=right && ids[pivot]==cur_id)
        {
            readCoords(cur_index, point);      
            points.x[pivot] = point.x;
            points.y[pivot] = point.y;
            getCoords(ids, left, pivot-1, start_index, cur_index, points);
            getCoords(ids, pivot+1, right, cur_index, end_index, points);
        }
        else    
        {
            getCoords(ids, left, pivot-1, start_index, cur_index, points);
            getCoords(ids, pivot, right, cur_index, end_index, points);
        }
    }
     
    public void close() throws IOException
    {
        rafile.close();
    }
    
}
