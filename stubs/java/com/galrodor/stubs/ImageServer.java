package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the image hosts and the Wikipedia (MediaWiki) API that the image tooltips use,
 * which can't be reached from here: a request with titles=File:NAME (the apiCall of
 * FeatureTooltipFactoryImageWikipedia, e.g. http://commons.wikimedia.org/w/api.php?action=query&
 * prop=imageinfo&iiprop=url&format=xml&titles=File:NAME) gets the API's XML answer, whose ii element
 * has the image's url on upload.wikimedia.org when the folder holds NAME, and a page marked
 * missing otherwise; any other request (the url of FeatureTooltipFactoryImageURL, the image urls)
 * gets the folder's file named by the last path segment, whatever the host. Runs on 127.0.0.1; a
 * client reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.ImageServer FOLDER [PORT]
 */
public class ImageServer extends StubHttpServer
{
	final File folder;

	/** port 0 takes an ephemeral port. */
	public ImageServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		start(port);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] answer = null;
		String type = "application/octet-stream";
		String title = null;
		for (String param : query != null ? query.split("&") : new String[0])
			if (param.startsWith("titles="))
				title = URLDecoder.decode(param.substring(7), "UTF-8");
		if (title != null)
		{
			String name = title.replaceFirst("^(File|Image):", "");
			String page = "<page ns=\"6\" title=\"" + xml(title) + "\"";
			if (new File(folder, name).isFile())
				page += " imagerepository=\"local\"><imageinfo><ii url=\"http://upload.wikimedia.org/wikipedia/commons/"
						+ xml(name) + "\"/></imageinfo></page>";
			else
				page += " missing=\"\"/>";
			answer = ("<?xml version=\"1.0\"?><api><query><pages>" + page + "</pages></query></api>").getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		}
		else
		{
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile())
			{
				answer = Files.readAllBytes(file.toPath());
				String mime = Files.probeContentType(file.toPath());
				if (mime != null)
					type = mime;
			}
		}
		if (answer == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, type, answer);
	}

	static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public static void main(String[] args) throws IOException
	{
		ImageServer server = new ImageServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}
