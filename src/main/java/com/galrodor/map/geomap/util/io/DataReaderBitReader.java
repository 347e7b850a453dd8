/*
 * Loads BitReader's cache from a DataReader: each fillBuffer seeks to the byte holding the
 * requested bit, reads up to four bytes per buffer int and packs them big-endian.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;

public class DataReaderBitReader extends BitReader {
	protected DataReader reader;
	protected byte[] byteBuffer;


	public DataReaderBitReader(DataReader reader) throws Exception {
		// 16383 ints means up to 65532 bytes per fill.
		this(reader, 16383);
	}


	public DataReaderBitReader(DataReader reader, int bufferSize) throws Exception {
		super(bufferSize);
		byteBuffer = new byte[bufferSize * 4];
		this.reader = reader;
	}


	@Override
	protected final void fillBuffer(long bit_pos, int bits_to_get) throws Exception {
		int byte_pos = (int) (bit_pos / 8);
		this.reader.seek(byte_pos);
		int bytes_read = this.reader.read(byteBuffer, 0, byteBuffer.length);
		this.bufferStartBitPos = byte_pos * 8L;
		if (bytes_read < 0)
			bytes_read = 0;
		this.bufferBitNum = bytes_read * 8;
		// Throws EOFException when the requested bits are not all within what was read.
		if (bits_to_get + bit_pos > bufferStartBitPos + bufferBitNum)
			throw new EOFException();

		int b = 0;
		// The last int may be only partly filled by this read; bufferBitNum, not the int count,
		// marks where the valid bits end.
		int ints_read = (bytes_read + 3) / 4;
		for (int i = 0; i < ints_read; i++, b += 4) {
			intBuffer[i] =
						((byteBuffer[b] & 0xFF) << 24) |
						((byteBuffer[b + 1] & 0xFF) << 16) |
						((byteBuffer[b + 2] & 0xFF) << 8) |
						((byteBuffer[b + 3] & 0xFF));
		}
	}


	@Override
	public long getLength() throws Exception {
		return reader.size() * 8;
	}
}
