package com.galrodor.map.geomap.util;

import java.util.Base64;

public class Base64Coder
{
	/**
	 * Encodes the bytes in standard Base64 (RFC 4648, with '=' padding and no line breaks).
	 */
	public static char[] encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
