/*
 * Gives BitReader access to IntBuffer contents by copying a window of up to intBuffer.length ints,
 * starting at the int that holds the requested bit and crossing bank boundaries when needed. Bank
 * arrays and sizes are captured once at construction, so later growth of the IntBuffer is not
 * seen.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * used for bitwise access to IntBuffer objects
 * 
 */
public class IntBufferBitReader extends BitReader {
  protected int[][] banks= null;
  protected int bank_size=0;
  protected int byte_size=0;
  
  public IntBufferBitReader(IntBuffer buffer,int bufferSize) {
    super(bufferSize);
    banks= buffer.getBanks();
    bank_size= buffer.getBankSize();
    byte_size= buffer.getByteSize();
    }

  public IntBufferBitReader(IntBuffer buffer) {
    this(buffer, 0x3fff);
    }
  
  protected final void fillBuffer(long bit_pos,int bits_to_get) 
    throws EOFException, IOException
    { 
    int byte_start_pos= (int)(bit_pos/8),
    byte_end_pos= (int) ((bits_to_get+bit_pos-1)/8);
    if(byte_end_pos>=byte_size) {
      throw new EOFException();
      }
    
    int int_pos= (int) (bit_pos/32);
    int start_bank= int_pos/bank_size, start_index= int_pos%bank_size;

    // The window end may fall in a later bank. For example, bank_size 4, a 3-int buffer and
    // int_pos 3 copy index 3 of bank 0, then indices 0 and 1 of bank 1.
    int end_bank= (intBuffer.length+int_pos-1)/bank_size,
      end_index= (intBuffer.length+int_pos-1)%bank_size;

    // A window running past the last bank is clamped to that bank's end.
    if(end_bank>=banks.length) {
      end_bank= banks.length-1;
      end_index= bank_size-1;
      }
    
    if (start_bank!=end_bank) {
      System.arraycopy(banks[start_bank],start_index,intBuffer,0,bank_size-start_index);
      int buffer_index= bank_size-start_index;
      for(int i= start_bank+1;i<end_bank;i++) {
        System.arraycopy(banks[i],0,intBuffer,buffer_index,bank_size);
        buffer_index+= bank_size;
        }
      System.arraycopy(banks[end_bank],0,intBuffer,buffer_index,end_index+1);
      }
    else {
      System.arraycopy(banks[start_bank],start_index,intBuffer,0,end_index-start_index+1);
      }
    
    // Valid bits are the bytes remaining from int_pos on, capped at the buffer's capacity in
    // bytes.
    bufferBitNum= 8*(((byte_size-int_pos*4)<(intBuffer.length*4))?(byte_size-int_pos*4):(intBuffer.length*4));
    bufferStartBitPos= int_pos*32;
    }
  
  public long getLength() throws Exception {
    return byte_size*8L;
    }

} // class IntBufferBitReader
