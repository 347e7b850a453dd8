/*
 * Stores a growable byte sequence packed big-endian, four bytes per int, across banks of bank_size
 * ints, so growth adds banks instead of copying one large array. byte_size counts the valid bytes
 * and the bank count is derived from it. Existing banks keep their data when growing and are cut
 * off when shrinking. fillFromStream loads a whole stream, appendBytes adds bytes at the end, and
 * getBanks exposes the arrays to readers such as IntBufferBitReader.
 */
package com.galrodor.map.geomap.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * vector of int values. Can be used to store a vector of unlimited size
 * 
 * <br>
 * implementation<br> the values are stored in a {@link IntBuffer#banks two-dimensional bufferfield}
 * 
 */
public class IntBuffer {
  protected int bank_size=0;
  protected int[][] banks=null;
  protected int byte_size=0;
  
  public IntBuffer(int bank_size)             { this.bank_size = bank_size; }
  public IntBuffer(int bank_size,int bank_num){ this.bank_size = bank_size; setBankNum(bank_num); }
  public IntBuffer()                          { this(0xffff); }

  public int[][] getBanks()          { return banks; }
  public int getByteSize()           { return byte_size; }
  public void setByteSize(int byte_size) {
    // The bank count is the ceiling of ints over bank size: with bank_size 4 and 17 bytes, 5 ints
    // need (4+5-1)/4 = 2 banks.
    int int_size= (byte_size+3)/4;
    setBankNum((bank_size+int_size-1)/bank_size);
    this.byte_size= byte_size;
    }
  public int getIntSize()            { return (byte_size+3)/4; } 
  public void setIntSize(int int_size){ setByteSize(int_size*4); } 
  
  /**
   * returns the default banksize.
   */
  public int getBankSize()           { return bank_size; }
  /**
   * the banksize can be changed. The banks are cleared during this operation
   */
  public void setBankSize(int bank_size) { release(); this.bank_size = bank_size; }
  
  public int getBankNum()            { return ((banks==null)? 0 : banks.length); }
  public void setBankNum(int num) { 
    // The first allocation creates all banks at once. Later calls keep the existing bank arrays,
    // add fresh zeroed ones, or drop those beyond num.
    if(banks==null) { banks= new int[num][bank_size]; } 
    else if(num!=banks.length) {
      int[][] new_banks= new int[num][];
      // copy exising array with same size order to preserve data
      System.arraycopy(banks,0,new_banks,0,Math.min(banks.length,new_banks.length));
      // set new bank/vector entries
      for(int i=banks.length;i<new_banks.length;i++) new_banks[i]= new int[bank_size];
      banks=new_banks;
      }
    }

  /**
   * releases all data
   */
  public void release() { banks= null; byte_size= 0; }

  public void fillFromStream(InputStream in) throws java.io.IOException {
    release();
    // Reads one bank's worth of bytes per round, so each round adds exactly one bank.
    byte[] buffer= new byte[bank_size*4];
    while(true) {
      int bytes_read;
      int sum_bytes_read=0;
      do {
        bytes_read= in.read(buffer,sum_bytes_read,buffer.length-sum_bytes_read);
        if(bytes_read<0) break;
        sum_bytes_read+= bytes_read;
        } while(sum_bytes_read<buffer.length);
        
      // A round with no bytes ends the loop. A short round still adds a bank, so the last bank may
      // be only partly used.
      if(sum_bytes_read==0) break;

      // zero to get correct values at the end with bit-shift-operations
      for(int i=sum_bytes_read;i<buffer.length;i++) buffer[i]= 0;

      setBankNum(getBankNum()+1);
      int[] bank= banks[banks.length-1];
      int i=0, b=0;
      while(i<bank.length) {
        bank[i]= ((buffer[b]&0xff)<<24)
          |((buffer[b+1]&0xff)<<16)
          |((buffer[b+2]&0xff)<<8)
          |(buffer[b+3]&0xff);
        i++;
        b+=4;
        }
      byte_size+= sum_bytes_read;
      }
    }
  
  public void appendBytes(byte[] bytes,int offset,int num) {
    int old_size= byte_size;
    setByteSize(byte_size+num);
    for(int i=0;i<num;i++) {
      int value= bytes[offset+i]&0xff;
      // The target int is byte_pos/4, split into a bank and an index, and the case is chosen by
      // the byte's place within that int, highest byte first.
      int byte_pos= old_size+i;
      int int_pos= (byte_pos)/4;
      int[] bank= banks[int_pos/bank_size];
      int_pos= int_pos%bank_size;
      switch(byte_pos%4) {
        case 0:
          bank[int_pos]= (bank[int_pos]&0x00ffffff)|(value<<24);
        case 1:
          bank[int_pos]= (bank[int_pos]&0xff00ffff)|(value<<16);
        case 2:
          bank[int_pos]= (bank[int_pos]&0xffff00ff)|(value<<8);
        case 3:
          bank[int_pos]= (bank[int_pos]&0xffffff00)|(value);
          break;
        }
      }
    } 
  
  /**
   * Expects banks to be allocated. Prints every int of every bank as four unsigned bytes,
   * including unused tail ints.
   */
  public String toString() {
    String result= "";
    for(int i=0;i<banks.length;i++) {
      int[] bank= banks[i];
      int value;
      result= result+"bank "+i+":";
      for(int j=0;j<bank.length;j++) {
        value= bank[j];
        result= result
          + ((value>>>24)&0xff)+" "
          + ((value>>>16)&0xff)+" "
          + ((value>>>8)&0xff)+" "
          +(value&0xff)+" ";
        }
      result= result+"\n";
      } 
    return result;
    }

  }
