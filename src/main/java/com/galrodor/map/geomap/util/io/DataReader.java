package com.galrodor.map.geomap.util.io;

import java.io.EOFException;

/**
 * Random access to a source of bytes. read may deliver fewer bytes than asked at the end of the
 * data; readByte and readInt throw EOFException there instead.
 */
public abstract class DataReader {


	private final byte[] tmp = new byte[4];


	public abstract int read(byte[] buffer, int offset, int num) throws Exception;


	public abstract void seek(int pos) throws Exception;


	public abstract int size();


	public abstract int tell();


	/**
	 * Releases the source; this one holds none.
	 */
	public void dispose() {
	}


	/**
	 * Returns the next byte, sign-extended.
	 */
	public byte readByte() throws Exception {
		if (read(tmp, 0, 1) < 1)
			throw new EOFException();
		return tmp[0];
	}


	/**
	 * Reads a big-endian int, as RandomAccessFile.writeInt writes it.
	 */
	public int readInt() throws Exception {
		if (read(tmp, 0, 4) < 4)
			throw new EOFException();
		return (tmp[0] << 24) | ((tmp[1] & 0xFF) << 16) | ((tmp[2] & 0xFF) << 8) | (tmp[3] & 0xFF);
	}
}
