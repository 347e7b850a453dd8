package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the OpenStreetMap API's map request (http://api.openstreetmap.org/api/0.6/map?bbox=
 * minLon,minLat,maxLon,maxLat), which OSMFeatureLoaderServer sends and which can't be reached from
 * here: answers with the OSM XML of one .osm file cut to the box as the API cuts it (the nodes in
 * the box, the ways using any of them with all their nodes, the relations with a member kept), for
 * any host and any path ending in /map. Runs on 127.0.0.1; a client reaches it through the JVM
 * proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.OSMApiServer FILE.osm [PORT]
 */
public class OSMApiServer extends StubHttpServer
{
	final File file;

	/** port 0 takes an ephemeral port. */
	public OSMApiServer(File file, int port) throws IOException
	{
		this.file = file;
		start(port);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		byte[] answer;
		try
		{
			if (!exchange.getRequestURI().getPath().endsWith("/map") || query == null || !query.startsWith("bbox="))
				throw new IllegalArgumentException("not a map request");
			String[] bbox = query.substring(5).split(",");
			answer = cut(Double.parseDouble(bbox[0]), Double.parseDouble(bbox[1]), Double.parseDouble(bbox[2]), Double.parseDouble(bbox[3]));
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		send(exchange, "text/xml; charset=utf-8", answer);
	}

	/** The file's OSM XML with only the elements the API returns for the box. */
	byte[] cut(double min_lon, double min_lat, double max_lon, double max_lat) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element osm = doc.getDocumentElement();
		Set<String> nodes = new HashSet<String>(), ways = new HashSet<String>(), way_nodes = new HashSet<String>();
		for (Element node : elements(osm, "node"))
		{
			double lon = Double.parseDouble(node.getAttribute("lon")), lat = Double.parseDouble(node.getAttribute("lat"));
			if (lon >= min_lon && lon <= max_lon && lat >= min_lat && lat <= max_lat)
				nodes.add(node.getAttribute("id"));
		}
		for (Element way : elements(osm, "way"))
		{
			Set<String> refs = new HashSet<String>();
			for (Element nd : elements(way, "nd"))
				refs.add(nd.getAttribute("ref"));
			if (!Collections.disjoint(refs, nodes))
			{
				ways.add(way.getAttribute("id"));
				way_nodes.addAll(refs);
			}
		}
		nodes.addAll(way_nodes);
		for (Element relation : elements(osm, "relation"))
		{
			boolean keep = false;
			for (Element member : elements(relation, "member"))
				keep |= (member.getAttribute("type").equals("node") ? nodes : ways).contains(member.getAttribute("ref"));
			if (!keep)
				osm.removeChild(relation);
		}
		for (Element node : elements(osm, "node"))
			if (!nodes.contains(node.getAttribute("id")))
				osm.removeChild(node);
		for (Element way : elements(osm, "way"))
			if (!ways.contains(way.getAttribute("id")))
				osm.removeChild(way);
		for (Element bounds : elements(osm, "bounds"))
		{
			bounds.setAttribute("minlon", "" + min_lon);
			bounds.setAttribute("minlat", "" + min_lat);
			bounds.setAttribute("maxlon", "" + max_lon);
			bounds.setAttribute("maxlat", "" + max_lat);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/** The child elements of parent with the given name, as a list (safe to remove from parent). */
	static List<Element> elements(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child instanceof Element && child.getNodeName().equals(name))
				result.add((Element) child);
		}
		return result;
	}

	public static void main(String[] args) throws IOException
	{
		OSMApiServer server = new OSMApiServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}
