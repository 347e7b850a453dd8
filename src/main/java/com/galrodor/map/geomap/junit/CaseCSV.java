/*
 * Feeds a three-line CSV string through CSVReader and prints each record's fields between > and <,
 * with no assertions.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.csv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class CaseCSV extends TestCase
{

 public CaseCSV()
 {
  }
  
 public void testCSVReader() throws IOException
 {
  // The rows cover plain values, empty fields, quoted values with inner spaces, and trailing
  // commas, so the printed fields show how the reader treats each case.
  String csv = "1,2,3,4\n" + 
               ",,,\"5\",\" 6 \",7\n" +
               ",,,\"offroad\",,0.1,,";
  CSVReader reader = new CSVReader(new ByteArrayInputStream(csv.getBytes()), false);

  while (reader.nextRecord() >= 0)
   {
    for (int i = 0; i < reader.getDataSize(); i++)
     System.out.print(">" + reader.getData(i) + "< ");
    System.out.println();
   }
 }

 }
