/*
 * Stores a growable byte sequence as equal-size banks, so growing copies only the outer array,
 * never stored bytes. byte_size is the used length, and setByteSize derives the bank count from
 * it. Data comes in through fillFromStream or appendBytes and goes out through readBytes, which
 * ByteBufferDataReader wraps.
 */
package com.galrodor.map.geomap.util.io;

import java.io.IOException;
import java.io.InputStream;

public class ByteBuffer {


	protected int bank_size = 0;
	protected byte[][] banks = null;
	protected int byte_size = 0;


	public ByteBuffer(int bank_size) {
		this.bank_size = bank_size;
	}


	public ByteBuffer(int bank_size, int bank_num) {
		this.bank_size = bank_size;
		this.setBankNum(bank_num);
	}


	public ByteBuffer() {
		this(65535);
	}


	public byte[][] getBanks() {
		return banks;
	}


	public int getByteSize() {
		return byte_size;
	}


	public void setByteSize(int byte_size) {
		// Rounds up: 100000 bytes in 65535-byte banks need (65535+99999)/65535 = 2 banks.
		this.setBankNum((this.bank_size + byte_size - 1) / this.bank_size);
		this.byte_size = byte_size;
	}


	public int getBankSize() {
		return bank_size;
	}


	public void setBankSize(int bank_size) {
		// Existing banks have the old size, so all data is dropped.
		this.release();
		this.bank_size = bank_size;
	}


	public int getBankNum() {
		return banks == null ? 0 : banks.length;
	}


	public void setBankNum(int num) {
		if (banks == null) {
			// The first allocation makes num zeroed banks; later calls keep existing banks up to
			// num, then add zeroed ones or drop the tail.
			banks = new byte[num][bank_size];
		}
		else if (num != banks.length) {
			byte[][] new_banks = new byte[num][];
			System.arraycopy(banks, 0, new_banks, 0, Math.min(banks.length, new_banks.length));
			for (int i = banks.length; i < new_banks.length; i++)
				new_banks[i] = new byte[bank_size];
			banks = new_banks;
		}
	}


	public void release() {
		banks = null;
		byte_size = 0;
	}


	public void fillFromStream(InputStream in) throws IOException {
		this.release();
		byte[] buffer = new byte[this.bank_size];
		int bytes_read;
		while (true) {
			int sum_bytes_read = 0;
			// Fills one whole bank-sized chunk unless the stream ends; a short chunk becomes the
			// last bank, and the next pass reads nothing and stops.
			do {
				bytes_read = in.read(buffer, sum_bytes_read, buffer.length - sum_bytes_read);
				if (bytes_read < 0)
					break ;
				sum_bytes_read += bytes_read;
			} while (sum_bytes_read < buffer.length);
			if (sum_bytes_read == 0)
				break ;
			setBankNum(this.getBankNum() + 1);
			byte[] bank = this.banks[this.banks.length - 1];
			System.arraycopy(buffer, 0, bank, 0, sum_bytes_read);
			this.byte_size += sum_bytes_read;
		}
	}


	public void appendBytes(byte[] bytes, int offset, int num) {
		int old_size = this.byte_size;
		this.setByteSize(this.byte_size + num);
		byte value;
		for (int i = 0; i < num; i++) {
			value = bytes[offset + i];
			int byte_pos = old_size + i;
			// Byte 70000 with 65535-byte banks lands in bank 1 at offset 4465.
			byte[] bank = this.banks[byte_pos / this.bank_size];
			byte_pos = byte_pos % this.bank_size;
			bank[byte_pos] = value;
		}
	}


	public int readBytes(int position, byte[] buffer, int offset, int num) {
		// Clamps to the used size, so a position at or past the end yields 0.
		if (position + num > this.byte_size)
			num = this.byte_size - position;
		if (num <= 0)
			return 0;
		int start_offset = offset;
		while (num > 0) {
			byte[] bank = this.banks[position / this.bank_size];
			int byte_pos = position % this.bank_size;
			// Each pass copies at most the rest of the current bank.
			int bytes_copied = this.bank_size - byte_pos;
			if (bytes_copied > num)
				bytes_copied = num;
			System.arraycopy(bank, byte_pos, buffer, offset, bytes_copied);
			num -= bytes_copied;
			offset += bytes_copied;
			position += bytes_copied;
		}
		return offset - start_offset;
	}
}
