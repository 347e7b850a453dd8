/*
 * HTTP locator that routes each request through one of two servlet prefixes: config_servlet for
 * locations ending in .cfg or .cfg.gz, and resource_servlet for all others. Config streams are
 * read here, so an error header from the servlet becomes an exception, and .gz responses are
 * unzipped.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.debug.Debug;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class ServletResourceLocator extends AWTHttpResourceLocator
{
	String	config_servlet = null,
			resource_servlet = null;

	public ServletResourceLocator(String base_url, String config_servlet, String resource_servlet)
	{
		super(base_url);

		this.config_servlet = config_servlet;
		this.resource_servlet = resource_servlet;
	}

	public URL getURL(String location)
	{
		URL result, resolved_url = super.getURL(location);

		if(location.endsWith(".cfg") || location.endsWith(".cfg.gz"))
		{
			result = null;
			try
			{
				// Prefix and resolved URL are joined as plain strings, so prefix "S" with resolved
				// "R" gives "SR". A malformed result makes this method return null.
				result = new URL(config_servlet + resolved_url);
			}
			catch(Exception excp)
			{
				return result;
			}
			Debug.output("full config url: " + result);
		}
		else
		{
			result = null;
			try
			{
				result = new URL(resource_servlet + resolved_url);
			}
			catch(Exception excp)
			{
				return result;
			}
			Debug.output("full resource url: " + result);
		}
		return result;
	}

	public InputStream getStream(String location) throws Exception
	{
		return	(location.endsWith(".cfg") || location.endsWith(".cfg.gz")) ?
					getConfigResourceStream(location) :
					super.getStream(location);
	}


	private InputStream getConfigResourceStream(String location) throws Exception
	{
		URLConnection url_conn = getURLConnection(location);
		InputStream in = url_conn.getInputStream();

		// When the error header is "true", the body becomes the message, one char per byte. It is
		// read before the gunzip wrap, so the raw bytes are used.
		if("true".equals(url_conn.getHeaderField("error")))
		{
			String message = "Error-message from MapConfigServlet: ";
			int value;
			while(true)
			{
				value = in.read();

				if(value==-1)
				{
					break;
				}
				message+=(char)value;
			}
			in.close();
			throw new Exception(message);
		}

		if(location.endsWith(".gz"))
		{
			in = new GZIPInputStream(in);
		}

		return in;
	}
}
