/*
 * Encodes and decodes variable-length integers and length-prefixed UTF-8 strings, reading either
 * from a DataBuffer's byte array and position or from a DataReader. Numbers are split into 7-bit
 * groups written most significant first, and every byte but the last carries the 128 continuation
 * flag. Signed values are first mapped to non-negative ones by shifting left and inverting
 * negatives, so the low bit holds the sign. Strings are a compressed unsigned byte length followed
 * by that many UTF-8 bytes. Each read advances the position or reader past exactly what it
 * consumed, so reads must follow the order of the writes.
 */
package com.galrodor.map.geomap.util.compression;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.holder.CharArrayHolder;
import com.galrodor.map.geomap.util.io.DataReader;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/*
	Uses one's complement for writing signed integer data.
*/
public class NumberCompressorV2 {


	/**
	 * Rejects a decoded byte length that is negative, which can happen once the 7-bit groups
	 * overflow an int, or that is larger than the bytes left after the position.
	 */
	private static void checkStringLength(int num, int available) {
		if (num < 0 || num > available)
			throw new IndexOutOfBoundsException("string length " + num + " exceeds available data " + available);
	}

	// unsigned int compression
	static public void writeCompressedUInt(DataBuffer buffer, int value) {
		int mask = 0;
		int shift;
		int number = value;
		// Finds the shift of the highest non-empty 7-bit group; for 0 to 127 the loop stops at
		// shift 0, so one byte is written.
		for (shift = 0; true; shift += 7) {
			number = number >>> 7;
			if (number == 0) break;
		}
		// Example 300: the loop above stops at shift 7 because 300>>>14 is 0, so this writes
		// (300>>>7)&127 = 2 with the flag as 130, then 300&127 = 44.
		while (true) {
			mask = (value >>> shift) & 127;
			if (shift == 0) {
				buffer.writeByte(mask);
				break;
			}
			else {
				buffer.writeByte(mask | 128);
			}
			shift -= 7;
		}
	}

	static public void writeCompressedSInt(DataBuffer buffer, int value) {
		// -1 becomes ~(-2) = 1 and 3 becomes 6, so small magnitudes of either sign stay short; the
		// signed readers undo this from the low bit.
		writeCompressedUInt(buffer, value >= 0 ? value << 1 : ~(value << 1));
	}

	static public void writeCompressedULong(DataBuffer buffer, long value) {
		long mask = 0;
		int shift;
		long number = value;
		for (shift = 7; true; shift += 7) {
			number = number >>> 7;
			if (number == 0) break;
		}
		while (true) {
			mask = (value >>> shift) & 127;
			if (shift == 0) {
				buffer.writeByte((int)mask);
				break;
			}
			else {
				buffer.writeByte((int)mask | 128);
			}
			shift -= 7;
		}
	}

	static public void writeCompressedSLong(DataBuffer buffer, long value) {
		writeCompressedULong(buffer, value >= 0 ? value << 1 : ~(value << 1));
	}

	/**
	 * The length counts UTF-8 bytes, not chars. If the encoding lookup fails, only the trace is
	 * printed and nothing is written.
	 */
	static public void writeCompressedString(DataBuffer buffer, String value) {
		try {
			byte[] data = value.getBytes("UTF-8");
			NumberCompressorV2.writeCompressedUInt(buffer, data.length);
			buffer.writeBytes(data);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	static public int readCompressedUInt(DataBuffer buffer) {
		int value = 0;
		int mask;
		do {
			// Array bytes are signed, but only the low 8 bits are used, so sign extension does not
			// matter: 130 then 44 rebuilds (2<<7)|44 = 300. Reading past the array throws
			// ArrayIndexOutOfBoundsException.
			mask = buffer.data[buffer.position++];
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return value;
	}

	static public int readCompressedSInt(DataBuffer buffer) {
		int value = 0;
		int mask;
		do {
			mask = buffer.data[buffer.position++];
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		// Odd values were negative: 5 gives ~(5>>>1) = -3, while 6 gives 3.
		return (value & 1) == 1 ? ~(value >>> 1) : value >>> 1;
	}

	static public long readCompressedULong(DataBuffer buffer) {
		long value = 0;
		int mask;
		do {
			mask = buffer.data[buffer.position++];
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return value;
	}

	static public long readCompressedSLong(DataBuffer buffer) {
		long value = 0;
		int mask;
		do {
			mask = buffer.data[buffer.position++];
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return (value & 1L) == 1L ? ~(value >>> 1L) : value >>> 1L;
	}

	static public String readCompressedString(DataBuffer buffer) {
		try {
			String value = null;
			int mask;
			int num = 0;
			do {
				mask = buffer.data[buffer.position++];
				num = (num << 7) | (mask & 127);
			} while ((mask & 128) == 128);
			// No length check is made here; the String constructor throws if num runs past the
			// array, and the position moves only after decoding succeeds.
			value = new String(buffer.data, buffer.position, num, "UTF-8");
			buffer.position += num;
			return value;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	static public String readCompressedString(DataBuffer buffer, CharArrayHolder chars_holder) {
		int mask;
		int num = 0;
		do {
			mask = buffer.data[buffer.position++];
			num = (num << 7) | (mask & 127);
		} while ((mask & 128) == 128);
		checkStringLength(num, buffer.data.length - buffer.position);
		// The holder's array must be non-null, and it is replaced by a larger one when shorter
		// than num. num bytes never yield more than num chars, because one to three bytes give one
		// char and four bytes give two.
		char[] chars = chars_holder.value;
		if (chars.length < num)
			chars = chars_holder.value = new char[num];
		int k = 0;
		int i = buffer.position;
		for (num += i; i < num; ) {
			if ((buffer.data[i] & 0x80) == 0) // U0000 - U007F
				chars[k++] = (char)buffer.data[i++];
			else if ((buffer.data[i] & 0xE0) == 0xC0) { // U0080 - U07FF
				// Two-byte form: C3 A9 gives (3<<6)|0x29 = 0xE9.
				chars[k++] = (char)(
					((buffer.data[i] & 0x1F) << 6 | (buffer.data[i + 1] & 0x3F))
				);
				i += 2;
			}
			else if ((buffer.data[i] & 0xF0) == 0xE0) { // U0800 - UFFFF
				chars[k++] = (char)(
					(buffer.data[i] & 0xF) << 12 | (buffer.data[i + 1] & 0x3F) << 6 | (buffer.data[i + 2] & 0x3F)
				);
				i += 3;
			}
			else if (!((buffer.data[i] & 0xF8) == 0xF0)) { // is not U10000 - U1FFFFF
				i++;
				continue ;
			}
			else { // U10000 - U1FFFFF
				int cp = (buffer.data[i] & 0x7) << 18 | (buffer.data[i + 1] & 0x3F) << 12 | (buffer.data[i + 2] & 0x3F) << 6 | (buffer.data[i + 3] & 0x3F);
				// A code point above FFFF becomes a surrogate pair: 0x1F600 gives 0xD800+0x3D =
				// 0xD83D and 0xDC00+0x200 = 0xDE00.
				chars[k++] = (char)(0xD800 + ((cp - 0x10000) >>> 10));
				chars[k++] = (char)(0xDC00 + (cp & 0x3FF));
				i += 4;
			}
		}
		// The position ends after the last decoded sequence, and the returned String holds only
		// the k chars written.
		buffer.position = i;
		return new String(chars, 0, k);
	}

	static public char[] readCompressedChars(DataBuffer buffer) {
		int mask;
		int num = 0;
		do {
			mask = buffer.data[buffer.position++];
			num = (num << 7) | (mask & 127);
		} while ((mask & 128) == 128);
		checkStringLength(num, buffer.data.length - buffer.position);
		// The array has one slot per byte, so for non-ASCII text the entries after the k decoded
		// chars stay zero; its length is not the char count.
		char[] chars = new char[num];
		int k = 0;
		int i = buffer.position;
		for (num += i; i < num; ) {
			if ((buffer.data[i] & 0x80) == 0) // U0000 - U007F
				chars[k++] = (char)buffer.data[i++];
			else if ((buffer.data[i] & 0xE0) == 0xC0) { // U0080 - U07FF
				chars[k++] = (char)(
					((buffer.data[i] & 0x1F) << 6 | (buffer.data[i + 1] & 0x3F))
				);
				i += 2;
			}
			else if ((buffer.data[i] & 0xF0) == 0xE0) { // U0800 - UFFFF
				chars[k++] = (char)(
					(buffer.data[i] & 0xF) << 12 | (buffer.data[i + 1] & 0x3F) << 6 | (buffer.data[i + 2] & 0x3F)
				);
				i += 3;
			}
			else if (!((buffer.data[i] & 0xF8) == 0xF0)) { // is not U10000 - U1FFFFF
				i++;
				continue ;
			}
			else { // U10000 - U1FFFFF
				int cp = (buffer.data[i] & 0x7) << 18 | (buffer.data[i + 1] & 0x3F) << 12 | (buffer.data[i + 2] & 0x3F) << 6 | (buffer.data[i + 3] & 0x3F);
				chars[k++] = (char)(0xD800 + ((cp - 0x10000) >>> 10));
				chars[k++] = (char)(0xDC00 + (cp & 0x3FF));
				i += 4;
			}
		}
		buffer.position = i;
		return chars;
	}

	static public void skipCompressedString(DataBuffer buffer) {
		int mask;
		int num = 0;
		do {
			mask = buffer.data[buffer.position++];
			num = (num << 7) | (mask & 127);
		} while ((mask & 128) == 128);
		// Moves past the string bytes without decoding them or checking them against the data
		// size.
		buffer.position += num;
	}

	static public int readCompressedUInt(DataReader reader) throws Exception {
		int value = 0;
		int mask;
		do {
			// Same decoding as the DataBuffer versions, but each byte is pulled from the reader,
			// which advances it.
			mask = reader.readByte();
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return value;
	}

	static public int readCompressedSInt(DataReader reader) throws Exception {
		int value = 0;
		int mask;
		do {
			mask = reader.readByte();
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return (value & 1) == 1 ? ~(value >>> 1) : value >>> 1;
	}

	static public long readCompressedULong(DataReader reader) throws Exception {
		long value = 0;
		int mask;
		do {
			mask = reader.readByte();
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return value;
	}

	static public long readCompressedSLong(DataReader reader) throws Exception {
		long value = 0;
		int mask;
		do {
			mask = reader.readByte();
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return (value & 1L) == 1L ? ~(value >>> 1L) : value >>> 1L;
	}

	static public String readCompressedString(DataReader reader) throws Exception {
		try {
			String value = null;
			int num = NumberCompressorV2.readCompressedUInt(reader);
			// The length is checked against the bytes left before allocating, so a corrupt length
			// cannot request a huge array.
			if (num < 0 || num > reader.size() - reader.tell())
				throw new EOFException("string length " + num + " exceeds available data");
			{
				byte[] data = new byte[num];
				int bytes_read = 0;
				// read may return fewer bytes than asked, so it is repeated until the array is
				// full.
				while (bytes_read < data.length) {
					bytes_read += reader.read(data, bytes_read, data.length - bytes_read);
				}
				value = new String(data, "UTF-8");
			}
			return value;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
