/*
 * Writes and reads integers, longs and strings in a variable-length form: each byte carries seven
 * value bits, lowest group first, and a set top bit means another byte follows. Signed values are
 * first mapped so that non-negative n becomes 2n and negative n becomes ~(2n), which keeps small
 * magnitudes short. Strings are a compressed length followed by their UTF-8 bytes. Readers exist
 * for DataBuffer, DataReader, InputStream and InputStreamBitReader; the DataBuffer readers index
 * buffer.data directly and advance buffer.position themselves, so they assume a correctly encoded
 * stream.
 */
package com.galrodor.map.geomap.util.compression;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.io.InputStreamBitReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Schreibt und liest Zahlen und Strings in einer komprimierten Darstellung
 * (7 Bit pro Byte, das oberste Bit markiert ein folgendes Byte).
 */
public class NumberCompressor 
{
	public static void writeCompressedUInt (DataBuffer buffer, int value)
	{
		// Example: 300 gives 44 (0x2C) with 2 left over, so 0xAC is written, then 0x02.
		while (true) {
			int vabase = value & 0x7f;
			// The unsigned shift lets negative inputs reach zero, ending after five bytes instead
			// of looping.
			value = value >>> 7;
			if (value==0) {
				buffer.writeByte (vabase);
				break;
			}
			else {
				buffer.writeByte (0x80 | vabase);
			}
		}
	}
	
	public static void writeCompressedSInt (DataBuffer buffer, int value)
	{
		// Example: -3 becomes ~(-6) = 5 and 3 becomes 6, so the low bit carries the sign.
		value = value>=0 ? value<<1 : ~(value<<1);    
		writeCompressedUInt (buffer, value);
	}
	
	public static void writeCompressedULong (DataBuffer buffer, long value)
	{
		while (true) {
			int vabase = (int)(value & 0x7fl);
			value = value >>> 7;
			if (value==0) {
				buffer.writeByte (vabase);
				break;
			}
			else {
				buffer.writeByte (0x80 | vabase);
			}
		}
	}
	
	public static void writeCompressedSLong (DataBuffer buffer, long value)
	{
		value = value>=0 ? value<<1 : ~(value<<1);    
		writeCompressedULong (buffer, value);
	}
	
	public static void writeCompressedString (DataBuffer buffer, String value)
	{
		
		try {
			byte[] bytes = value.getBytes ("UTF-8");
			// The byte count, not the character count, is the prefix, because multi-byte UTF-8
			// characters would otherwise be misread.
			writeCompressedUInt (buffer, bytes.length);
			buffer.writeBytes (bytes);
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static int readCompressedUInt (DataReader reader) throws Exception
	{
		int result = 0;
		int pos=0;
		while (true) {
			int next = reader.readByte ();
			
			// Each seven-bit group is placed seven bits higher than the one before; reading 0xAC,
			// 0x02 gives 44 + (2 << 7) = 300.
			result |= (next & 0x7f)<<pos;
			
			if ((next & 0x80) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static int readCompressedUInt (DataBuffer buffer)
	{
		int result = 0;
		int pos=0;
		while (true) {
			// No bounds check here; a truncated buffer ends in an array index exception.
			int next = buffer.data[buffer.position++] & 0xFF;
			
			result |= (next & 0x7f)<<pos;
			
			if ((next & 0x80) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static int readCompressedSInt (DataBuffer buffer)
	{		
		int vtemp = readCompressedUInt (buffer);
		// Reverses the sign mapping: 5 is odd, so the result is ~(5 >>> 1) = ~2 = -3.
		return (vtemp & 1) == 1 ?    
				~(vtemp >>> 1) : vtemp >>> 1;
	} 
	
	public static long readCompressedULong (DataBuffer buffer)
	{
		long result = 0l;
		int pos=0;
		while (true) {
			long next = buffer.data[buffer.position++] & 0xFF;
			
			// The byte is widened to long before shifting so groups beyond bit 31 are kept.
			result |= (next & 0x7fl)<<pos;
			
			if ((next & 0x80l) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static long readCompressedSLong (DataBuffer buffer)
	{		
		long vtemp = readCompressedULong (buffer);
		return (vtemp & 1) == 1 ?    
				~(vtemp >>> 1) : vtemp >>> 1;
	} 
		
	public static String readCompressedString (DataBuffer buffer)
	{		
		String result = null;
		try {
			int length = readCompressedUInt (buffer);
			// Rejects a length that is negative or exceeds the bytes left in the buffer before any
			// array is allocated for it.
			if (length < 0 || length > buffer.data.length - buffer.position) {
				throw new IndexOutOfBoundsException ("invalid string length: " + length);
			}
			byte[] bytes = new byte[length];
			buffer.readBytes (bytes);
			result = new String (bytes, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return result;
	} 
	
	
	
	public static int readCompressedUInt (InputStream in) throws IOException
	{
		int result = 0;
		int pos=0;
		while (true) {
			int next = in.read ();
			// read() returns -1 at end of stream, which would otherwise be taken as a byte value.
			if (next<0) throw new EOFException ();
			
			result |= (next & 0x7f)<<pos;
			
			if ((next & 0x80) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static int readCompressedSInt (InputStream in) throws IOException 
	{		
		int vtemp = readCompressedUInt (in);
		return (vtemp & 1) == 1 ?    
				~(vtemp >>> 1) : vtemp >>> 1;
	} 
	
	public static long readCompressedULong (InputStream in) throws IOException
	{
		long result = 0l;
		int pos=0;
		while (true) {
			long next = in.read ();
			if (next<0) throw new EOFException ();
			
			result |= (next & 0x7fl)<<pos;
			
			if ((next & 0x80l) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static long readCompressedSLong (InputStream in) throws IOException
	{		
		long vtemp = readCompressedULong (in);
		return (vtemp & 1) == 1 ?    
				~(vtemp >>> 1) : vtemp >>> 1;
	} 
		
	public static String readCompressedString (InputStream in) throws IOException
	{		
		try {
			int length = readCompressedUInt (in);
			if (length < 0) throw new IOException ("invalid string length: " + length);
			// Reading through a chunk of at most 8192 bytes keeps a large declared length from
			// forcing one big allocation before the data is actually present.
			byte[] chunk = new byte[Math.min (length, 8192)];
			ByteArrayOutputStream out = new ByteArrayOutputStream (chunk.length);
			int remaining = length;
			
			while (remaining > 0) {
				// A read may return fewer bytes than asked, so the loop continues until the
				// declared length has been consumed.
				int count = in.read (chunk, 0, Math.min (chunk.length, remaining));
				if (count<0) throw new EOFException ();
				out.write (chunk, 0, count);
				remaining-=count;
			}
			return new String (out.toByteArray (), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return null;
	} 

	
	public static int readCompressedUInt (InputStreamBitReader in) throws Exception
	{
		int result = 0;
		int pos=0;
		while (true) {
			// Each group is taken as eight bits from the bit reader; a negative result is treated
			// as end of input.
			int next = in.readIntBits (8);
			if (next<0) throw new EOFException ();
			
			result |= (next & 0x7f)<<pos;
			
			if ((next & 0x80) ==0) {
				break;
			}
			pos=pos+7;
		}  
		return result;
	}
	
	public static int readCompressedSInt (InputStreamBitReader in) throws Exception
	{		
		int vtemp = readCompressedUInt (in);
		return (vtemp & 1) == 1 ?    
				~(vtemp >>> 1) : vtemp >>> 1;
	} 
}
