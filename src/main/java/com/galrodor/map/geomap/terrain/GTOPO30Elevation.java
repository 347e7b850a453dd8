/*
 * Loads an elevation grid from a text header plus a 16-bit sample file into the inherited tile
 * fields, and can write all or part of the grid back in the same layout. The header is read first
 * because it sets the grid size, extent and no-data value that the sample reader relies on.
 * Samples are read big-endian from the gzip file when present, else from the plain file. Rows
 * arrive north first and are stored bottom up, so row 0 is the southern edge, as the tile queries
 * expect; gradients and the height range are computed once all rows are in.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class GTOPO30Elevation extends ElevationTile
{
	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// The height scale must be set before load, because load computes the gradients from it.
		super.init(props, locator);
		load(props.getString("data"), locator);
	}

	public void setInterpolate(boolean value)
	{
		interpolate	= value;
	}

	public void load(ElevationTile tile) throws Exception
	{
		copyFrom(tile);
	}

	public void load(String location) throws Exception
	{
		// Resolves location through a FileResourceLocator with an empty base.
		load(location, new FileResourceLocator(""));
	}

	public void load(String location, StreamLocator locator) throws Exception
	{
		InputStream	header_stream, dem_in;

		Debug.output("loading elevation data '" + location + "'");

		header_stream = locator.getStream(location+".HDR");
		if (header_stream == null) throw new Exception("elevation header file '" + location + ".HDR' not found");

		try
		{
			loadHeader(header_stream);
		}
		finally
		{
			header_stream.close();
		}

		// The compressed file is tried first; the plain file is opened only when the locator finds
		// no compressed one.
		dem_in = locator.getStream(location+".DEM.gz");

		if (dem_in == null)
		{
			dem_in = locator.getStream(location+".DEM");
			if (dem_in == null) throw new Exception("elevation data file '" + location + ".DEM' not found");
		}
		else
		{
			// If wrapping fails, for instance on a bad gzip header, the raw stream is closed here,
			// because the finally block below does not cover it yet.
			InputStream	gz_in = dem_in;
			try
			{
				dem_in = new GZIPInputStream(gz_in);
			}
			catch (Exception e)
			{
				gz_in.close();
				throw e;
			}
		}

		try
		{
			loadElevationData(dem_in);
		}
		finally
		{
			dem_in.close();
		}
	}

	protected void loadElevationData(InputStream in) throws Exception
	{
		// Keeping data_width at most half of Integer.MAX_VALUE stops data_width*2, the row buffer
		// size, from overflowing.
		if ((data_width < 0) || (data_height < 0) || (data_width > Integer.MAX_VALUE/2))
			throw new Exception("invalid elevation data size " + data_width + "x" + data_height);

		final byte[]	row_block	= new byte[data_width*2];
		int				bytes_read, bytes_chunk, b1, b2;
		short			value;

		data_min	= Short.MAX_VALUE;
		data_max	= Short.MIN_VALUE;

		data		= new short[data_height][];

		// rows are stored from north to south, big endian
		for (int y=data_height-1;y>=0;y--)
		{
			data[y]	= new short[data_width];

			// read may return fewer bytes than asked, which is common for gzip streams, so it
			// repeats until the whole row is in.
			for (bytes_read=0;bytes_read<row_block.length;)
			{
				bytes_chunk	= in.read(row_block, bytes_read, row_block.length-bytes_read);
				if (bytes_chunk < 0) throw new Exception("unexpected end of elevation data");
				bytes_read	+= bytes_chunk;
			}

			for (int x=0;x<data_width;x++)
			{
				// Example: bytes 0x01 0x2C give 300, and 0xFF 0x38 give -200 after the cast to
				// short.
				b1		= ((int)row_block[2*x])&0xff;
				b2		= ((int)row_block[2*x+1])&0xff;

				value	= (short)((b1<<8)|b2);
				// Samples equal to the header's NODATA value become NO_HEIGHT_SHORT, so the tile
				// queries recognise them.
				if (value == gtopo_no_data)
				{
					value	= NO_HEIGHT_SHORT;
				} else
				{
					if (value < data_min)	data_min	= value;
					if (value > data_max)	data_max	= value;
				}

				data[y][x]	= value;
			}
		}

		computeGradients();
		computeMinMaxHeight();
	}

	/**
	 * Reads one byte at a time up to '\n' and drops it; at end of stream a partial last line is
	 * still returned, while an empty one yields null. A trailing '\r' stays in the line, but
	 * StringTokenizer treats it as a delimiter.
	 */
	private final static String readLine(InputStream in) throws Exception
	{
		String	result	= new String();
		int		value;

		for (;;)
		{
			value	= in.read();
			if (value < 0) return (result.length() == 0)?null:result;
			if (((char)value) == '\n') break;
			result	+= (char)value;
		}

		return result;
	}

	protected void loadHeader(InputStream in) throws Exception
	{
		String	line, name, value;
		StringTokenizer	tok;

		double	step_x = 0.0, step_y = 0.0, ul_x = 0.0, ul_y = 0.0;

		while ((line = readLine(in)) != null)
		{
			tok	= new StringTokenizer(line);
			// Only name-value pairs are used; a blank line has 0 tokens and is skipped with a
			// warning as well.
			if (tok.countTokens() != 2)	{
				Debug.warning("ignore invalid GTOPO30 header line: " + line);
				continue;
			}
			name	= tok.nextToken().toUpperCase();
			value	= tok.nextToken().toUpperCase();

			if (name.equals("NROWS"))
			{
				data_height	= Integer.parseInt(value);
			} else if (name.equals("NCOLS"))
			{
				data_width	= Integer.parseInt(value);
			} else if (name.equals("ULXMAP"))
			{
				ul_x	= new Double(value).doubleValue();
			} else if (name.equals("ULYMAP"))
			{
				ul_y	= new Double(value).doubleValue();
			} else if (name.equals("XDIM"))
			{
				step_x	= new Double(value).doubleValue();
			} else if (name.equals("YDIM"))
			{
				step_y	= new Double(value).doubleValue();
			} else if (name.equals("NODATA")) {
				gtopo_no_data = (short)Integer.parseInt(value);
			} else continue;
		}

		// ULYMAP is the upper edge, so min_y lies one full height below it. Example: NROWS 100,
		// YDIM 0.5 and ULYMAP 60 give height 50 and min_y 10.
		width	= data_width*step_x;
		height	= data_height*step_y;
		min_x	= ul_x;
		min_y	= ul_y-height;
	}

	public void write(String name) throws Exception
	{
		// Integer arguments select the protected index overload, which exports the whole grid.
		write(name, 0, 0, data_width-1, data_height-1);
	}

	public void write(String name, double x1, double y1, double x2, double y2)
		throws Exception
	{
		if (x1 < min_x || x1 > min_x + width)
			throw new Exception("Out of bounds");
		else if (y1 < min_y || y1 > min_y + height)
			throw new Exception("Out of bounds");
		else if (x2 < min_x || x2 > min_x + width)
			throw new Exception("Out of bounds");
		else if (y2 < min_y || y2 > min_y + height)
			throw new Exception("Out of bounds");

		// Extent coordinates become sample indices; the upper ones are clamped because a
		// coordinate on the right edge maps one past the last index. Example: data_width 100,
		// width 50, min_x 0 and x2 50 give 100, clamped to 99.
		int min_col = (int)(data_width * (x1 - min_x) / width);
		int min_row = (int)(data_height * (y1 - min_y) / height);
		int max_col = Math.min((int)(data_width * (x2 - min_x) / width), data_width - 1);
		int max_row = Math.min((int)(data_height * (y2 - min_y) / height), data_height - 1);
		write(name, min_col, min_row, max_col, max_row);
	}

	protected void write(String name,
										int min_col, int min_row,
										int max_col, int max_row)
		throws Exception
	{
		writeHeader(name + ".HDR", min_col, min_row, max_col, max_row);
		writeData(name + ".DEM", min_col, min_row, max_col, max_row);
	}

	protected void writeHeader(String file,
														int min_col, int min_row,
														int max_col, int max_row)
		throws Exception
	{
		PrintStream out = new PrintStream(new FileOutputStream(file));
		out.println("NCOLS " + (max_col - min_col + 1));
		out.println("NROWS " + (max_row - min_row + 1));
		out.println("NODATA -32768");
		out.println("ULXMAP " + (min_x + (((double)min_col / (double)data_width) * width)));
		// The top edge of the exported block lies above row max_row, hence max_row+1.
		out.println("ULYMAP " + (min_y + (((double)(max_row + 1) / (double)data_height) * height)));
		out.println("XDIM " + (width / (double)data_width));
		out.println("YDIM " + (height / (double)data_height));
		out.close();
	}

	protected void writeData(String file,
														int min_col, int min_row,
														int max_col, int max_row)
		throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			// Rows go out from max_row down to min_row, each sample high byte first, which is the
			// north-first big-endian order loadElevationData reads back.
			for (int row = max_row; row >= min_row; row--)
				for (int col = min_col; col <= max_col; col++)
				{
					short value = data[row][col];
					out.write((value >> 8) & 0xff);
					out.write(value & 0xff);
				}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Replaced by the header's NODATA line when one is present.
	 */
	short	gtopo_no_data	= -32768;

}
