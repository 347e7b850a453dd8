/*
 * Reads bytes, seeks, and reports size and position over a read-only RandomAccessFile. The file is
 * either opened from a File or path, or taken as given. Positions and sizes are handled as int,
 * and dispose closes the file and drops the reference.
 */
package com.galrodor.map.geomap.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * reads data from a {@link RandomAccessFile}
 * 
 */
public class FileDataReader extends DataReader {
  RandomAccessFile file = null;
  
  public FileDataReader(File file) throws FileNotFoundException { 
    this.file= new RandomAccessFile(file,"r");
    }

  public FileDataReader(RandomAccessFile file) throws FileNotFoundException { this.file= file; }

  public FileDataReader (String name) throws FileNotFoundException { 
    this.file= new RandomAccessFile(name,"r");
    }
  
  /**
   * A single RandomAccessFile read may return fewer bytes than asked, so this loops. It stops
   * early at end of file, so the result is below num only when the end was reached.
   */
  public int read(byte[] buffer,int offset,int num) throws Exception
    {
    int bytes_read=0;
    while(bytes_read<num) {
      int rnum= file.read(buffer,offset+bytes_read,num-bytes_read);
      if (rnum<0) break;
      bytes_read+=rnum;
      }
    return(bytes_read);
    }

  public void seek(int pos) throws Exception {
    file.seek(pos);
    }

  /**
   * Returns -1 instead of throwing when the length cannot be read; tell does the same for the
   * position.
   */
  public int size() { 
    int i;
    try {
      i= (int) file.length(); 
      }
    catch(IOException e) {
      e.printStackTrace();
      i= -1;
      }
    return i;
    }

  public int tell() { 
    int i;
    try {
      i= (int) file.getFilePointer(); 
      }
    catch(IOException e) {
      e.printStackTrace();
      i= -1;
      }
    return i;
    }    

  public void dispose() { 
    try {
      file.close();
      file= null;
      }
    catch(IOException e) {
      e.printStackTrace();
      }
    }
  }
