package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growing byte array with one cursor for reads and writes. Numbers are little-endian, except
 * for readIntBE. size is the high-water mark of the writes: moving position back and writing
 * again does not shrink it.
 */
public class DataBuffer
{
	public byte[] data;
	public int position = 0;
	public int size = 0;


	public DataBuffer()
	{
		this(64);
	}


	public DataBuffer(int capacity)
	{
		data = new byte[capacity];
	}


	/**
	 * Grows data to at least capacity bytes, keeping the content.
	 */
	private void ensureCapacity(int capacity)
	{
		if (capacity > data.length)
		{
			byte[] new_data = new byte[Math.max(capacity, data.length * 2)];
			System.arraycopy(data, 0, new_data, 0, size);
			data = new_data;
		}
	}


	/**
	 * Empties the buffer; the array is kept for reuse.
	 */
	public void clear()
	{
		position = 0;
		size = 0;
	}


	public int getSize()
	{
		return size;
	}


	/**
	 * Grows the array when needed and keeps the content; position is left as it is.
	 */
	public void setSize(int new_size)
	{
		ensureCapacity(new_size);
		size = new_size;
	}


	public int getPosition()
	{
		return position;
	}


	public void setPosition(int new_position)
	{
		position = new_position;
	}


	public boolean hasMoreData()
	{
		return position < size;
	}


	public byte[] getData()
	{
		return data;
	}


	/**
	 * Cuts the array to size bytes, so data.length equals size afterwards.
	 */
	public void trim()
	{
		if (data.length != size)
		{
			byte[] new_data = new byte[size];
			System.arraycopy(data, 0, new_data, 0, size);
			data = new_data;
		}
	}


	// reading ------------------------------------------------------------------------------------

	public boolean readBoolean()
	{
		return data[position++] != 0;
	}


	public byte readByte()
	{
		return data[position++];
	}


	public short readShort()
	{
		int value = (data[position] & 0xFF) | (data[position + 1] << 8);
		position += 2;
		return (short) value;
	}


	public int readInt()
	{
		int value = (data[position] & 0xFF) |
		            ((data[position + 1] & 0xFF) << 8) |
		            ((data[position + 2] & 0xFF) << 16) |
		            (data[position + 3] << 24);
		position += 4;
		return value;
	}


	/**
	 * Reads a big-endian int, as some file headers store them.
	 */
	public int readIntBE()
	{
		int value = (data[position] << 24) |
		            ((data[position + 1] & 0xFF) << 16) |
		            ((data[position + 2] & 0xFF) << 8) |
		            (data[position + 3] & 0xFF);
		position += 4;
		return value;
	}


	public long readLong()
	{
		long low = readInt() & 0xFFFFFFFFL;
		long high = readInt();
		return (high << 32) | low;
	}


	public double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}


	/**
	 * Fills the whole array from the current position.
	 */
	public void readBytes(byte[] bytes)
	{
		System.arraycopy(data, position, bytes, 0, bytes.length);
		position += bytes.length;
	}


	public void readSkip(int num)
	{
		position += num;
	}


	// writing ------------------------------------------------------------------------------------

	/**
	 * Moves the high-water mark up to the position after a write.
	 */
	private void updateSize()
	{
		if (position > size)
			size = position;
	}


	public void writeBoolean(boolean value)
	{
		writeByte(value ? 1 : 0);
	}


	public void writeByte(int value)
	{
		ensureCapacity(position + 1);
		data[position++] = (byte) value;
		updateSize();
	}


	public void writeBytes(byte[] bytes)
	{
		writeBytes(bytes, 0, bytes.length);
	}


	public void writeBytes(byte[] bytes, int offset, int num)
	{
		ensureCapacity(position + num);
		System.arraycopy(bytes, offset, data, position, num);
		position += num;
		updateSize();
	}


	public void writeInt(int value)
	{
		ensureCapacity(position + 4);
		data[position++] = (byte) value;
		data[position++] = (byte) (value >>> 8);
		data[position++] = (byte) (value >>> 16);
		data[position++] = (byte) (value >>> 24);
		updateSize();
	}


	public void writeLong(long value)
	{
		writeInt((int) value);
		writeInt((int) (value >>> 32));
	}


	public void writeDouble(double value)
	{
		writeLong(Double.doubleToLongBits(value));
	}


	/**
	 * Moves the position on by num bytes; bytes beyond the old size become 0, bytes below it keep
	 * their content (to be written later).
	 */
	public void writeSkip(int num)
	{
		ensureCapacity(position + num);
		for (int i = Math.max(position, size); i < position + num; i++)
			data[i] = 0;
		position += num;
		updateSize();
	}


	/**
	 * Writes the bytes 0..size of the other buffer at the position.
	 */
	public void writeDataBuffer(DataBuffer buffer)
	{
		writeBytes(buffer.data, 0, buffer.size);
	}


	/**
	 * Inserts the bytes 0..size of the other buffer at pos and shifts the content behind pos; a
	 * position behind pos moves along with its byte.
	 */
	public void insertDataBuffer(DataBuffer buffer, int pos)
	{
		int num = buffer.size;
		ensureCapacity(size + num);
		System.arraycopy(data, pos, data, pos + num, size - pos);
		System.arraycopy(buffer.data, 0, data, pos, num);
		size += num;
		if (position >= pos)
			position += num;
	}


	/**
	 * Replaces the content with the next num bytes of the other buffer, which moves on by num.
	 */
	public void readFromDataBuffer(DataBuffer buffer, int num)
	{
		position = 0;
		size = 0;
		ensureCapacity(num);
		System.arraycopy(buffer.data, buffer.position, data, 0, num);
		buffer.position += num;
		size = num;
	}


	/**
	 * Replaces the content with num bytes from the reader's position. Bytes the reader cannot
	 * deliver keep old content; callers that care check the reader themselves.
	 */
	public void readFromDataReader(DataReader reader, int num) throws Exception
	{
		position = 0;
		size = 0;
		ensureCapacity(num);
		reader.read(data, 0, num);
		size = num;
	}


	public void writeToOutputStream(OutputStream out) throws IOException
	{
		out.write(data, 0, size);
	}


	/**
	 * The content 0..size as UTF-8 text (SMD headers store magic bytes and version this way).
	 */
	public String toString()
	{
		return new String(data, 0, size, StandardCharsets.UTF_8);
	}


	// pooling ------------------------------------------------------------------------------------

	/**
	 * The buffer is pooled as is, without clearing.
	 */
	public final void recycle()
	{
		synchronized (instances)
		{
			instances.addObject(this);
		}
	}


	private final static ObjectBuffer instances = new ObjectBuffer();


	/**
	 * Takes a buffer from the pool that recycle fills, or a new one when the pool is empty.
	 */
	public final static DataBuffer allocate()
	{
		synchronized (instances)
		{
			if (instances.size == 0)
				return new DataBuffer();

			instances.size--;
			DataBuffer instance = (DataBuffer) instances.obj[instances.size];
			instances.obj[instances.size] = null;
			return instance;
		}
	}
}
