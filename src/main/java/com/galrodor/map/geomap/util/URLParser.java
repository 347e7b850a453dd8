package com.galrodor.map.geomap.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits a URL such as "http://host:4711/d1/d2" into protocol, host, port and path.
 */
public class URLParser
{
	URL url;

	public URLParser(String url) throws MalformedURLException
	{
		this.url = new URL(url);
	}

	public String getProtocol()
	{
		return url.getProtocol();
	}

	public String getHost()
	{
		return url.getHost();
	}

	/**
	 * @return the port, or the protocol's default port (80 for http) when the URL names none
	 */
	public int getPort()
	{
		return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
	}

	public String getPath()
	{
		return url.getPath();
	}
}
