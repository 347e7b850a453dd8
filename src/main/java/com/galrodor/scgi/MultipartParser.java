/*
 * Splits a multipart response stream into parts, doing all parsing in the constructor. The
 * constructor scans for a CRLF, "--" and the boundary, then reads two bytes: "--" ends parsing,
 * and anything else is consumed as the line break after the boundary. Each part's header lines go
 * into a Hashtable, and then exactly Content-Length body bytes are read. Headers and bodies are
 * kept in two vectors that share an index. A part whose Status is not "200 OK" makes the
 * constructor throw, with the part body as the message.
 */
package com.galrodor.scgi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class MultipartParser
{
    Vector parameter_vec = new Vector();
    Vector content_vec = new Vector();

    public MultipartParser(String boundary, InputStream in) throws Exception
    {
	for(;;)
	{
	    // If the stream ends before a closing boundary, findString returns quietly, the header
	    // table comes back empty, and readContent throws for the missing Content-Length.
	    findString("\r\n--"+boundary, in);
	    int byte1 = in.read();
	    int byte2 = in.read();
	    if( byte1 == '-' && byte2 == '-' )
	    {
		return;
	    }
	    Hashtable parameters = readParameters(in);
	    byte[] content = readContent(parameters, in);
	    parameter_vec.addElement(parameters);
	    content_vec.addElement(content);
	}
    }

    public int getPartNum()
    {
	return parameter_vec.size();
    }

    public Hashtable getPartParameters(int index)
    {
	return (Hashtable) parameter_vec.elementAt(index);
    }

    public byte[] getPartContent(int index)
    {
	return (byte[]) content_vec.elementAt(index);
    }

    protected Hashtable readParameters(InputStream in) throws Exception
    {
	Hashtable result = new Hashtable();
	for(;;)
	{
	    String line = readLine(in);
	    // A blank line, or end of stream, ends the header block.
	    if( line.length() <= 0)
	    {
		return result;
	    }
	    int sep_pos = line.indexOf(':');
	    // Lines without a colon are skipped, and a repeated name overwrites the earlier value. For
	    // example, "Content-Length: 12" stores "Content-Length" mapped to "12".
	    if( sep_pos >= 0 )
	    {
		String name = line.substring(0, sep_pos).trim();
		String value = line.substring(sep_pos+1).trim();
		result.put(name, value);
	    }
	}
    }

    protected byte[] readContent(Hashtable parameters, InputStream in) throws Exception
    {
	String content_length_str = (String) parameters.get("Content-Length");
	if( content_length_str == null )
	{
	    throw new Exception("missing parameter 'Content-Length'");
	}
	int content_length = Integer.parseInt(content_length_str);
	if( content_length < 0 )
	{
	    throw new Exception("invalid parameter 'Content-Length'");
	}
	ByteArrayOutputStream content_buf = new ByteArrayOutputStream(Math.min(content_length, 8192));
	byte[] buf = new byte[8192];
	for(int bytes_read=0; bytes_read<content_length;)
	{
	    // Each read asks for at most 8192 bytes and never more than are still owed, so bytes after
	    // this part stay in the stream.
	    int num = in.read(buf, 0, Math.min(buf.length, content_length - bytes_read));
	    if( num < 0 )
	    {
		throw new Exception("unexpected end of content (" + bytes_read + " bytes read)");
	    }
	    content_buf.write(buf, 0, num);
	    bytes_read += num;
	}
	byte[] result_content = content_buf.toByteArray();
	// Status is checked only after the body is read, so that an error message can include the body
	// text.
	String status_str = (String) parameters.get("Status");
	if( status_str == null )
	{
	    throw new Exception("missing parameter 'Status'");
	}
	if( !status_str.equals("200 OK") )
	{
	    throw new Exception("server error (" + status_str + "): " + new String(result_content));
	}
	return result_content;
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
	    // A CR ends the line and the following byte is dropped unread as its LF. Each byte becomes
	    // one char with no charset decoding.
	    if( value == '\r' )
	    {
		in.read(); // Skip Newline (LF)
		break;
	    }
	    result.append((char)value);
	}
	return result.toString();
    }

    /**
     * Keeps a window as long as the search bytes, shifting left by one per byte read, and returns
     * with the stream just past the match. For example, searching "ab" in "xab" gives the window
     * "xa" and then "ab".
     */
    protected void findString(String search, InputStream in) throws IOException
    {
	byte[] str_bytes = search.getBytes();
	byte[] cur_bytes = new byte[str_bytes.length];
	for(int i=0; i<cur_bytes.length; i++)
	{
	    int value = in.read();
	    if( value < 0 ) return;
	    cur_bytes[i] = (byte) value;
	}
	while( !Arrays.equals(str_bytes, cur_bytes) )
	{
	    int value = in.read();
	    if( value < 0 ) return;
	    System.arraycopy(cur_bytes, 1, cur_bytes, 0, cur_bytes.length-1);
	    cur_bytes[cur_bytes.length-1] = (byte) value;
	}
    }
}
