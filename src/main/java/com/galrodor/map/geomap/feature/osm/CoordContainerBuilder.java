package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.util.DataBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Builds a {@link CoordContainer}
 */
public class CoordContainerBuilder
{
    RandomAccessFile rafile = null;
    DataBuffer buffer = new DataBuffer();
    /**
     * With 24-byte records, a flush happens after 8334 records (200016 bytes > 200000).
     */
    int max_buffer_size = 200000;
    
    /**
     * Main constructor. IDs and coordinates are written to a temporary file 
     */
    public CoordContainerBuilder() throws IOException
    {
        File file = File.createTempFile("coords",null);
        file.deleteOnExit();
        
        setFile(file);
    }
    
    /**
     * Main constructor
     * @param file the target file
     */
    public CoordContainerBuilder(File file) throws IOException
    {
        setFile(file);
    }

    /**
     * Main constructor
     * @param filename the target file name
     */
    public CoordContainerBuilder(String filename) throws IOException
    {
        this(new File(filename));
    }

    /**
     * Set target file
     * @param file the target file
     */
    public void setFile(File file) throws IOException
    {
        rafile = new RandomAccessFile(file, "rw");
        // Existing file content is discarded.
        rafile.setLength(0);
    }

    
    /**
     * Add a coordinate and its ID
     * @param id the ID
     * @param x the coordinate longitude
     * @param y the coordinate latitude
     */
    public void addCoords(long id, double x, double y)
    {
        try
        {
            // Same 24-byte layout CoordContainer reads. IDs are not sorted here, so they must be
            // added in ascending order for its binary search.
            buffer.writeLong(id);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            
            int size = buffer.getSize();
            if (size>max_buffer_size)
            {
                rafile.write(buffer.getData(), 0, size);
                buffer.clear();
            }
        }
        catch(IOException e)
        {
            // Write errors are passed to the caller as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Bad name, but this needs to be called when all coordinates have been added to indicate that the container can be used
     */
    public void finish()
    {
        try
        {
            // Writes the remaining buffer and closes the file, so later flushes from addCoords
            // fail.
            try
            {
                rafile.write(buffer.getData(), 0, buffer.getSize());
            }
            finally
            {
                rafile.close();
            }
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
