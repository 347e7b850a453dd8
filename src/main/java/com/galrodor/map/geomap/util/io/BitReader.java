/*
 * Reads big-endian bit fields of up to 64 bits from a source cached as an int array, which
 * subclasses load through fillBuffer. curBitPos is the absolute read position, and
 * bufferStartBitPos and bufferBitNum describe which bits intBuffer holds. cur_int with bits_left
 * caches the current word already shifted, so the next bit is its top bit. seekBit, skipBits and
 * readLongBits zero bits_left, so the next readBit or readIntBits reloads cur_int from intBuffer.
 * Signed and string reads are built on readBit and readIntBits.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;
import java.io.IOException;

abstract public class BitReader { // reads bits from a buffered source
	// buffer for reading stuff
	protected int cur_int = 0;
	protected int bits_left = 0;
	// buffer data
	protected long curBitPos; // current position in bits
	protected long bufferStartBitPos; // bit position of the buffer start, on a byte boundary
	protected int bufferBitNum; // number of valid bits in the buffer
	protected int[] intBuffer; // buffer data cache
	private byte[] byteBuffer = new byte[16];
	boolean dump = false;


	public BitReader(int bufferSize) {
		intBuffer = new int[bufferSize];
		curBitPos = 0;
		bufferStartBitPos = 0;
		bufferBitNum = 0;
	}


	public BitReader() {
		this(65535);
	}

	abstract protected void fillBuffer(long bit_pos, int bits_to_get) throws Exception;

	public final boolean readBit() throws Exception {
		if (bits_left < 1) {
			// test end of buffer
			if (curBitPos - bufferStartBitPos >= bufferBitNum)
				this.fillBuffer(curBitPos, 1);
			// Reloads the cache word from the int holding curBitPos, shifted so that bit is on
			// top; bits_left counts the bits it still has.
			int bit_offset = (int) (curBitPos - bufferStartBitPos);
			int index = bit_offset / 32;
			int shift = bit_offset % 32;
			bits_left = 32 - shift;
			cur_int = intBuffer[index] << shift;
		}
		curBitPos++;
		bits_left--;
		boolean f = (cur_int & 0x80000000) != 0;
		cur_int = cur_int << 1;
		return f;
	}

	public final int readIntBits(int bitsToGet) throws Exception { // max 32 bits
		if (bitsToGet == 0)
			return 0;
		// Example: offset 40 with 10 bits gives index 1 and shift 8, so one shifted int is enough;
		// offset 40 with 30 bits needs 38 bits, so the low bits come from the next int.
		if (bits_left < bitsToGet) {
			if (curBitPos - bufferStartBitPos + bitsToGet > bufferBitNum)
				this.fillBuffer(curBitPos, bitsToGet);
			int bit_offset = (int) (curBitPos - bufferStartBitPos);
			int index = bit_offset / 32;
			int shift = bit_offset % 32;
			if (bitsToGet + shift <= 32) {
				cur_int = intBuffer[index] << shift;
				bits_left = 32 - shift;
			}
			else {
				cur_int = (intBuffer[index] << shift) | (intBuffer[index + 1] >>> (32 - shift));
				bits_left = 32;
			}
		}
		// For 32 bits the shifts below use a count of 0 or 32, which Java takes mod 32, so cur_int
		// is left unchanged; bits_left is then 0, so the next read reloads it.
		bits_left -= bitsToGet;
		curBitPos += bitsToGet;
		int r = cur_int >>> (32 - bitsToGet);
		cur_int = cur_int << bitsToGet;
		return r;
	}

	public final long readLongBits(int bitsToGet) throws Exception { // max 64 bits
		if (bitsToGet == 0)
			return 0;
		long result;
		bits_left = 0;
		// Locates the last bit of the field and builds the result backwards from its int: shift is
		// the number of bits after it in that int, and range tells whether the field spans one,
		// two or three ints. Example: offset 30 with 4 bits gives last bit 33, index 1, shift 30
		// and range 34, so two bits come from int 1 and two from int 0.
		int null_bit_pos = (int) (curBitPos - bufferStartBitPos + bitsToGet - 1);
		if (null_bit_pos >= bufferBitNum) {
			this.fillBuffer(curBitPos, bitsToGet);
			null_bit_pos = (int) (curBitPos - bufferStartBitPos + bitsToGet - 1);
		}
		int index = null_bit_pos / 32;
		int shift = 31 - null_bit_pos % 32;
		int range = shift + bitsToGet;
		if (range <= 32) {
			result = ((long) intBuffer[index] & 0xFFFFFFFFL) >>> shift;
		}
		else if (range <= 64) {
			result = (((long) intBuffer[index]) & 0xFFFFFFFFL) >>> shift | ((((long) intBuffer[index - 1]) & 0xFFFFFFFFL) << (32 - shift));
		}
		else {
			result = (((long) intBuffer[index]) & 0xFFFFFFFFL) >>> shift | ((((long) intBuffer[index - 1]) & 0xFFFFFFFFL) << (32 - shift)) | ((((long) intBuffer[index - 2]) & 0xFFFFFFFFL) << (64 - shift));
		}
		// Keeps only the low bitsToGet bits; for 64 bits the shift is 0 and nothing is removed.
		result &= 0xFFFFFFFFFFFFFFFFL >>> (64 - bitsToGet);
		curBitPos += bitsToGet;
		return result;
	}

	public final void seekBit(long bitPos) throws IOException {
		curBitPos = bitPos;
		bits_left = 0;
		// Seeking before the cached start empties the cache, so the next read calls fillBuffer;
		// forward seeks are caught by the range checks in the read methods.
		if (curBitPos < bufferStartBitPos) {
			bufferStartBitPos = 0;
			bufferBitNum = 0;
		}
	}

	public final long tellBit() {
		return curBitPos;
	}

	abstract public long getLength() throws Exception; // length in bits

	public void dispose() {
	}


	public final void skipBits(long bitsToSkip) {
		curBitPos += bitsToSkip;
		bits_left = 0;
	}

	/**
	 * The first bit is the sign and the other bitsToGet-1 bits are the magnitude, so the 4 bits
	 * 1011 read as -3.
	 */
	public final int readSignedBits(int bitsToGet) throws Exception {
		return bitsToGet == 0 ?
			0
			:
			readBit() ? -readIntBits(bitsToGet - 1) : readIntBits(bitsToGet - 1);
	}

	/**
	 * With 4 bits, 15 becomes 15-16 = -1, while 8, equal to 1<<3, stays 8.
	 */
	public final int readSignedBits2(int bitsToGet) throws Exception {
		if (bitsToGet == 0)
			return 0;
		long n = readLongBits(bitsToGet);
		if (n > 1L << (bitsToGet - 1))
			n = n - (1L << bitsToGet);
		return (int)n;
	}

	public final String readString(int len) throws Exception {
		// The length is in bytes and is compared in bits with what is left after the position.
		if (len < 0 || (long) len * 8L > this.getLength() - curBitPos)
			throw new EOFException("string length " + len + " exceeds available data");
		if (byteBuffer.length < len)  {
			int size = byteBuffer.length;
			while (size < len)
				size *= 2;
			byteBuffer = new byte[size];
		}
		byte[] data = new byte[len];
		// Bytes go through readIntBits, so a string need not start on a byte boundary.
		for (int i = 0; i < len; i++) {
			data[i] = (byte) this.readIntBits(8);
		}
		return new String(data, 0, len, "UTF-8");
	}

	public final String readString() throws Exception {
		int len = this.readIntBits(32);
		return this.readString(len);
	}

	public final String readSmallString() throws Exception {
		// A one-byte prefix limits the string to 255 bytes.
		int len = this.readIntBits(8);
		return this.readString(len);
	}

	@Override
	public String toString() {
		// Shows the byte index, then the bit within that byte.
		String pos = (int) (curBitPos / 8) + "#" + (curBitPos % 8);
		return pos + ": " + this.tellBit();
	}
}
