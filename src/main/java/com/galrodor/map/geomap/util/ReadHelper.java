package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.util.compression.NumberCompressor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the values of WKB-like geometry blobs from a stream. Numbers are little-endian, as the
 * WKB that MySQL stores. The compact forms are those of NumberCompressor: readSize reads an
 * unsigned number in 7-bit groups, lowest group first, the high bit marking a following byte
 * (300 is AC 02); readCInt reads the same form after the zigzag mapping of signed values (0, -1,
 * 1, -2 are stored as 0, 1, 2, 3).
 */
public class ReadHelper
{
	/**
	 * Returns the next byte as 0..255.
	 */
	public static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}


	public static short readShort(InputStream in) throws IOException
	{
		int b0 = readByte(in);
		return (short) (b0 | (readByte(in) << 8));
	}


	public static int readInt(InputStream in) throws IOException
	{
		int b0 = readByte(in);
		int b1 = readByte(in);
		int b2 = readByte(in);
		return b0 | (b1 << 8) | (b2 << 16) | (readByte(in) << 24);
	}


	public static float readFloat(InputStream in) throws IOException
	{
		return Float.intBitsToFloat(readInt(in));
	}


	public static double readDouble(InputStream in) throws IOException
	{
		long low = readInt(in) & 0xFFFFFFFFL;
		long high = readInt(in);
		return Double.longBitsToDouble((high << 32) | low);
	}


	/**
	 * Compact signed int, used for coordinates when the header sets HeaderFlexPoint.
	 */
	public static int readCInt(InputStream in) throws IOException
	{
		return NumberCompressor.readCompressedSInt(in);
	}


	/**
	 * Compact unsigned count, used for lengths when the header sets HeaderFlexLen.
	 */
	public static int readSize(InputStream in) throws IOException
	{
		return NumberCompressor.readCompressedUInt(in);
	}
}
