package com.galrodor.map.geomap.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utils
{
	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open.
	 */
	public static String streamToString(InputStream in) throws IOException
	{
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the stream to its end into out. Both streams are left open.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		in.transferTo(out);
	}
}
