package com.galrodor.map.geomap.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Moves bytes between DataBuffers and files, at the file pointer.
 */
public class FileTools
{
	private static final int BLOCK_SIZE = 64 * 1024;


	/**
	 * Replaces the content of the buffer with the next num bytes of the file; position 0.
	 */
	public static void readFromFile(DataBuffer buffer, RandomAccessFile file, int num) throws IOException
	{
		buffer.clear();
		buffer.setSize(num);
		file.readFully(buffer.data, 0, num);
	}


	/**
	 * Appends the next num bytes of the file behind the content; position stays.
	 */
	public static void appendFromFile(DataBuffer buffer, RandomAccessFile file, int num) throws IOException
	{
		int old_size = buffer.size;
		buffer.setSize(old_size + num);
		file.readFully(buffer.data, old_size, num);
	}


	/**
	 * Writes the bytes 0..size of the buffer.
	 */
	public static void writeToFile(DataBuffer buffer, RandomAccessFile file) throws IOException
	{
		file.write(buffer.data, 0, buffer.size);
	}


	/**
	 * Copies num bytes from src_pos of src to dst_pos of dst, which may be the same file. The
	 * blocks go back to front, so a range moved to a higher position may overlap its source.
	 */
	public static void copyFileBlock(RandomAccessFile src, int src_pos, RandomAccessFile dst, int dst_pos, int num) throws IOException
	{
		byte[] block = new byte[Math.min(num, BLOCK_SIZE)];
		int remaining = num;
		while (remaining > 0)
		{
			int len = Math.min(remaining, block.length);
			remaining -= len;
			src.seek(src_pos + remaining);
			src.readFully(block, 0, len);
			dst.seek(dst_pos + remaining);
			dst.write(block, 0, len);
		}
	}
}
