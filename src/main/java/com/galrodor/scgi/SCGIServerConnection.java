/*
 * Sends one SCGI request per socket and parses the HTTP-style reply. sendRequest writes the framed
 * header and body and hands back the open socket. invoke and invokeMulti then read the header
 * lines with readHeader and the body with readContent or MultipartParser, and close the socket in
 * every case. checkStatus turns a missing Status, or one other than 200 OK, into an exception
 * carrying the body text.
 */
package com.galrodor.scgi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Client side of SCGIHandler: each call opens a new connection (the server handles one request
 * per connection), sends the command as REQUEST_URI with the body and reads the reply.
 */
public class SCGIServerConnection
{
    /**
     * A null host makes Socket connect to the loopback address.
     */
    String host = null;
    int port = -1;

    public SCGIServerConnection(int port)
    {
	this(null, port);
    }

    public SCGIServerConnection(String host, int port)
    {
	this.host = host;
	this.port = port;
    }

    public SCGIResult invoke(String command, byte[] content) throws Exception
    {
	Socket socket = sendRequest(command, content);
	try
	{
	    InputStream in = new BufferedInputStream(socket.getInputStream());
	    SCGIResult result = new SCGIResult();
	    readHeader(in, result);
	    readContent(in, result);
	    checkStatus(result);
	    return result;
	}
	finally
	{
	    socket.close();
	}
    }

    public SCGIResult[] invokeMulti(String command, byte[] content) throws Exception
    {
	Socket socket = sendRequest(command, content);
	try
	{
	    InputStream in = new BufferedInputStream(socket.getInputStream());
	    SCGIResult header = new SCGIResult();
	    readHeader(in, header);
	    // A reply of another type is read and its status checked first, so a server error is
	    // reported as such; only a 200 reply reaches the type exception.
	    if( !header.type.startsWith("multipart/mixed") )
	    {
		readContent(in, header);
		checkStatus(header);
		throw new Exception("expected multipart response, got '" + header.type + "'");
	    }
	    // Takes the text after the last '=' and drops its first and last characters, so a
	    // boundary="xyz" parameter gives xyz.
	    String boundary = header.type.substring(header.type.lastIndexOf("=") + 1);
	    boundary = boundary.substring(1, boundary.length() - 1);

	    MultipartParser parser = new MultipartParser(boundary, in);
	    SCGIResult[] results = new SCGIResult[parser.getPartNum()];
	    for(int i=0; i<results.length; i++)
	    {
		results[i] = new SCGIResult();
		// Each part's header lines become its parameters; its Content-Type, when present, replaces
		// the default text/plain.
		results[i].parameters = parser.getPartParameters(i);
		String type = (String) results[i].parameters.get("Content-Type");
		if( type != null )
		{
		    results[i].type = type;
		}
		byte[] part = parser.getPartContent(i);
		results[i].content.write(part, 0, part.length);
	    }
	    return results;
	}
	finally
	{
	    socket.close();
	}
    }

    protected Socket sendRequest(String command, byte[] content) throws IOException
    {
	Socket socket = new Socket(host, port);
	// The socket is closed here only when sending fails; otherwise it belongs to the caller, who
	// must close it.
	boolean sent = false;
	try
	{
	    ByteArrayOutputStream header = new ByteArrayOutputStream();
	    // SCGI requires CONTENT_LENGTH as the first header; each name and each value ends with a
	    // zero byte.
	    appendHeader(header, "CONTENT_LENGTH", Integer.toString(content.length));
	    appendHeader(header, "SCGI", "1");
	    appendHeader(header, "REQUEST_METHOD", "POST");
	    appendHeader(header, "REQUEST_URI", "/" + command);

	    OutputStream out = new BufferedOutputStream(socket.getOutputStream());
	    // Netstring framing: the header length in decimal, a colon, the header bytes, then a comma
	    // before the body. For command x and a 5-byte body the header is 17+7+20+15 = 59 bytes, so
	    // it is sent after 59:.
	    out.write((header.size() + ":").getBytes());
	    header.writeTo(out);
	    out.write(',');
	    out.write(content);
	    out.flush();
	    sent = true;
	}
	finally
	{
	    if( !sent )
	    {
		try
		{
		    socket.close();
		}
		catch(IOException e)
		{
		}
	    }
	}
	return socket;
    }

    private static void appendHeader(ByteArrayOutputStream header, String name, String value) throws IOException
    {
	// The header is built from bytes, so header.size() counts bytes even when a value holds
	// non-ASCII text.
	header.write(name.getBytes("UTF-8"));
	header.write(0);
	header.write(value.getBytes("UTF-8"));
	header.write(0);
    }

    // Reads the header lines up to the empty line; all of them become parameters of the result.
    protected void readHeader(InputStream in, SCGIResult result) throws IOException
    {
	for(;;)
	{
	    String line = readLine(in);
	    // An empty line ends the header, and so does the end of the stream, since readLine then
	    // returns an empty string.
	    if( line.length() <= 0 )
	    {
		return;
	    }
	    // Lines without a colon are skipped, and a repeated name replaces the earlier value.
	    int sep_pos = line.indexOf(':');
	    if( sep_pos >= 0 )
	    {
		String name = line.substring(0, sep_pos).trim();
		String value = line.substring(sep_pos+1).trim();
		result.parameters.put(name, value);
		if( name.equals("Content-Type") )
		{
		    result.type = value;
		}
	    }
	}
    }

    protected void readContent(InputStream in, SCGIResult result) throws Exception
    {
	String content_length_str = (String) result.parameters.get("Content-Length");
	if( content_length_str == null )
	{
	    throw new Exception("missing parameter 'Content-Length'");
	}
	int content_length = Integer.parseInt(content_length_str);
	byte[] buf = new byte[8192];
	// Reads at most 8192 bytes at a time and never past Content-Length, so bytes after the body
	// stay in the stream.
	for(int bytes_read=0; bytes_read<content_length;)
	{
	    int num = in.read(buf, 0, Math.min(buf.length, content_length - bytes_read));
	    if( num < 0 )
	    {
		throw new Exception("unexpected end of content (" + bytes_read + " bytes read)");
	    }
	    result.content.write(buf, 0, num);
	    bytes_read += num;
	}
    }

    protected void checkStatus(SCGIResult result) throws Exception
    {
	String status_str = (String) result.parameters.get("Status");
	if( status_str == null )
	{
	    throw new Exception("missing parameter 'Status'");
	}
	// Only the exact text 200 OK passes.
	if( !status_str.equals("200 OK") )
	{
	    throw new Exception("server error (" + status_str + "): " + new String(result.getContent()));
	}
    }

    protected String readLine(InputStream in) throws IOException
    {
	StringBuffer result = new StringBuffer();
	for(;;)
	{
	    int value = in.read();
	    if( value < 0 )
	    {
		break;
	    }
	    // A CR ends the line and the next byte is discarded unchecked; a bare LF does not end a
	    // line and is kept in the text.
	    if( value == '\r' )
	    {
		in.read(); // Skip Newline (LF)
		break;
	    }
	    result.append((char)value);
	}
	return result.toString();
    }
}
