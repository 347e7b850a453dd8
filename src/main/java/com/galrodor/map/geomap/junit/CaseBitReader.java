/*
 * Holds helpers for checking and timing BitReader implementations. Some methods write a scratch
 * file of given, random, zero-length-set or counting bytes. Others dump a reader's bits at several
 * read widths, time mixed, single-bit and seek reads, or compare two readers read for read. Every
 * read loop relies on the reader throwing EOFException at the end of the data to stop. The only
 * test builds a large IntBuffer, wraps it in an IntBufferBitReader and runs one benchmark,
 * printing timings instead of asserting.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.io.IntBuffer;
import com.galrodor.map.geomap.util.io.IntBufferBitReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

import junit.framework.TestCase;

public class CaseBitReader extends TestCase
{
 /**
  * A relative path, so the scratch file is created in the working directory.
  */
 String data_file_name = "data.tmp";
 byte[] data = {(byte)3,(byte)15,(byte)63,(byte)255};

 int large_data_size = 20000000;

 public CaseBitReader()
 {
  }
  
 public void createTestFile(byte[] data)
  throws IOException
 {
  System.out.print("create test file '" + data_file_name + " of size " + data.length + "...");  
  RandomAccessFile file = new RandomAccessFile(data_file_name, "rw");
  file.write(data);
  file.close();
  System.out.println("done");
  }
  
 public void createTestFile(int size)
  throws IOException
 {
  System.out.print("create test file '" + data_file_name + " of size " + size + "...");
  RandomAccessFile file = new RandomAccessFile(data_file_name, "rw");
  // Sets the length without writing any data; RandomAccessFile leaves the bytes of the extended
  // file undefined.
  file.setLength(size);
  file.close();
  System.out.println("done");
  }


 public IntBuffer createTestBuffer(int size)
  
 {
  IntBuffer buffer = new IntBuffer();
  buffer.setByteSize(size);  
  return buffer;
  }
  
 public void createRandomTestFile(int size)
  throws IOException
 {
  System.out.print("create random test file '" + data_file_name + " of size " + size + "...");  
  RandomAccessFile file = new RandomAccessFile(data_file_name, "rw");
  
  byte[] data = new byte[size];
  Random random = new Random();
  random.nextBytes(data);
  
  file.write(data);
  file.close();
  System.out.println("done");
  }


 public void createCountingTestFile(int size)
  throws IOException
 {
  System.out.print("create counting test file '" + data_file_name + " of size " + size + "...");  
  RandomAccessFile file = new RandomAccessFile(data_file_name, "rw");
  // i % 255 cycles from 0 to 254, so the value 255 never appears and the pattern repeats every 255
  // bytes.
  for (int i = 0; i < size; i++)
   file.write(i % 255);
  file.close();
  System.out.println("done");
  }


 public void removeTestFile()
 {  
  File file = new File(data_file_name);
  file.delete();
  }

  
 /**
  * Prints the low num bits of field, most significant first; for example, field 5 with num 4
  * prints 0101.
  */
 public static void dumpBits(long field, int num)
 {
  for (int i = num - 1; i >= 0; i--)
   System.out.print((field >>> i) & 1);
  }

 public static void dumpFile(String file_name)
  throws IOException
 {
  FileInputStream in = new FileInputStream(file_name);
  System.out.println("bitwise dump of file '" + file_name + "':");
  int value;
  // read returns -1 at the end of the stream, which ends the loop.
  while ( (value = in.read()) >= 0)
   dumpBits(value, 8);
  System.out.println();

  FileInputStream in_bytes = new FileInputStream(file_name);
  System.out.println("bytewise dump of file '" + file_name + "':");
  while ( (value = in_bytes.read()) >= 0)
   System.out.print(value + " ");
  System.out.println();
  }
  
 public void dumpBitReader(BitReader reader)
  throws Exception
 {
  int value;
  boolean bool_value;

  // Each of the three passes seeks back to bit 0 and runs until a read throws EOFException.
  reader.seekBit(0);
  System.out.println(reader.getClass().getName() + " bitwise dump:");
  try
   {
   while (true)
    {
    bool_value = reader.readBit();
    if (bool_value) System.out.print("1");
    else System.out.print("0");
    }
   }
  catch (EOFException eof_exc)
   {
   System.out.println();
   }
  
  reader.seekBit(0);
  System.out.println(reader.getClass().getName() + " mixed dump:");
  try
   {
   while (true)
    {
    // One round reads widths 1, 2, 3, 4 and 6, 16 bits in all, so successive reads start at
    // varying offsets within a byte.
    value = reader.readIntBits(1);
    dumpBits(value, 1);
    value = reader.readIntBits(2);
    dumpBits(value, 2);
    value = reader.readIntBits(3);
    dumpBits(value, 3);
    value = reader.readIntBits(4);
    dumpBits(value, 4);
    value = reader.readIntBits(6);
    dumpBits(value, 6);
    }
   }
  catch (EOFException eof_exc)
   {
   System.out.println();
   }


  reader.seekBit(0);
  System.out.println(reader.getClass().getName() + " long dump:");
  try
   {
   while (true)
    {   
    long long_value = reader.readLongBits(48);
    CaseBitReader.dumpBits(long_value, 48);
    long_value = reader.readLongBits(48);
    CaseBitReader.dumpBits(long_value, 48);
    }
   }
  catch (EOFException eof_exc)
   {
   System.out.println();
   }
  }
  
 public void benchmarkReader(BitReader reader)
  throws Exception
 {    
  int i;
  
  long start_time = System.currentTimeMillis();
  long time;

  System.out.print(reader.getClass().getName() + " mixed bit read: ");    
  reader.seekBit(0);
  // read mixed bit widths until the end of the data is reached
  try
   {
   while (true)
    {
    // One round reads widths 1 to 15, 120 bits in all. The printed time includes the partial round
    // that hits EOF.
    for (i = 1; i < 16; i++)
     reader.readIntBits(i);
    }
   }
  catch (EOFException eof_exc)
   {
   time = System.currentTimeMillis() - start_time;  
   System.out.println(time + "ms");
   }
  
  // getLength is taken as the bit count and cast to int. The loop below reads exactly that many
  // bits, so no EOF is expected in it.
  int bit_size = (int)reader.getLength();

  start_time = System.currentTimeMillis();

  System.out.print(reader.getClass().getName() +
                   " single bit read (" + bit_size + " bits): ");    
  reader.seekBit(0);
  for (i = 0; i < bit_size; i++)
   reader.readBit();
  time = System.currentTimeMillis() - start_time;
  System.out.println(time + "ms");

  start_time = System.currentTimeMillis();
  System.out.print(reader.getClass().getName() + " seek: ");
  // Alternates 10,000 times between bit 0 and bit 10,000,000, so the data must reach past that
  // bit.
  for (i = 0; i < 10000; i++)
   {
   reader.seekBit(0);
   reader.readBit();
   reader.seekBit(10000000);
   reader.readBit();
   }
  time = System.currentTimeMillis() - start_time;  
  System.out.println(time + "ms");
  }
  

 public void multiBenchmarkReader(BitReader reader, int times)
  throws Exception
 {   
  for (int i = 0; i < times; i++)
   benchmarkReader(reader);
  }


 public void compareReaders(BitReader reader_a, BitReader reader_b)
  throws Exception
 {   
  int value_a, value_b;

  boolean eof_a, eof_b;
  boolean diff_found = false;

  int bit_num = 1;
  eof_a = eof_b = false;
  while (true)
   {
   // bit_num starts at 1 and is incremented before the first read, so the widths run 2, 3, ...,
   // 16, then 0, 1, 2 and so on.
   if (++bit_num > 16) bit_num = 0;

   // Reset so that a read which throws compares as 0. The eof flags stay set once they have been
   // set.
   value_a = value_b = 0;

   try {
       value_a = reader_a.readIntBits(bit_num);
   } catch(Exception eof_exc) { eof_a = true; }
   try {
       value_b = reader_b.readIntBits(bit_num);
   } catch(Exception eof_exc) { eof_b = true; }
       // A difference is reported and the loop continues; the loop ends only when both readers
       // report EOF and give equal values.
       if ( value_a != value_b || eof_a != eof_b )
       {
    if (eof_a != eof_b)
     System.out.println("FOUND EOF DIFFERENCE bits:" + bit_num +
 		       " " + reader_a.getClass().getName() + ":" + eof_a +
 		       " " + reader_b.getClass().getName() + ": " + eof_b);
    else
     System.out.println("FOUND VALUE DIFFERENCE bits:" + bit_num +
 		       " " + reader_a.getClass().getName() + ":" + value_a +
 		       " " + reader_b.getClass().getName() + ": " + value_b);
    
    diff_found = true;
       }
   else if (eof_a) break;
   }

  if (!diff_found) System.out.println("no difference found");
  }
 

 public void testBitReader()
 {
  try
   {
   // 100,000,000 bytes, so the seek to bit 10,000,000 in benchmarkReader stays in range.
   IntBuffer int_buf = createTestBuffer(100000000);
   IntBufferBitReader reader = new IntBufferBitReader(int_buf);

   benchmarkReader(reader);
   }
  catch (Exception exc)
   {
   // Exceptions are printed and swallowed, so JUnit reports this test as passed even if reading
   // fails.
   exc.printStackTrace();
   }
  }

 }
