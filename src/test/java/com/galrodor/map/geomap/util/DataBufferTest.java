/*
 * Unit tests for the byte buffer and file helpers. They cover a compressed-number round trip,
 * overwriting a byte inside written data, inserting one buffer into another, reading a big-endian
 * int through FileDataReader, and copying an overlapping block within one file. The
 * TemporaryFolder rule gives each test fresh files that are deleted afterwards.
 */
package com.galrodor.map.geomap.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.map.geomap.util.io.FileDataReader;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataBufferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compressedLongRoundTrip() {
		DataBuffer buffer = new DataBuffer();
		NumberCompressor.writeCompressedSLong(buffer, 1129477668);
		assertEquals(5, buffer.getSize());
		assertArrayEquals(new byte[] { (byte) 0xC8, (byte) 0xD8, (byte) 0x93, (byte) 0xB5, 0x08 },
				java.util.Arrays.copyOf(buffer.data, buffer.size));
		// Writing leaves the position at the end, so it must be rewound before the value can be
		// read back.
		buffer.setPosition(0);
		assertEquals(1129477668L, NumberCompressor.readCompressedSLong(buffer));
		// No data remains, so the read consumed exactly the five bytes that were written.
		assertEquals(false, buffer.hasMoreData());
	}

	@Test
	public void patchingKeepsSizeAndInsertShifts() {
		DataBuffer buffer = new DataBuffer(2);
		// Skipping byte 0 puts the int at bytes 1 to 4, which gives the size of 5 checked below.
		buffer.writeSkip(1);
		buffer.writeInt(0x04030201);
		buffer.setPosition(0);
		// Overwrites byte 0 after rewinding, so the position moves from 0 to 1 while the size
		// stays 5.
		buffer.writeByte(7);
		// The patch leaves the high-water mark where the writes reached.
		assertEquals(5, buffer.getSize());
		assertEquals(1, buffer.getPosition());

		DataBuffer prefix = new DataBuffer();
		prefix.writeByte(9);
		// A one-byte prefix inserted at offset 0 shifts everything up by one: size goes from 5 to
		// 6 and position from 1 to 2.
		buffer.insertDataBuffer(prefix, 0);
		assertEquals(6, buffer.getSize());
		assertEquals(2, buffer.getPosition());
		buffer.setPosition(0);
		assertEquals(9, buffer.readByte());
		assertEquals(7, buffer.readByte());
		// The int reads back unchanged after the shift, so the insert moved all four of its bytes
		// together.
		assertEquals(0x04030201, buffer.readInt());
	}

	@Test
	public void dataReaderReadsIntBigEndian() throws Exception {
		File file = tmp.newFile("int.bin");
		RandomAccessFile rafile = new RandomAccessFile(file, "rw");
		// RandomAccessFile.writeInt writes big-endian, so getting the same value back shows that
		// FileDataReader reads in that order.
		rafile.writeInt(-123456789);
		rafile.close();
		FileDataReader reader = new FileDataReader(file);
		assertEquals(-123456789, reader.readInt());
		reader.dispose();
	}

	@Test
	public void copyFileBlockMovesOverlappingRangeUp() throws Exception {
		byte[] content = new byte[200000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i % 251);
		RandomAccessFile rafile = new RandomAccessFile(tmp.newFile("block.bin"), "rw");
		rafile.write(content);
		// Source 0..150000 and target 1000..151000 overlap, so a copy running front to back would
		// overwrite source bytes before reading them.
		FileTools.copyFileBlock(rafile, 0, rafile, 1000, 150000);

		byte[] moved = new byte[150000];
		rafile.seek(1000);
		rafile.readFully(moved);
		rafile.close();
		// The target range must hold the original first 150000 bytes.
		assertArrayEquals(java.util.Arrays.copyOf(content, 150000), moved);
	}
}
