package com.galrodor.map.geomap.util.compression;

import java.io.IOException;
import java.io.RandomAccessFile;

public class NumberCompressorV2File { // compress a 32 bit int


	// unsigned int compression
	static public void writeCompressedUInt(RandomAccessFile file, int value) throws IOException {
		// Same bytes as NumberCompressorV2.writeCompressedUInt. The loop leaves shift one group
		// above the highest nonzero one, so it is lowered before each byte: for 300 it stops at 14
		// and writes 0x82 0x2C.
		int mask = 0;
		int shift;
		// shift stops above the highest used 7 bit group; int shifts wrap at 32
		for (shift = 7; shift < 32 && (value >>> shift) != 0; shift += 7) {
		}
		while (true) {
			shift -= 7;
			mask = (value >>> shift) & 127;
			if (shift == 0) {
				file.writeByte(mask);
				break;
			}
			else {
				file.writeByte(mask | 128);
			}
		}
	}

	static public int readCompressedUInt(RandomAccessFile file) throws IOException {
		int value = 0;
		int mask;
		do {
			mask = file.readUnsignedByte();
			value <<= 7;
			value |= (mask & 127);
		} while ((mask & 128) == 128);
		return value;
	}
}
