/*
 * Opens an EBMD location as a BitReader. When the locator resolves the location to a file, it
 * reads straight from that file. Otherwise it loads the whole stream into an in-memory int buffer
 * and closes the stream before wrapping the buffer.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.io.FileBitReader;
import com.galrodor.map.geomap.util.io.IntBuffer;
import com.galrodor.map.geomap.util.io.IntBufferBitReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;

import java.io.File;
import java.io.InputStream;

public class EBMDBitReaderFactory
 {
  public static BitReader get(StreamLocator locator, String ebmd_location) throws Exception
   {
    BitReader reader_bits;
    // The locator must be a FileLocator; a null file sends the lookup to the stream path instead.
    File ebmd_file = ((FileLocator)locator).getFile(ebmd_location);
    if (ebmd_file != null)
      reader_bits = new FileBitReader(ebmd_file.getAbsolutePath(), 512);
     else
      {
       InputStream istream = locator.getStream(ebmd_location);
       if (istream == null)
          throw new Exception("ebmd file at location '"+ebmd_location+"' not found\nused locators:\n"+locator);

       IntBuffer buffer = new IntBuffer();
       try
        {
         buffer.fillFromStream(istream);
        }
       finally
        {
         istream.close();
        }
       reader_bits = new IntBufferBitReader(buffer);
      }

    return reader_bits;
   }
 }
