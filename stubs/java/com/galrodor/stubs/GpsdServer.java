package com.galrodor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for gpsd, the GPS device daemon (its JSON protocol over TCP, port 2947), which needs a
 * GPS receiver or gpsfake: on each connection it sends the VERSION object, and once the client has
 * sent ?WATCH={...} it answers with DEVICES and WATCH and then reports the given positions in
 * turn as TPV objects (mode 3, time in seconds since 1970 as the JSON protocol's first versions
 * send it), one every interval; after the last one it repeats the last position. Other client
 * lines (the old protocol's "i", OSA_CMD lines) are read and ignored. Runs on 127.0.0.1.
 *
 *     java -cp target/classes com.galrodor.stubs.GpsdServer PORT LON,LAT [LON,LAT ...]
 */
public class GpsdServer
{
	final ServerSocket server;
	final double[][] positions;
	final long interval;
	/** The lines the clients have sent, in the order read. */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	/** port 0 takes an ephemeral port; positions are {longitude, latitude} pairs. */
	public GpsdServer(int port, double[][] positions, long interval) throws IOException
	{
		this.positions = positions;
		this.interval = interval;
		server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::accept, "GpsdServer");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				Thread client = new Thread(() -> serve(socket), "GpsdServer client");
				client.setDaemon(true);
				client.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			OutputStream out = s.getOutputStream();
			send(out, "{\"class\":\"VERSION\",\"release\":\"2.95\",\"rev\":\"2.95\",\"proto_major\":3,\"proto_minor\":1}");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			String line;
			while ((line = in.readLine()) != null && received.add(line) && !line.startsWith("?WATCH="))
				;
			if (line == null)
				return;
			send(out, "{\"class\":\"DEVICES\",\"devices\":[{\"class\":\"DEVICE\",\"path\":\"/dev/ttyUSB0\",\"activated\":"
					+ System.currentTimeMillis() / 1000 + "}]}");
			send(out, "{\"class\":\"WATCH\",\"enable\":true,\"json\":true}");
			// the client's further lines are not answered
			Thread reader = new Thread(() ->
				{
					try
					{
						for (String l; (l = in.readLine()) != null;)
							received.add(l);
					}
					catch (IOException e)
					{
					}
				}, "GpsdServer reader");
			reader.setDaemon(true);
			reader.start();
			for (int i = 0; !server.isClosed(); i = Math.min(i + 1, positions.length - 1))
			{
				send(out, String.format(Locale.ROOT,
						"{\"class\":\"TPV\",\"tag\":\"GGA\",\"device\":\"/dev/ttyUSB0\",\"mode\":3,\"time\":%.3f,\"lat\":%.7f,\"lon\":%.7f,\"alt\":250.0,\"track\":0.0,\"speed\":0.0}",
						System.currentTimeMillis() / 1000.0, positions[i][1], positions[i][0]));
				Thread.sleep(interval);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away
		}
	}

	static void send(OutputStream out, String json) throws IOException
	{
		out.write((json + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	public static void main(String[] args) throws Exception
	{
		double[][] positions = new double[args.length - 1][];
		for (int i = 1; i < args.length; i++)
		{
			String[] lonlat = args[i].split(",");
			positions[i - 1] = new double[] { Double.parseDouble(lonlat[0]), Double.parseDouble(lonlat[1]) };
		}
		GpsdServer server = new GpsdServer(Integer.parseInt(args[0]), positions, 1000);
		System.out.println("gpsd stand-in on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
