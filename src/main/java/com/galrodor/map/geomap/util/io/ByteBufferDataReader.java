/*
 * Adapts a ByteBuffer to DataReader with its own byte cursor. read advances the cursor by the
 * count actually copied, so reads at or past the end return 0. seek sets the cursor without
 * checking it.
 */
package com.galrodor.map.geomap.util.io;

public class ByteBufferDataReader extends DataReader {


	public ByteBuffer byte_buffer = null;
	int position = 0;


	public ByteBufferDataReader(ByteBuffer byte_buffer) {
		this.byte_buffer = byte_buffer;
	}


	@Override
	public int read(byte[] buffer, int offset, int num) throws Exception {
		int bytes_read = this.byte_buffer.readBytes(position, buffer, offset, num);
		this.position += bytes_read;
		return bytes_read;
	}


	@Override
	public void seek(int pos) throws Exception {
		this.position = pos;
	}


	@Override
	public int size() {
		return this.byte_buffer.getByteSize();
	}


	@Override
	public int tell() {
		return this.position;
	}
}
