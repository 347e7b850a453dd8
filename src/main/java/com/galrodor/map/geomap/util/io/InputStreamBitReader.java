/*
 * Feeds BitReader's int buffer from a forward-only InputStream. fillBuffer maps a requested bit
 * position to a byte position. It then either skips forward in the stream or keeps the tail of the
 * previous fill when stepping back a little, refills byteBuffer, and packs it big-endian into
 * intBuffer. inputBytePos and byteBufferSize together record which stream bytes byteBuffer holds.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * access an {@link InputStream} bitwise
 * 
 */
public class InputStreamBitReader extends BitReader {
  protected InputStream input;
  long inputBytePos;
  protected byte[] byteBuffer;
  int byteBufferSize; // bytes of the last fill, they end at inputBytePos

  public InputStreamBitReader(InputStream input) throws Exception { 
    this(input,64);
    }

  public InputStreamBitReader(InputStream input,int bufferSize) throws Exception { 
    // A buffer size below 1 is raised to 1, and byteBuffer holds four bytes for each buffered int.
    super(((bufferSize>=1)? bufferSize : 1));
    this.input = input;
    inputBytePos= 0;
    byteBuffer= new byte[intBuffer.length*4];
    }

  public long getLength() throws Exception { throw new IOException("getLength() not supported by stream reader"); }
  
  protected final void fillBuffer(long bit_pos,int bits_to_get) 
      throws java.io.EOFException, IOException
    { 
    long newBytePos= bit_pos/8;
    // Only bytes of the last fill can be reused. With inputBytePos 100 and byteBufferSize 64,
    // bytes 36 to 99 are held, so a request for byte 90 keeps 10 bytes and a request for byte 30
    // fails.
    if(newBytePos<inputBytePos-byteBufferSize) { // can not jump back
      throw new IOException("can not jump back (from: "+inputBytePos+", to: "+newBytePos+")");
      }
    else if (newBytePos<inputBytePos) {
      int keepBytesSize= (int) (inputBytePos-newBytePos);
      System.arraycopy(byteBuffer, byteBufferSize-keepBytesSize, byteBuffer, 0, keepBytesSize);
      int bytesRead= keepBytesSize;
      while(bytesRead<byteBuffer.length) {
        int num= input.read(byteBuffer,bytesRead,byteBuffer.length-bytesRead);
        if(num<0) break;
        bytesRead+=num;
        }
      inputBytePos+= (bytesRead-keepBytesSize);
      byteBufferSize= bytesRead;
      }
    else {
      if(newBytePos>inputBytePos) { 
        long toSkip= newBytePos-inputBytePos;
        while(toSkip>0) {
          // skip may return 0 without being at the end, so one byte is read to tell a stall from
          // end of stream.
          long skipped= input.skip(toSkip);
          if(skipped<=0) {
            if(input.read()<0) throw new EOFException();
            skipped= 1;
            }
          toSkip-= skipped;
          }
        inputBytePos= newBytePos;
        }
      int bytesRead=0;
      while(bytesRead<byteBuffer.length) {
        int num= input.read(byteBuffer,bytesRead,byteBuffer.length-bytesRead);
        if(num<0) break;
        bytesRead+=num;
        }
      inputBytePos+= (long)bytesRead;
      byteBufferSize= bytesRead;
      }
      
    bufferStartBitPos= newBytePos*8;
    bufferBitNum= byteBufferSize*8;

    // Throws when the stream ended before all requested bits could be buffered.
    if(bits_to_get+bit_pos>bufferStartBitPos+bufferBitNum) {
      throw new EOFException();
      }

    int ints_read= (byteBufferSize+3)/4;
    int b=0;
    for(int i= 0;i<ints_read;i++) {
      intBuffer[i]= ((byteBuffer[b]&0xff)<<24)
        |((byteBuffer[b+1]&0xff)<<16)
        |((byteBuffer[b+2]&0xff)<<8)
        |(byteBuffer[b+3]&0xff);
      b+=4;
      }
    }
  
  public void dispose() { 
    try {
      input.close();
      }
    catch(IOException e) {
      e.printStackTrace();
      }
    }  
  }
