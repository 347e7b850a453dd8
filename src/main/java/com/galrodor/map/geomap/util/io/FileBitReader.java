/*
 * Loads BitReader's cache from a file opened read-only. Each fillBuffer seeks to the byte holding
 * the requested bit, unless the file pointer is already there, reads one buffer of bytes and packs
 * them into big-endian ints. The file stays open until dispose.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBitReader extends BitReader {
	protected RandomAccessFile file;
	protected byte[] byteBuffer;


	public FileBitReader(String fileName) throws Exception {
		// The default of 4 ints reads 16 bytes per fill.
		this(fileName, 4);
	}


	public FileBitReader(String fileName, int bufferSize) throws Exception {
		super(bufferSize);
		byteBuffer = new byte[bufferSize * 4];
		file = new RandomAccessFile(fileName, "r");
	}


	@Override
	protected final void fillBuffer(long bit_pos, int bits_to_get) throws EOFException, IOException {
		int byte_pos = (int) (bit_pos / 8);
		if (this.file.getFilePointer() != byte_pos)
			this.file.seek(byte_pos);
		int bytes_read = this.file.read(byteBuffer);
		this.bufferStartBitPos = byte_pos * 8L;
		if (bytes_read < 0)
			bytes_read = 0;
		this.bufferBitNum = bytes_read * 8;
		// Throws EOFException when the requested bits run past the end of the file.
		if (bits_to_get + bit_pos > bufferStartBitPos + bufferBitNum)
			throw new EOFException();

		int b = 0;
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
		// The length is in bits, to match curBitPos.
		return file.length() * 8;
	}


	/** Releases the underlying file; the reader must not be used afterwards. */
	@Override
	public void dispose() {
		try {
			file.close();
		} catch (IOException e) {
			// nothing more can be done once closing fails
		}
	}
}
