/*
 * Loads one SRTM elevation tile, a one-degree square at the given integer degrees, from a zipped
 * .hgt file into a 1201 by 1201 grid of 16-bit heights. The constructor runs init and then load.
 * Any failure is printed rather than rethrown and leaves valid false. load finds the file, decodes
 * it row by row, then derives gradients and the height range.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

class SRTMTile extends ElevationTile
{
	// file format constants
	public static final int	SRTM1_COL_NUM	= 3601;
	public static final int	SRTM1_ROW_NUM	= 3601;
	public static final int	SRTM3_COL_NUM	= 1201;
	public static final int	SRTM3_ROW_NUM	= 1201;
	public static final short SRTM_NO_DATA	= -32768;

	/**
	 * Becomes true only when init and load both complete; it stays false for a missing or
	 * truncated file.
	 */
	boolean valid = false;

	// creator (takes coordinates as integer degrees)
	public SRTMTile(SDFNode props, StreamLocator locator, String[] dirs, int level, int x, int y)
	{
		// set heightfield dimensions
		data_width = SRTM3_COL_NUM;
		data_height = SRTM3_ROW_NUM;
		// set coordinates
		min_x = x;
		min_y = y;
		width = 1.0;
		height = 1.0;
		// load the file
		try
		{
			init(props, locator);
			load(locator, dirs, level, x, y);
			valid = true;
		}
		catch(Exception e)
		{
			System.out.println("Warning: could not load srtm tile for coordinates " + "(" + x + "," + y + ")" + " (" + e.getMessage() + ")");
			e.printStackTrace();
		}
	}

	// load the srtm file
	void load(StreamLocator locator, String[] dirs, int level, int x, int y)
		throws Exception
	{
		// File strings
		String ew, ns;
		if(x >= 0) ew = "E"; else ew = "W";
		if(y >= 0) ns = "N"; else ns = "S";
		int xa = Math.abs(x);
		int ya = Math.abs(y);
		// Longitude is zero-padded to three digits and latitude to two, so x=-7, y=45 gives
		// "N45W007.hgt.zip".
		String ew_val = "" + xa/100 + (xa%100)/10 + xa%10;
		String ns_val = "" + ya/10 + ya%10;

		// construct the filename
		String filename = ns + ns_val + ew + ew_val + ".hgt.zip";

		// open the file
		File file = null;
		for(int i=0 ; i<dirs.length ; i++)
		{
			// The locator must be a FileLocator, and the first directory that yields a file is
			// used.
			file  = ((FileLocator) locator).getFile(dirs[i] + "/" + filename);
			if(file != null) break;
		}
		if(file == null) throw new Exception("file '" + filename + "' not found");

		FileInputStream file_in = new FileInputStream(file);
		ZipInputStream in = new ZipInputStream(file_in);
		try
		{
			in.getNextEntry();

			// read row by row
			byte[] row_block = new byte[data_width * 2];
			data_min = Short.MAX_VALUE;
			data_max = SRTM_NO_DATA;
			data = new short[data_height][];
			// Rows are filled from the last index down, so the first row in the file lands at
			// data[data_height-1].
			for(int j=data_height-1 ; j>=0 ; j--)
			{
				// allocate row memory
				data[j] = new short[data_width];

				// read block
				int len = 0;
				// A read may return fewer bytes than asked, so this loops until the full 2402-byte
				// row is in; end of stream mid-row is an error.
				while(len < row_block.length)
				{
					int r = in.read(row_block, len, row_block.length - len);
					if(r < 0) throw new Exception("unexpected end of file '" + filename + "'");
					len += r;
				}

				// parse row data (big-endian 16 bit samples)
				for(int i=0 ; i<data_width ; i++)
				{
					// Masking stops sign extension of each byte; bytes 0x01 and 0x2C combine to
					// 300.
					int h = (((int) row_block[i*2]) & 0x000000FF);
					int l = (((int) row_block[i*2+1]) & 0x000000FF);
					short height = (short) ((h << 8)|l);
					if(height == SRTM_NO_DATA) height = SRTM_NO_DATA;
					data[j][i] = height;
				}			
			}
		}
		finally
		{
			in.close();
		}

		// Both run only after every row has been filled.
		computeGradients();
		computeMinMaxHeight();
	}

	public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer data)
	{
		return super.getHeightField(bb, widthGradients, data);
	}
}
