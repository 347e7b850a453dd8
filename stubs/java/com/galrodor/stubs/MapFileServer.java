package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for NavDroyd's map file server (http://maps.mapapp.example/1/latest), which can't be
 * reached: serves the files of one folder (file_infos.txt and the map files) by their last path
 * segment, whatever the host and path prefix, and answers "Range: bytes=a-b" with 206 and that
 * part. Runs on 127.0.0.1; a client reaches it through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=port).
 *
 *     java -cp target/classes com.galrodor.stubs.MapFileServer FOLDER [PORT]
 */
public class MapFileServer extends StubHttpServer
{
	static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	final File folder;
	/** "GET /path" plus " Range" when one was sent, one entry per request, for tests. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** true: answers every GET with the whole file (200), as a server without Range support. */
	public volatile boolean ignoreRange;

	/** port 0 takes an ephemeral port. */
	public MapFileServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		start(port);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + path + (range != null ? " " + range : ""));
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0, to = data.length - 1, status = 200;
		Matcher m = range != null && !ignoreRange ? RANGE.matcher(range) : null;
		if (m != null && m.matches())
		{
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
				to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			status = 206;
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : to - from + 1);
		if (!head)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(data, from, to - from + 1);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		MapFileServer server = new MapFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getPort());
	}
}
