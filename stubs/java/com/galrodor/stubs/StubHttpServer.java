package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The common part of the HTTP stand-ins (MapFileServer, ImageServer, OSMApiServer, TileServer,
 * RouteMatchServer, FeatureServer): an HTTP server on 127.0.0.1 that hands every request, whatever
 * its path, to handle.
 */
public abstract class StubHttpServer
{
	HttpServer server;

	/** Starts serving; port 0 takes an ephemeral port. */
	void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	abstract void handle(HttpExchange exchange) throws IOException;

	/** Answers 200 with the given content type and body. */
	static void send(HttpExchange exchange, String type, byte[] answer) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
