/*
 * HTTP locator whose openConnection goes through a proxy named by the system property
 * net.proxy.http. That value is parsed once, when the class loads, and shared by every instance;
 * with no usable value, connections open directly.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.URLParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

public class ProxyHttpResourceLocator extends AWTHttpResourceLocator
{
	static final String			ENV_PROXY_HTTP = "net.proxy.http";
	private static URLParser 	proxy_url_parser = null;

	static
	{
		try
		{
			String proxy_str = System.getProperty(ENV_PROXY_HTTP);

			// A blank or missing value leaves the parser null and prints all system properties to
			// standard output. An exception while parsing is swallowed and also leaves the parser
			// null.
			if(proxy_str!=null && proxy_str.trim().length()>0)
			{
				Debug.output("use proxy " + proxy_str);
				proxy_url_parser = new URLParser(proxy_str);
			}
			else
			{
				Debug.output("no proxy found with >" + ENV_PROXY_HTTP + "<");
				System.getProperties().list(System.out);
			}
		}
		catch(Exception excp)
		{
		}
	}

	/**
	argBasePath: 			Die url für den Download
	argReferer: 			Der Eintrag für den referer
	  */
	public ProxyHttpResourceLocator(String argBasePath, String argReferer)
	{
		super(argBasePath, argReferer);
	}

	public URLConnection openConnection(URL url) throws IOException
	{
		URLConnection connection;

		if(proxy_url_parser != null)
		{
				// Only the host and port of the parsed value are used, as an HTTP-type proxy.
				SocketAddress proxy_socket_addr = new InetSocketAddress(proxy_url_parser.getHost(), proxy_url_parser.getPort());
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxy_socket_addr);

				connection = url.openConnection(proxy);
		}
		else
		{
			connection = url.openConnection();
		}
		return connection;
	}
}
