/*
 * Describes one column of a dBase table from its 32-byte descriptor. It reads that column's value
 * at the current position of a record buffer, advances the position past what it consumed and
 * returns the trimmed text.
 */
package com.galrodor.map.geomap.feature.shp;

import com.galrodor.map.geomap.util.DataBuffer;

public class DBaseField
{
  int length;
  String name;
  char type;
  
  public final char TYPE_CHARACTER = 'C';
  public final char TYPE_NUMBER    = 'N';
  public final char TYPE_LOGICAL   = 'L';
  public final char TYPE_INTEGER   = 'I';
  public final char TYPE_FLOAT     = 'F';
  public final char TYPE_DOUBLE    = 'O';
  
  public DBaseField (byte []data)
  {
    init(data);
  }
  
  public void init (byte []data)
  {
    int name_size;
    
    // The name is at most 10 bytes and ends early at the first zero byte.
    for (name_size = 0; name_size < 10 && data[name_size] != 0; name_size++);
    
    name = new String (data, 0, name_size);
    
    type = (char) data[11];
    
    // Masking reads the length byte as unsigned, so 200 stays 200 instead of -56.
    length = data[16] & 0xff;
  }
  
  public String readValue (DataBuffer buffer)
  {
    String result = null;
    
    switch (type)
    {
      case TYPE_CHARACTER 	:
      case TYPE_NUMBER 	   	:
      case TYPE_FLOAT 	   	:
        result = new String (buffer.data, buffer.position, length);
        buffer.position += length;
        break;
      
      case TYPE_INTEGER     :
        result = Integer.toString(buffer.readInt());
        break;

      case TYPE_DOUBLE 	   	:
        result = Double.toString(buffer.readDouble());
        break;

      case TYPE_LOGICAL 	:
        result = Character.toString((char) buffer.data[buffer.position]);
        buffer.position++;
        break;
      
      // Unknown column types are skipped by their length and yield null.
      default:
        buffer.position += length;
    }
    
    if (result != null)
      result = result.trim();
    
    return result;
  }
}
