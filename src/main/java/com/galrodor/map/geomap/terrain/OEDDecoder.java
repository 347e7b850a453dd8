/*
 * Rebuilds 16-bit samples from a nibble-packed delta stream. The first byte is a multiplier. Each
 * later code, one nibble, two nibbles or a 16-bit escape, gives a difference from the previous
 * value. The running sum times the multiplier is stored, and alignment lets a code start mid-byte.
 */
package com.galrodor.map.geomap.terrain;

/**
 *	OED decoder
 */
public class OEDDecoder 
{
	public static final void decode(byte[] stream, short[] data)
	{
		int	idx = 0;
		int b = 0;
		// true if the lower nibble of 'b' is still pending
		boolean alignment = false;
		int	prec = stream[idx++];
		int	last_value = 0;
		for (int i=0 ; i<data.length ; i++)
		{
			int	value;
			
			if (alignment)
			{
				if (b < 8)
				{
					value = b - 3;
					alignment = false;
				}
				else if (b < 15)
				{
					int nx = stream[idx++] & 0xff;
					value = ((b << 4) | (nx >>> 4)) - 183;
					b = nx & 0xf;
				}
				else
				{
					value = (stream[idx++]&0xff) << 8;
					value |= stream[idx++] & 0xff;
					alignment = false;
				}
			}
			else
			{
				b = stream[idx++] & 0xff;
				
				if (b < 128)
				{
					// Byte 0x52 gives 5 - 3 = 2 and leaves nibble 2 pending, which is read next as
					// 2 - 3 = -1.
					value = (b >>> 4) - 3;
					b &= 0xf;
					alignment = true;
				}
				else if (b < 240)
				{
					value = b - 183;
				}
				else
				{
					value = (b & 0xf) << 12;
					value |= (stream[idx++]&0xff) << 4;
					b = stream[idx++] & 0xff;
					value |= b >>> 4;
					b &= 0xf;
					alignment = true;
				}
			}

			value += last_value;
			data[i] = (short)(value * prec);
			last_value = value;
		}
	}
}
