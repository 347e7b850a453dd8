/*
 * Writes each long in compressed signed form to a DataBuffer and prints the buffer size. It then
 * rewinds to position 0, reads the same number of values back and prints them; the two printed
 * lines show whether the round trip holds, with no assertion.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressor;

import junit.framework.TestCase;

public class CaseNumberCompressor extends TestCase
{
  public void testNumberCompressorLong()
  {
    long[] numbers = 
    {
        1129477668,
    };

    DataBuffer buffer = new DataBuffer();
    
    int i;
    for(i=0; i<numbers.length; i++)
    {
      long value = numbers[i];
      
      System.out.print(value);
      System.out.print(" ");

      NumberCompressor.writeCompressedSLong(buffer, value);
    }
    System.out.println();
    System.out.println("wrote " + numbers.length + " longs, buffer size : " + buffer.getSize());

    // Rewinds so the reads consume the values from the first byte written.
    buffer.setPosition(0);
    
    for(i=0; i<numbers.length; i++)
    {
      long value = NumberCompressor.readCompressedSLong(buffer);
      
      System.out.print(value);
      System.out.print(" ");
    }
    System.out.println();
  }
}
