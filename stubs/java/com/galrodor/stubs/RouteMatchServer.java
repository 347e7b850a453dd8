package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the maker's route matching server (http://routing.example/mosaic/Mosaic.matchGPX,
 * used by MapVizard's Tools > Start Route Matching), which can't be had. Each POST carries a GPX
 * (gzipped when inputFormat=gpz) and is answered with a gzipped GPX (the *-matched.gpz form): its
 * route is the posted track and route points in order, named "matched", and the root's extensions
 * carry attribute elements naming the source dataset, the model and the number of points matched.
 * A body that is no GPX gets 400. Runs on 127.0.0.1 and answers any path; a client reaches it
 * through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.RouteMatchServer [PORT]
 */
public class RouteMatchServer extends StubHttpServer
{
	/** port 0 takes an ephemeral port. */
	public RouteMatchServer(int port) throws IOException
	{
		start(port);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String param : raw != null ? raw.split("&") : new String[0])
		{
			int eq = param.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		int status = 200;
		try
		{
			InputStream in = new ByteArrayInputStream(body);
			if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
				in = new GZIPInputStream(in);
			answer = match(in, query);
		}
		catch (Exception e)
		{
			status = 400;
			answer = ("no GPX: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	static byte[] match(InputStream gpx, Map<String, String> query) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
		if (!doc.getDocumentElement().getTagName().equals("gpx"))
			throw new Exception("root element is " + doc.getDocumentElement().getTagName());
		StringBuilder points = new StringBuilder();
		int n = 0;
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			Element e = (Element)all.item(i);
			if (e.getTagName().equals("trkpt") || e.getTagName().equals("rtept"))
			{
				points.append("<rtept lat=\"").append(e.getAttribute("lat")).append("\" lon=\"").append(e.getAttribute("lon")).append("\"/>\n");
				n++;
			}
		}
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"RouteMatchServer\">\n<extensions>\n"
				+ attribute("dataset", query.get("source")) + attribute("model", query.get("model"))
				+ attribute("matched points", Integer.toString(n)) + "</extensions>\n<rte><name>matched</name>\n" + points + "</rte>\n</gpx>\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream gz = "gpz".equals(query.get("outputFormat")) ? new GZIPOutputStream(out) : out)
		{
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	static String attribute(String name, String value)
	{
		return value == null ? "" : "<attribute name=\"" + name + "\" value=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>\n";
	}

	public static void main(String[] args) throws Exception
	{
		RouteMatchServer server = new RouteMatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("route matching stand-in on 127.0.0.1:" + server.getPort());
	}
}
