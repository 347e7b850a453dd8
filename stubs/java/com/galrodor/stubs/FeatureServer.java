package com.galrodor.stubs;

import com.galrodor.map.geomap.feature.http.MosaicServerLoader;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the maker's map servers, which can't be reached: the Mosaic server that
 * MosaicServerLoader talks to (feature source type "http": Mosaic.getFeatures2, Mosaic.editFeatures,
 * Mosaic.commitFeatures, Mosaic.getUserProfile, Mosaic.getSources) and the Droyd server of
 * DroydServerLoader (type "droydServer": features.query.2, features.edit.1, features.commit.1,
 * user.profile.query.1, data.sources.query.1), both through HttpService. It serves the features of
 * one SDF file, written as an sdf feature source lists them (features = [ { type = "road" polyline =
 * "8.0 48.0, 9.0 48.5" name = "B10" } ... ], also point and polygon), as the one editable
 * sub-source "main" of any source: a feature query gets the features of each requested type whose
 * bounding box meets a requested box, with the requested properties; an edit query gets them as
 * shared nodes and versioned features with all their properties; the node and feature additions,
 * updates and removals of a commit are kept (in memory) for later requests. Runs on 127.0.0.1; a
 * client reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.FeatureServer FEATURES.cfg [PORT]
 */
public class FeatureServer extends StubHttpServer
{
	static final String SUB_SOURCE = "main";
	static final List<String> SHAPES = Arrays.asList("Point", "Line", "Area");
	static final List<String> SDF_SHAPES = Arrays.asList("point", "polyline", "polygon");
	/** Decimal places of the coordinates kept and sent. */
	static final int PRECISION = 7;

	static class Node
	{
		long id;
		int x, y, version;
	}

	static class Item
	{
		long id;
		String type;
		int shape, version;
		List<Node> nodes = new ArrayList<Node>();
		TreeMap<String, String> props = new TreeMap<String, String>();
	}

	final TreeMap<Long, Node> nodes = new TreeMap<Long, Node>();
	final TreeMap<Long, Item> features = new TreeMap<Long, Item>();
	long last_id = 0;

	/** port 0 takes an ephemeral port. */
	public FeatureServer(File file, int port) throws Exception
	{
		SDFNode root = new SDFParser().parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (Object o : root.getVector("features"))
		{
			SDFNode props = (SDFNode) o;
			Item item = new Item();
			item.id = ++last_id;
			item.type = props.getString("type");
			for (Enumeration keys = props.getKeys(); keys.hasMoreElements();)
			{
				String key = (String) keys.nextElement();
				if (SDF_SHAPES.contains(key))
				{
					item.shape = SDF_SHAPES.indexOf(key);
					for (String point : props.getString(key).split(","))
					{
						String[] xy = point.trim().split("\\s+");
						Node node = new Node();
						node.id = ++last_id;
						node.x = (int) Math.round(Double.parseDouble(xy[0]) * 1e7);
						node.y = (int) Math.round(Double.parseDouble(xy[1]) * 1e7);
						nodes.put(node.id, node);
						item.nodes.add(node);
					}
				}
				else if (!key.equals("type"))
					item.props.put(key, props.getString(key));
			}
			features.put(item.id, item);
		}
		start(port);
	}

	synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		byte[] answer;
		try
		{
			InputStream in = exchange.getRequestBody();
			if (call.equals("Mosaic.getFeatures2") || call.equals("features.query.2"))
				answer = query(in, false);
			else if (call.equals("Mosaic.editFeatures") || call.equals("features.edit.1"))
				answer = query(in, true);
			else if (call.equals("Mosaic.commitFeatures") || call.equals("features.commit.1"))
				answer = commit(in).getBytes(StandardCharsets.UTF_8);
			else if (call.equals("Mosaic.getUserProfile") || call.equals("user.profile.query.1"))
				answer = ("env = { expert = \"true\" }\nsources = { " + SUB_SOURCE + " = [ { pattern = \"\" } ] }\n").getBytes(StandardCharsets.UTF_8);
			else if (call.equals("Mosaic.getSources") || call.equals("data.sources.query.1"))
				answer = sources().getBytes(StandardCharsets.UTF_8);
			else
				throw new IllegalArgumentException("unknown request " + call);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The bounding box of the data and its one sub-source, as SDF. */
	String sources()
	{
		int min_x = Integer.MAX_VALUE, min_y = Integer.MAX_VALUE, max_x = Integer.MIN_VALUE, max_y = Integer.MIN_VALUE;
		for (Node node : nodes.values())
		{
			min_x = Math.min(min_x, node.x);
			min_y = Math.min(min_y, node.y);
			max_x = Math.max(max_x, node.x);
			max_y = Math.max(max_y, node.y);
		}
		return "bb = { min = { longitude = \"" + min_x / 1e7 + "\" latitude = \"" + min_y / 1e7 + "\" }"
				+ " max = { longitude = \"" + max_x / 1e7 + "\" latitude = \"" + max_y / 1e7 + "\" } }\n"
				+ "subSources = [ { name = \"" + SUB_SOURCE + "\" editable = \"true\" } ]\n";
	}

	/**
	 * Reads the requests as the loaders' buildRequest writes them and answers as readGetResponse
	 * (edit false) or readEditResponse (edit true) reads: string tables, then the features.
	 */
	byte[] query(InputStream in, boolean edit) throws IOException
	{
		List<String> keys = new ArrayList<String>(), values = new ArrayList<String>();
		DataBuffer body = new DataBuffer();
		DataBuffer node_body = new DataBuffer();
		TreeMap<Long, Node> used_nodes = new TreeMap<Long, Node>();
		int request_num = NumberCompressor.readCompressedUInt(in);
		NumberCompressor.writeCompressedUInt(body, request_num);
		for (int r = 0; r < request_num; r++)
		{
			String type = NumberCompressor.readCompressedString(in);
			NumberCompressor.readCompressedString(in);
			double scale = Math.pow(10, -in.read());
			double[][] boxes = new double[NumberCompressor.readCompressedUInt(in)][4];
			for (double[] box : boxes)
				for (int i = 0; i < 4; i++)
					box[i] = NumberCompressor.readCompressedSInt(in) * scale;
			NumberCompressor.readCompressedUInt(in); // precision + 1
			NumberCompressor.readCompressedUInt(in); // smallest box width
			NumberCompressor.readCompressedUInt(in); // and height
			List<String> wanted = new ArrayList<String>();
			for (int p = NumberCompressor.readCompressedUInt(in); p > 0; p--)
				wanted.add(NumberCompressor.readCompressedString(in));

			List<Item> items = new ArrayList<Item>();
			for (Item item : features.values())
				if (item.type.equals(type) && meets(item, boxes))
					items.add(item);
			NumberCompressor.writeCompressedString(body, type);
			NumberCompressor.writeCompressedUInt(body, items.size());
			long last_id = 0;
			for (Item item : items)
			{
				if (edit)
					NumberCompressor.writeCompressedULong(body, item.id - last_id);
				else
					NumberCompressor.writeCompressedUInt(body, (int) (item.id - last_id));
				last_id = item.id;
				NumberCompressor.writeCompressedUInt(body, 0); // sub-source
				NumberCompressor.writeCompressedUInt(body, item.shape);
				if (edit)
				{
					NumberCompressor.writeCompressedUInt(body, item.version);
					if (item.shape != MosaicServerLoader.SHAPE_POINT)
						NumberCompressor.writeCompressedUInt(body, item.nodes.size());
					long last_node = 0;
					for (Node node : item.nodes)
					{
						NumberCompressor.writeCompressedSLong(body, node.id - last_node);
						last_node = node.id;
						used_nodes.put(node.id, node);
					}
				}
				else
				{
					NumberCompressor.writeCompressedSInt(body, PRECISION);
					if (item.shape == MosaicServerLoader.SHAPE_POINT)
					{
						NumberCompressor.writeCompressedSInt(body, item.nodes.get(0).x);
						NumberCompressor.writeCompressedSInt(body, item.nodes.get(0).y);
					}
					else
					{
						// each point: its type (line start 2, area start 3, continuation 5), the
						// move from the point before and its position's step
						NumberCompressor.writeCompressedUInt(body, item.nodes.size());
						int x = 0, y = 0;
						for (int i = 0; i < item.nodes.size(); i++)
						{
							Node node = item.nodes.get(i);
							body.writeByte(i > 0 ? 5 : item.shape + 1);
							NumberCompressor.writeCompressedSInt(body, node.x - x);
							NumberCompressor.writeCompressedSInt(body, node.y - y);
							NumberCompressor.writeCompressedSInt(body, i > 0 ? 1 : 0);
							x = node.x;
							y = node.y;
						}
					}
				}
				int count = 0;
				DataBuffer props = new DataBuffer();
				for (Map.Entry<String, String> prop : item.props.entrySet())
					if (edit || wanted.contains(prop.getKey()))
					{
						NumberCompressor.writeCompressedUInt(props, index(keys, prop.getKey()));
						NumberCompressor.writeCompressedUInt(props, index(values, prop.getValue()));
						count++;
					}
				NumberCompressor.writeCompressedUInt(body, count);
				body.writeDataBuffer(props);
			}
		}

		DataBuffer out = new DataBuffer();
		for (List<String> strings : Arrays.asList(Arrays.asList(SUB_SOURCE), SHAPES, keys, values))
		{
			NumberCompressor.writeCompressedUInt(out, strings.size());
			for (String s : strings)
				NumberCompressor.writeCompressedString(out, s);
		}
		if (edit)
		{
			// the nodes of the features, one node source, ids and coordinates as steps
			NumberCompressor.writeCompressedSInt(out, PRECISION);
			NumberCompressor.writeCompressedUInt(out, 1);
			NumberCompressor.writeCompressedUInt(out, 0);
			NumberCompressor.writeCompressedUInt(out, used_nodes.size());
			long last_id = 0;
			int x = 0, y = 0;
			for (Node node : used_nodes.values())
			{
				NumberCompressor.writeCompressedSLong(out, node.id - last_id);
				NumberCompressor.writeCompressedSInt(out, node.x - x);
				NumberCompressor.writeCompressedSInt(out, node.y - y);
				NumberCompressor.writeCompressedUInt(out, node.version);
				last_id = node.id;
				x = node.x;
				y = node.y;
			}
		}
		out.writeDataBuffer(body);
		return Arrays.copyOf(out.getData(), out.getSize());
	}

	static int index(List<String> strings, String s)
	{
		if (!strings.contains(s))
			strings.add(s);
		return strings.indexOf(s);
	}

	/** Whether the item's bounding box meets one of the boxes (x, y, width, height in degrees). */
	static boolean meets(Item item, double[][] boxes)
	{
		double min_x = Double.MAX_VALUE, min_y = Double.MAX_VALUE, max_x = -Double.MAX_VALUE, max_y = -Double.MAX_VALUE;
		for (Node node : item.nodes)
		{
			min_x = Math.min(min_x, node.x / 1e7);
			min_y = Math.min(min_y, node.y / 1e7);
			max_x = Math.max(max_x, node.x / 1e7);
			max_y = Math.max(max_y, node.y / 1e7);
		}
		for (double[] box : boxes)
			if (min_x <= box[0] + box[2] && max_x >= box[0] && min_y <= box[1] + box[3] && max_y >= box[1])
				return true;
		return false;
	}

	/**
	 * Applies the actions of a commit as the loaders' editSave writes them; nodes and features the
	 * client made (negative ids) get new ids. Answers the number of actions.
	 */
	String commit(InputStream in) throws IOException
	{
		double scale = Math.pow(10, PRECISION - NumberCompressor.readCompressedSInt(in));
		int count = NumberCompressor.readCompressedUInt(in);
		Map<Long, Node> added = new HashMap<Long, Node>();
		for (int a = 0; a < count; a++)
		{
			NumberCompressor.readCompressedString(in); // sub-source
			int action = in.read();
			long id = NumberCompressor.readCompressedSLong(in);
			if (action == MosaicServerLoader.ACTION_ADD_NODE || action == MosaicServerLoader.ACTION_UPDATE_NODE)
			{
				Node node = action == MosaicServerLoader.ACTION_ADD_NODE ? new Node() : nodes.get(id);
				NumberCompressor.readCompressedUInt(in);
				node.x = (int) Math.round(NumberCompressor.readCompressedSInt(in) * scale);
				node.y = (int) Math.round(NumberCompressor.readCompressedSInt(in) * scale);
				if (action == MosaicServerLoader.ACTION_ADD_NODE)
				{
					node.id = ++last_id;
					nodes.put(node.id, node);
					added.put(id, node);
				}
				else
					node.version++;
			}
			else if (action == MosaicServerLoader.ACTION_ADD_FEATURE || action == MosaicServerLoader.ACTION_UPDATE_FEATURE)
			{
				Item item = action == MosaicServerLoader.ACTION_ADD_FEATURE ? new Item() : features.get(id);
				item.type = NumberCompressor.readCompressedString(in);
				NumberCompressor.readCompressedUInt(in);
				item.shape = in.read();
				item.nodes.clear();
				long ref = 0;
				for (int i = item.shape == MosaicServerLoader.SHAPE_POINT ? 1 : NumberCompressor.readCompressedUInt(in); i > 0; i--)
				{
					ref += NumberCompressor.readCompressedSLong(in);
					item.nodes.add(ref < 0 ? added.get(ref) : nodes.get(ref));
				}
				item.props.clear();
				for (int p = NumberCompressor.readCompressedUInt(in); p > 0; p--)
					item.props.put(NumberCompressor.readCompressedString(in), NumberCompressor.readCompressedString(in));
				if (action == MosaicServerLoader.ACTION_ADD_FEATURE)
				{
					item.id = ++last_id;
					features.put(item.id, item);
				}
				else
					item.version++;
			}
			else if (action == MosaicServerLoader.ACTION_REMOVE_FEATURE)
			{
				NumberCompressor.readCompressedUInt(in);
				features.remove(id);
			}
			else
				throw new IOException("unknown action " + action);
		}
		return count + "\n";
	}

	public static void main(String[] args) throws Exception
	{
		FeatureServer server = new FeatureServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}
