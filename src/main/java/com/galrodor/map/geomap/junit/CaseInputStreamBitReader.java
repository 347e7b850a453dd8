/*
 * Counts how many 11-bit values can be read from a fixed file, reading until readIntBits throws
 * and then printing the count; the stream is closed in the finally block.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.io.InputStreamBitReader;

import java.io.FileInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class CaseInputStreamBitReader extends TestCase
{
  public void testShadow() throws Exception
  {
    InputStream in = new FileInputStream("/usr/home/tester/svn/remote/project/Libs/build/x86/bin/test.gpc");
    InputStreamBitReader bit_in = new InputStreamBitReader(in);
    
    int bits_read = 0;
    try
    {
      // read until the reader fails at the end of the stream
      for(;;bits_read += 11)
      {
        bit_in.readIntBits(11);
      }
    }
    catch(Exception e)
    {
      // The counter grows only after a read succeeds, so a failure on the fifth read prints 44.
      System.out.println("Bits read: " + bits_read);
    }
    finally
    {
      in.close();
    }
  }
}
