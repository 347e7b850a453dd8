/*
 * Copies an SQLite tile database to a new file while re-encoding each elevation tile in the
 * bigtile table. convert() recreates the source schema in the target, copies mapinfo with
 * tileFormat replaced by the target format, then decodes each tile through readElevationData and
 * encodes it through writeElevationData. sourceFormat, targetFormat and precision are instance
 * state set in convert() and read by both codec methods, so those two must run only after
 * convert() has read mapinfo. The count fields tally the size classes chosen by the "oed" encoder
 * and are printed at the end.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class ElevationConverter
	{
	String targetFormat = null;
	String sourceFormat	= null;
	Connection databaseIn = null;
	Connection databaseOut = null;
	int tileWidth	= 0;
	int tileHeight	= 0;
	/**
	 * Divisor applied to elevations by the "oed" encoder and written as its first byte.
	 */
	int precision	= 1;

	public void convert(CommandLineArgs cmd_line) throws Exception
		{
		String source		= cmd_line.getParamValue("source");
		String target		= cmd_line.getParamValue("target");
		targetFormat		= cmd_line.getParamValue("target-format");
		if( targetFormat == null )
			targetFormat	= "raw";
		sourceFormat		= null;
		if( cmd_line.isParamSet("precision") )
			precision = Integer.parseInt(cmd_line.getParamValue("precision"));

		// open input
		Class.forName("org.sqlite.JDBC");
		// The source connection opens before the try, so the finally block can close it
		// unconditionally; the target may still be null there if opening it failed.
		databaseIn = DriverManager.getConnection("jdbc:sqlite:" + source);
		try
			{
		// open output
		File f = new File(target);
		// The target is deleted first so the copied CREATE TABLE statements run against an empty
		// database.
		if( f.exists() )
			f.delete();
		databaseOut = DriverManager.getConnection("jdbc:sqlite:" + target);
		Statement statementIn = databaseIn.createStatement();

		// copy structure
		ResultSet rs = statementIn.executeQuery("SELECT sql FROM sqlite_master WHERE type='table';");
		Statement statementOut = databaseOut.createStatement();
		while( rs.next() )
			{
			String sql = rs.getString(1);
			statementOut.executeUpdate(sql + ";");
			}

		// copy map info
		Hashtable<String,String> mapInfo = new Hashtable<String,String>();
		PreparedStatement infoStatement = databaseOut.prepareStatement("INSERT INTO mapinfo VALUES (?, ?);");
		rs = statementIn.executeQuery("SELECT property,value FROM mapinfo;");
		while( rs.next() )
			{
			String property = rs.getString(1);
			String value	= rs.getString(2);

			// The stored tile format describes the converted tiles, so the source value is kept in
			// sourceFormat and the target format is written instead.
			if( property.equals("tileFormat") )
				{
				sourceFormat = value;
				value = targetFormat;
				}

			infoStatement.setString(1, property);
			infoStatement.setString(2, value);
			infoStatement.executeUpdate();

			mapInfo.put(property, value);
			}
		rs.close();
		// Both keys must be present in mapinfo as integers, or parsing throws and the connections
		// are closed by the finally block.
		tileWidth		= Integer.parseInt(mapInfo.get("tileWidth"));
		tileHeight		= Integer.parseInt(mapInfo.get("tileHeight"));

		// convert tiles
		rs = statementIn.executeQuery("SELECT id, tile, modified FROM bigtile;");
		PreparedStatement ps = databaseOut.prepareStatement("INSERT INTO bigtile VALUES (?, ?, ?);");
		while(rs.next())
			{
			long id			= rs.getLong(1);
			byte[] tile		= rs.getBytes(2);
			long modified	= rs.getLong(3);

			// convert
			short[] elevation	= readElevationData(tile);
			byte[] converted	= writeElevationData(elevation);

			// write
			ps.setLong(1, id);
			ps.setBytes(2, converted);
			ps.setLong(3, modified);
			ps.execute();
			}
		rs.close();

		statementOut.close();
		ps.close();
		infoStatement.close();
		statementIn.close();
			}
		finally
			{
			if( databaseOut != null )
				databaseOut.close();
			databaseIn.close();
			}

		System.out.println(" 4 : " + count4);
		System.out.println(" 8 : " + count8);
		System.out.println("20 : " + count20);
		// Sizes are counted in nibbles (1, 2 and 5 per sample) and halved to an approximate byte
		// count; e.g. 10, 4 and 2 samples give (10+8+10)/2 = 14.
		System.out.println("sum : " + (count4 + count8*2 + count20*5)/2);
		}

	/**
	 * These tallies accumulate across all tiles and are never reset, so a second convert() on the
	 * same instance adds to them.
	 */
	int count4 = 0;
	int count8 = 0;
	int count20 = 0;

	/**
	 * Decodes only "png" tiles, taking the 16-bit unsigned-short raster buffer directly as the
	 * elevation samples; any other source format returns null.
	 */
	short[] readElevationData(byte[] tile) throws Exception
		{
		short[] elevation = null;

		if( sourceFormat.equals("png") )
			{
			ByteArrayInputStream in = new ByteArrayInputStream(tile);
			BufferedImage image = ImageIO.read(in);
			DataBufferUShort data = (DataBufferUShort)image.getData().getDataBuffer();
			elevation = data.getData();
			}

		return elevation;
		}

	byte[] writeElevationData(short[] elevation)
		{
		byte[] result = null;

		// "raw" stores each sample as two bytes, low byte first; e.g. 0x1234 becomes 0x34, 0x12.
		if( targetFormat.equals("raw") )
			{
			result = new byte[elevation.length * 2];
			int i=0;
			for(int k=0; k<elevation.length; k++)
				{
				short e = elevation[k];
				result[i++] = (byte)(e & 0xff);
				result[i++] = (byte)((e>>>8) & 0xff);
				}
			}
		else if( targetFormat.equals("oed") )
			{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int pendingNibble = 0;
			boolean halfByteWrite = false;

			int last = 0;

			baos.write(precision);

			for(int k=0; k<elevation.length; k++)
				{
				int e = elevation[k];
				// Elevations are clamped at -100 before scaling; the division truncates toward
				// zero, e.g. 25 with precision 10 becomes 2.
				if( e < -100 )
					e = -100;

				// scale
				e = e / precision;

				// difference to last value
				int diff = e - last;

				// Deltas -3..4 fit one nibble as 3+diff, 0..7, so its top bit is clear; e.g. diff
				// 2 gives 5, and a following diff -1 gives 2, completing the byte 0x52.
				if( -4 < diff && diff <= 4 )
					{
					// 4 bit
					int c = 3+diff;

					if( halfByteWrite )
						{
						baos.write(pendingNibble | c);
						}
					else
						{
						pendingNibble = c<<4;
						}

					if( halfByteWrite )
						halfByteWrite = false;
					else
						halfByteWrite = true;

					count4++;
					}
				else if( -56 < diff && diff <= 56 )
					{
					// 8 bit
					int c = 0x80 | (55+diff);

					// When a nibble is pending, the code's high nibble completes that byte and its
					// low nibble becomes the new pending upper half, so the alignment state does
					// not change.
					if( halfByteWrite )
						{
						baos.write((c >>>4) | pendingNibble);
						pendingNibble = (c&0x0f)<<4;
						}
					else
						{
						baos.write(c);
						}

					count8++;
					}
				else
					{
					// 20 bit
					if( halfByteWrite )
						{
						baos.write(0x0f | pendingNibble);
						baos.write(diff>>>8);
						baos.write(diff&0xff);
						}
					else
						{
						baos.write(0xf0 | (diff>>>12));
						baos.write((diff>>>4)&0xff);
						pendingNibble = (diff&0x0f)<<4;
						}

					// An odd nibble count flips the alignment, as in the 4-bit case.
					if( halfByteWrite )
						halfByteWrite = false;
					else
						halfByteWrite = true;

					count20++;
					}

				// The next delta is taken against the scaled, clamped value, not the raw sample.
				last = e;
				}

			// flush the pending upper half byte
			if( halfByteWrite )
				baos.write(pendingNibble);

			result = baos.toByteArray();
			}

		return result;
		}
	}
