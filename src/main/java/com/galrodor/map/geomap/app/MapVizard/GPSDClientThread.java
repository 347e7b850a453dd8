/*
 * Runs a background thread that connects to a gpsd-style server over TCP and guesses the protocol
 * from the first reply line, JSON or the older text format. It then reads position reports and
 * hands each parsed GPSLocation to the subclass's appendTrackPoint. run keeps a connect, listen,
 * tear down, wait 2 s, retry cycle going until quit is called. Control commands go out on the same
 * socket as "?OSA_CMD=" followed by a JSON object. The protocolType detected by listen decides
 * whether sendCommand writes anything. quit_flag and reconnect_flag are volatile because other
 * threads set them.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * gpsd client thread
 */
abstract class GPSDClientThread extends Thread
{
	/**
	 * Command codes for sendCommand; sendCommandJson has a case for each, and LOOP and the STEP
	 * codes parse their data argument.
	 */
	public static final int CMD_VERSION = 0;
	public static final int CMD_REQUEST_DATA = 1;
	public static final int CMD_SET_DEVICE = 2;
	public static final int CMD_PAUSE = 4;
	public static final int CMD_RESUME = 5;
	public static final int CMD_LOOP = 6;
	public static final int CMD_RESTART = 7;
	public static final int CMD_STEP_FORWARD = 21;
	public static final int CMD_STEP_BACK = 22;

	/**
	 * Values for protocolType, chosen in listen from the first line the server sends.
	 */
	private static final int PROTOCOL_JSON = 0;
	private static final int PROTOCOL_OLD = 1;

	/**
	 * Written before every control JSON object, e.g. ?OSA_CMD={"action":"pause"} followed by a
	 * newline.
	 */
	private static final String OSA_CMD_PREFIX = "?OSA_CMD=";
	/**
	 * The WATCH request is prefix, then an optional filename member, then the appendix, which
	 * closes the object and ends the line.
	 */
	private static final String GPSD_PROTOCOL_JSON_REQUEST_DATA_PREFIX = "?WATCH={\"json\":true";
	private static final String GPSD_PROTOCOL_JSON_REQUEST_DATA_APPENDIX = "}\n";
	private static final byte[] GPSD_PROTOCOL_OLD_VERSION = "i\n".getBytes();
	private static final byte[] GPSD_PROTOCOL_OLD_REQUEST_DATA = "w\n".getBytes();
	private static final byte[] GPSD_PROTOCOL_JSON_VERSION = "".getBytes();

	/**
	 * Starts as JSON, so commands sent before the first reply are written as JSON.
	 */
	int protocolType = PROTOCOL_JSON;

	String host = null;
	int port = 0;
	Socket socket = null;
	OutputStream out = null;
	InputStream in = null;
	volatile boolean quit_flag = false;
	volatile boolean reconnect_flag = false;
	/**
	 * filename goes into the WATCH request when non-empty; loop is sent as CMD_LOOP once JSON is
	 * detected.
	 */
	String filename = null;
	boolean loop;

	public GPSDClientThread(String host, int port, String filename, boolean loop)
	{
		super("GPSDTrackerThread");
		this.host = host;
		this.port = port;
		this.filename = filename;
		this.loop = loop;
	}

	/**
	 * Setting reconnect_flag as well makes listen leave its read loop after the current record, so
	 * run closes the streams and then stops on quit_flag.
	 */
	public void quit()
	{
		quit_flag = true;
		reconnect_flag = true;
	}

	@Override
	public void run()
	{
		// Each pass opens a connection if there is none and blocks in listen. It tears down if a
		// reconnect was requested, then waits 2 s before trying again.
		while (!quit_flag)
		{
			try
			{
				if (socket == null)
				{
					socket = new Socket(host, port);
					out = socket.getOutputStream();
					in = socket.getInputStream();
					// listen returns on an unknown protocol or once reconnect_flag is set, and
					// throws on I/O errors.
					listen();
				}
			}
			catch (Exception e)
			{
				// After quit, exceptions are not logged; otherwise clearConnection drops the
				// socket so the next pass reconnects.
				if (!quit_flag)
				{
					Debug.warning("cannot connect to gpsd server '" + host + ":" + port + "' (" + e.getMessage() + "), trying to reconnect");
					e.printStackTrace();
					clearConnection();
				}
			}
			// Each close has its own try, so one failing close does not skip the others; nulling
			// socket makes the next pass reconnect.
			if (reconnect_flag)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
				socket = null;
				
				reconnect_flag = false;
			}
				
			// Checked after teardown, so quitting does not wait out the 2 s sleep.
			if (quit_flag)
				break;
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Final cleanup once the loop ends through quit_flag.
		clearConnection();
	}

	/**
	 * Streams are dropped before the socket is closed; a failed close is only printed, and socket
	 * is still set to null.
	 */
	protected void clearConnection()
	{
		in = null;
		out = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			socket = null;
		}
	}

	/**
	 * Sends a "position" action with longitude and latitude; under the old protocol nothing is
	 * written, and I/O errors are logged, not thrown.
	 */
	public void sendCommandPosition(double longitude, double latitude)
	{
		try
		{
			switch (protocolType)
			{
				case PROTOCOL_OLD: // TODO: not yet implemented
					break;
				case PROTOCOL_JSON:
					out.write(createJsonOsaCmdPosition(longitude, latitude));
					break;
			}
		}
		catch (IOException e)
		{
			Debug.error(e.getMessage(), e);
		}
	}

	/**
	 * sends control commands via JSON protocol to OSA GPSDClient plugin.
	 * 
	 * @param cmd command
	 * @param data 
	 * 		data for command, may be null
	 */
	public void sendCommand(int cmd, String data)
	{
		switch (protocolType)
		{
			case PROTOCOL_OLD: // TODO: not yet implemented
				break;
			case PROTOCOL_JSON:
				sendCommandJson(cmd, data);
				break;
		}
	}

	/**
	 * Sends both the old "i" query and the JSON version command, then reads one line. A leading
	 * "{" selects JSON, which then requests data and sends the loop flag. A leading "G" selects
	 * the old protocol and sends "w". It then reads records until reconnect_flag is set.
	 */
	protected void listen() throws Exception
	{
		// check gpsd protocol version
		out.write(GPSD_PROTOCOL_OLD_VERSION);
		sendCommandJson(CMD_VERSION, null);
	
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = reader.readLine();
		if (line.startsWith("{"))
		{
			protocolType = PROTOCOL_JSON;
			sendCommandJson(CMD_REQUEST_DATA, null);
			sendCommandJson(CMD_LOOP, String.valueOf(loop));
		}
		else
		if (line.startsWith("G"))
		{
			protocolType = PROTOCOL_OLD;
			out.write(GPSD_PROTOCOL_OLD_REQUEST_DATA);
		}
		else
		{
			// PROBLEM, PROTOCOL UNKNOWN!
			Debug.error("UNKNOWN GPSD protocol - header!!!!");
			reconnect_flag = true;
			return;
		}
		
		// Each pass consumes one record: one JSON value or one text line.
		while (!reconnect_flag)
		{
			String data = null;
			switch (protocolType)
			{
				case PROTOCOL_JSON:
					handleJsonData(reader);
					break;
				case PROTOCOL_OLD:
					data = reader.readLine();
					handleLineOld(data);
					break;
				default:
					// PROBLEM, PROTOCOL UNKNOWN!
					Debug.error("UNKNOWN GPSD protocol - data!!!!");
					reconnect_flag = true;
					return;
			}
		}
	}

	/**
	 * Splits the line at commas and parses only records starting "O=". Their remainder, split at
	 * spaces, must have exactly 15 fields with "GGA" first. Field 2 is the timestamp, 4 latitude,
	 * 5 longitude, 6 altitude, 9 course and 10 speed.
	 */
	protected void handleLineOld(String line)
	{
		StringTokenizer line_tokenizer = new StringTokenizer(line, ",");
		while (line_tokenizer.hasMoreTokens())
		{
			String record = line_tokenizer.nextToken();
			if (record.startsWith("O="))
			{
				StringTokenizer record_tokenizer = new StringTokenizer(record.substring(2), " ");
				// nextToken runs only when the count is 15 (short-circuit), and it consumes the
				// "GGA" field, so reading continues at the timestamp.
				if (record_tokenizer.countTokens() != 15 || !record_tokenizer.nextToken().equals("GGA"))
					continue; // skip unparsable line

				Debug.output(line);
				String timestamp = record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				String latitude = record_tokenizer.nextToken();
				String longitude = record_tokenizer.nextToken();
				String altitude = record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				String course = record_tokenizer.nextToken();
				String speed = record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				record_tokenizer.nextToken();
				record_tokenizer.nextToken();

				GPSLocation position = new GPSLocation();

				// Truncated by the long cast and not scaled, unlike the JSON path; "1234.7"
				// becomes 1234.
				position.timestamp = (long) Double.parseDouble(timestamp);
				position.longitude = Double.parseDouble(longitude);
				position.latitude = Double.parseDouble(latitude);
				// "?" marks a missing field: course and altitude fall back to 0, speed to -1 so an
				// unknown speed differs from zero.
				if (course.equals("?"))
					position.course = 0;
				else
					position.course = Double.parseDouble(course);
				if (altitude.equals("?"))
					position.altitude = 0;
				else
					position.altitude = Double.parseDouble(altitude);
				if (speed.equals("?"))
					position.speed = -1;
				else
					position.speed = Double.parseDouble(speed);

				appendTrackPoint(position);
			}
		}
	}

	/**
	 * Each call builds a tokenizer on the shared buffered reader and reads one JSON value. A parse
	 * error sets reconnect_flag, so listen returns and run reconnects.
	 */
	protected void handleJsonData(Reader reader)
	{
		JSONTokener json_tokenizer = new JSONTokener(reader);
		try
		{
			Object object = json_tokenizer.nextValue();
			if (object != null)
			{
				GPSLocation loc = parseJsonObject(object);
				if (loc != null)
					appendTrackPoint(loc);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			reconnect_flag = true;
		}
	}

	/**
	 * Turns a command code into bytes on out. LOOP treats data as a boolean string, STEP_BACK and
	 * STEP_FORWARD need a decimal integer string, and SET_DEVICE passes data as the value. Only
	 * IOException is caught here.
	 */
	private void sendCommandJson(int cmd, String data)
	{
		try
		{
			switch (cmd)
			{
				case CMD_LOOP:
					out.write(createJsonOsaCmd("loop", Boolean.parseBoolean(data)));
					break;
				case CMD_STEP_BACK:
					out.write(createJsonOsaCmd("step_back", Integer.parseInt(data)));
					break;
				case CMD_STEP_FORWARD:
					out.write(createJsonOsaCmd("step_forward", Integer.parseInt(data)));
					break;
				case CMD_PAUSE:
					out.write(createJsonOsaCmd("pause"));
					break;
				case CMD_RESTART:
					out.write(createJsonOsaCmd("restart"));
					break;
				case CMD_RESUME:
					out.write(createJsonOsaCmd("resume"));
					break;
				case CMD_SET_DEVICE:
					out.write(createJsonOsaCmd("device", data));
					break;
				case CMD_REQUEST_DATA:
					// Example: filename "a.log" gives ?WATCH={"json":true,"filename":"a.log"} and
					// a newline.
					StringBuffer buffer = new StringBuffer();
					buffer.append(GPSD_PROTOCOL_JSON_REQUEST_DATA_PREFIX);
					if (filename != null && filename.length() > 0)
					{
						buffer.append(",\"filename\":\"");
						// The filename is escaped for the JSON text; the surrounding quotes are
						// appended separately.
						String quoted = JSONObject.quote(filename);
						// quote wraps its result in quotes; offsets 1 and length-1 keep only the
						// escaped inside, so a"b is appended as a\"b.
						buffer.append(quoted, 1, quoted.length() - 1);
						buffer.append("\"");
					}
					buffer.append(GPSD_PROTOCOL_JSON_REQUEST_DATA_APPENDIX);
					out.write(buffer.toString().getBytes());
					break;

				case CMD_VERSION:
					out.write(GPSD_PROTOCOL_JSON_VERSION);
					break;
			}
		}
		catch (IOException e)
		{
			Debug.error(e.getMessage(), e);
		}
	}

	/**
	 * If a put fails, the error is logged and the object built so far is still sent.
	 */
	private byte[] createJsonOsaCmdPosition(double longitude, double latitude)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("action", "position");
			json.put("longitude", longitude);
			json.put("latitude", latitude);
		}
		catch (JSONException e)
		{
			Debug.error(e.getMessage(), e);
		}
		return createOsaCmdBytes(json);
	}

	/**
	 * Delegates to the String overload with null, which leaves out the "value" member.
	 */
	private byte[] createJsonOsaCmd(String action)
	{
		return createJsonOsaCmd(action, null);
	}

	private byte[] createJsonOsaCmd(String action, boolean value)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("action", action);
			json.put("value", value);
		}
		catch (JSONException e)
		{
			Debug.error(e.getMessage(), e);
		}
		return createOsaCmdBytes(json);
	}

	private byte[] createJsonOsaCmd(String action, int value)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("action", action);
			json.put("value", value);
		}
		catch (JSONException e)
		{
			Debug.error(e.getMessage(), e);
		}
		return createOsaCmdBytes(json);
	}

	/**
	 * The text is encoded with getBytes and so uses the platform default charset.
	 */
	private byte[] createOsaCmdBytes(JSONObject json)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(OSA_CMD_PREFIX);
		buffer.append(json.toString());
		buffer.append('\n');
		return buffer.toString().getBytes();
	}

	private byte[] createJsonOsaCmd(String action, String data)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("action", action);
			if (data != null)
				json.put("value", data);
		}
		catch (JSONException e)
		{
			Debug.error(e.getMessage(), e);
		}
		return createOsaCmdBytes(json);
	}

	/**
	 * parse json object to location data.
	 * 
	 * only "TPV" objects yield a location, everything else gives null.
	 */
	private GPSLocation parseJsonObject(Object o)
	{
		// Only JSONObjects with a "class" member are examined. A String value is logged, and
		// anything else yields null.
		if (o instanceof JSONObject)
		{
			JSONObject job = (JSONObject) o;
			if (job.has("class"))
			{
				GPSLocation loc = null;
				try
				{
					String c = job.getString("class");
					if ("TPV".equals(c))
					{
						loc = getLocationData(job);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					reconnect_flag = true;
				}
				return loc;
			}
		}
		else if (o instanceof String)
			Debug.error("String: " + o);
		return null;
	}

	/**
	 * create GPSLocation object from provided JSON object
	 */
	private GPSLocation getLocationData(JSONObject o)
	{
		// Members that are absent keep GPSLocation's defaults. On a JSON error the partly filled
		// object is still returned, and handleJsonData appends it.
		GPSLocation pos = new GPSLocation();
		try
		{
			// The time member in seconds is turned into milliseconds, like the local clock
			// used without it.
			if (o.has("time"))
				pos.timestamp = (long) (o.getDouble("time") * 1000);
			else
				pos.timestamp = System.currentTimeMillis();

			if (o.has("lon"))
				pos.longitude = o.getDouble("lon");
			if (o.has("lat"))
				pos.latitude = o.getDouble("lat");
			if (o.has("speed"))
				pos.speed = o.getDouble("speed");
			if (o.has("track"))
				pos.course = o.getDouble("track");
			if (o.has("alt"))
				pos.altitude = o.getDouble("alt");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			reconnect_flag = true;
		}
		return pos;
	}
	
	/**
	 * Called on this thread once for each parsed fix.
	 */
	protected abstract void appendTrackPoint(GPSLocation position);
}
