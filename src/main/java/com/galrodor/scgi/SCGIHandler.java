/*
 * Serves SCGI requests one connection at a time, over TCP or, when the port is -1, over a Unix
 * domain socket at the path given as the interface. nextRequest accepts a connection and reads the
 * netstring header "length:bytes,". It splits the header into NUL-separated variables and reads
 * CONTENT_LENGTH body bytes. It then takes the command from the last path segment of REQUEST_URI,
 * adds the query parameters, and calls the subclass's handle. The send methods write CGI-style
 * headers and a body to socket_out, which is replaced for every connection, so they are meant to
 * be called from inside handle. Failures become 400 or 500 pages, and the connection is always
 * closed.
 */
package com.galrodor.scgi;

import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class SCGIHandler
{
    /**
     * The same boundary text is written into the multipart Content-Type header, the part delimiter
     * and the closing delimiter.
     */
    static final String MULTIPART_BOUNDARY = "gc0p4Jq0M2Yt08jU534c0p";
    static final String MULTIPART_DELIMITER = "\r\n--" + MULTIPART_BOUNDARY + "\r\n";
    /**
     * The trailing "--" after the boundary marks the last part, and MultipartParser stops when it
     * sees it.
     */
    static final String MULTIPART_END = "\r\n--" + MULTIPART_BOUNDARY + "--\r\n";

    private static final String OS_ARCH = System.getProperty( "os.arch" );
    private static final String OS_NAME = System.getProperty( "os.name" );

    /**
     * run checks this only between requests, so setting it takes effect once the current accept
     * returns and that request finishes.
     */
    protected boolean stop = false;

    /**
     * Reset at the start of each request and set by startMultiResult. When set, sendError wraps
     * its page as a part and then closes the multipart body.
     */
    protected boolean multi_result = false;

    protected ServerSocket server_socket = null;
    protected UnixDomainSocketServer server_usocket = null;
    protected boolean unix_sockets = false;
    protected String scgi_socket_path = null;

    protected DataInputStream socket_in = null;
    protected DataOutputStream socket_out = null;

    public SCGIHandler(int scgi_port) throws Exception
    {
	this(null, scgi_port);
    }

    public SCGIHandler(String scgi_interface, int scgi_port) throws Exception
    {
	server_socket = null;
	// Port -1 selects the Unix socket mode, and on Linux the native library has to be loaded
	// before the socket classes are used.
	if(scgi_port == -1) {
		if (OS_NAME.startsWith("Linux")) {

		  String libraryName = "unixdomainsocket";
          // The name is suffixed with the JVM architecture, so os.arch "amd64" gives
          // "libunixdomainsocket.so-amd64".
          String fullLibraryName = "lib" + libraryName + ".so-" + OS_ARCH;

          try{

            final ClassLoader cl = SCGIHandler.class.getClassLoader();

            InputStream in = cl.getResourceAsStream(fullLibraryName);

            if(in == null)
                throw new Exception( "libname: " + fullLibraryName + " not found" );

            // System.load needs a file path, so the bundled library is copied out to a temporary
            // file first.
            final File tmplib = File.createTempFile( fullLibraryName, "tmp" );
            tmplib.deleteOnExit();
            final OutputStream out = new FileOutputStream(tmplib);
            int len;
            byte[] buf = new byte[1024];
            while( ( len = in.read( buf ) ) != -1 ) {
            out.write( buf, 0, len );
            }
            in.close();
            out.close();

            System.load( tmplib.getAbsolutePath() );
          } catch(Throwable e){
            //try with separated library
            System.err.println( "could not find library " + fullLibraryName  + " in archive (" + e + ")" );
                try{
                    // Fallback that searches java.library.path for the plain library name. A
                    // failure here is only printed, and construction continues.
                    System.loadLibrary( libraryName );
                } catch( Throwable e2 ){
                    System.err.println( "could not find library " + libraryName  + " (" + e2 + ")" );
                 }
            }
		}

		unix_sockets = true;
		this.scgi_socket_path = scgi_interface;
                // Removes any file left at the socket path, since binding a Unix socket fails when
                // its path already exists.
                try { new File(this.scgi_socket_path).delete(); } catch(Exception e) {}
		this.server_usocket = new UnixDomainSocketServer(scgi_interface, 1, 10);
	} else {
    	if (scgi_interface != null) {
    		InetAddress address = InetAddress.getByName(scgi_interface);
    		// A backlog of 0 makes ServerSocket use its default queue length.
    		server_socket = new ServerSocket(scgi_port, 0, address);

    	} else {
    		server_socket = new ServerSocket(scgi_port);
    	}
    }
	
	System.out.println("scgi handler up and running");

    }

    public abstract void handle(String command, SCGIParameters parameters, byte[] content) throws Exception;

    public void run() throws Exception
    {
	while(!stop)
	{
	    nextRequest();
	}
    }
    
    public void nextRequest() throws Exception
    {
        Socket socket = null;
        UnixDomainSocket usocket = null;
        
        if (unix_sockets) {
            usocket = server_usocket.accept();
        } else {
            socket = server_socket.accept();
	}

	try
	{
            multi_result = false;
            
            if (unix_sockets) {
		socket_in = new DataInputStream(usocket.getInputStream());
		socket_out = new DataOutputStream(new BufferedOutputStream(usocket.getOutputStream()));
            } else {
		socket_in = new DataInputStream(socket.getInputStream());
		socket_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }

	    Hashtable scgi_parameters = new Hashtable();

	    char next = (char) socket_in.read();
	    int length = 0;
	    while( next >= '0' && next <= '9' )
	    {
		int digit = next - '0';
		// Rejects a digit that would overflow. For example, with length 214748364 and digit 8, the
		// limit is (2147483647-8)/10 = 214748363, so 2147483648 is never built.
		if( length > (Integer.MAX_VALUE - digit) / 10 )
		{
		    throw new Exception("Invalid scgi header");
		}
		length = length * 10 + digit;
		next = (char) socket_in.read();
	    }
	    if( next != ':' )
	    {
		throw new Exception("Invalid scgi header");
	    }

	    // Copy header to byte array
	    byte[] header = readAtMost(socket_in, length);
	    // readAtMost returns fewer bytes if the stream ends early. EOFException is caught below
	    // and ends the connection without a reply.
	    if( header.length < length )
	    {
		throw new EOFException();
	    }

	    next = (char) socket_in.read();
	    if( next != ',' )
	    {
		throw new Exception("Invalid scgi header");
	    }

	    scgi_parameters.clear();

	    // Parse header
	    int start = 0;
	    String param_name = null;
	    // Variables are NUL-terminated strings alternating between name and value, as in
	    // "REQUEST_URI\0/a/run?x=1\0". A final name with no value is dropped.
	    for(int cur = 0; cur < length; cur++)
	    {
		if( header[cur] == 0 )
		{
		    String s = new String(header, start, cur - start);
		    start = cur + 1;
		    if( param_name == null )
		    {
			param_name = s;
		    }
		    else
		    {
			scgi_parameters.put(param_name, s);
			param_name = null;
		    }
		}
	    }

	    // Load content
	    String content_length_str = (String) scgi_parameters.get("CONTENT_LENGTH");
	    if( content_length_str == null )
	    {
		throw new Exception("missing parameter 'CONTENT_LENGTH'");
	    }
	    // A non-numeric length throws NumberFormatException, which the generic catch answers with
	    // 500.
	    int content_length = Integer.parseInt(content_length_str);
	    if( content_length < 0 )
	    {
		throw new Exception("invalid parameter 'CONTENT_LENGTH'");
	    }
	    byte[] content = readAtMost(socket_in, content_length);
	    if( content.length < content_length )
	    {
		throw new Exception("unexpected end of content");
	    }

	    // Read & parse parameters
	    String uri = (String) scgi_parameters.get("REQUEST_URI");
	    if( uri == null )
	    {
		throw new Exception("missing parameter 'REQUEST_URI'");
	    }
	    // Appending "?" guarantees that indexOf finds a position. For "/app/run?x=a/b", the '?' is
	    // at 8, the last '/' before it is at 4, and the invocation is "run?x=a/b". For "/app/run"
	    // it is "run". A URI without '/' is kept whole.
	    String invocation = uri.substring(uri.lastIndexOf('/', (uri + "?").indexOf('?')) + 1);
	    SCGIParameters parameters = new SCGIParameters();
	    // SCGI variables are copied first, and query parameters below never override them, so
	    // "?CONTENT_LENGTH=9" is ignored.
	    for(Enumeration e = scgi_parameters.keys(); e.hasMoreElements();)
	    {
		String name = (String) e.nextElement();
		String value = (String) scgi_parameters.get(name);
		parameters.put(name, value);
	    }

	    // Parse url parameters
	    String command;
	    int index = invocation.indexOf("?");
	    if( index >= 0 )
	    {
		command = invocation.substring(0, index);
		String param_str = invocation.substring(index+1);
		// StringTokenizer skips empty tokens, so "a&&b" yields only "a" and "b".
		StringTokenizer tokenizer = new StringTokenizer(param_str, "&");
		while( tokenizer.hasMoreTokens() )
		{
		    String token = tokenizer.nextToken();
		    index = token.indexOf("=");
		    if( index >= 0 )
		    {
			String name = URLDecoder.decode(token.substring(0, index), "UTF-8");
			String value = URLDecoder.decode(token.substring(index+1), "UTF-8");
			if( !scgi_parameters.containsKey(name) ) parameters.put(name, value);
		    }
		    else
		    {
		        String name = URLDecoder.decode(token, "UTF-8");
			// A bare token such as "help" maps to an empty string, which isParamSet still counts
			// as set.
			if( !scgi_parameters.containsKey(name) ) parameters.put(name, "");
		    }
		}
	    }
	    else
	    {
		command = invocation;
	    }
	    handle(command, parameters, content);
	    // Required because socket_out is buffered, and nothing reaches the client until it is
	    // flushed.
	    socket_out.flush();
	}
	catch(EOFException e)
	{
	}
	catch(SocketException e)
	{
	}
	catch(SCGIParameterException e)
	{
	  // A missing or malformed parameter gets a 400 page carrying the exception message.
	  sendError(400, e.getMessage());
	  socket_out.flush();
	}
	catch(Exception e)
	{
	  System.out.println("Internal error");
	  e.printStackTrace(System.out);
	  // Any other failure gets a 500 page containing the stack trace.
	  sendError(500, e);
	  socket_out.flush();
	}
	
	finally
	{
	// Runs on every path, including the silently swallowed EOF and socket errors.
	if (unix_sockets) {
	  usocket.close();
        } else {
	  socket.close();
        }
	}
    }

    private static byte[] readAtMost(InputStream in, int length) throws IOException
    {
	// Reads in chunks of up to 8192 bytes until length bytes arrive or the stream ends. Callers
	// compare the returned length to detect a short read. A length of 0 gives an empty array.
	ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(length, 8192));
	byte[] buf = new byte[8192];
	int remaining = length;
	while( remaining > 0 )
	{
	    int num = in.read(buf, 0, Math.min(buf.length, remaining));
	    if( num < 0 ) break;
	    result.write(buf, 0, num);
	    remaining -= num;
	}
	return result.toByteArray();
    }

    public void sendError(int status_code, Exception exception) throws Exception
    {
	// Inside a multipart reply, the error page becomes a final part and the multipart body is
	// closed after it.
	if( multi_result ) nextPart();
	SCGIResult result = new SCGIResult();
	result.startHTMLResult("Server Exception");
	result.appendLine("<h3>Caught server exception:</h3>");
	result.appendLine("<pre>");
	exception.printStackTrace(new PrintStream(result.getOutputStream()));
	result.appendLine("</pre>");
	result.finishHTMLResult();
	sendResult(Integer.toString(status_code), result);
	if( multi_result ) finishMultiResult();
    }

    public void sendResult(String message) throws Exception
    {
      sendResult("200 OK", message);
    }

    public void sendError(int status_code, String message) throws Exception
    {
	if( multi_result ) nextPart();
	sendResult(Integer.toString(status_code), message);
	if( multi_result ) finishMultiResult();
    }

    public void sendResult(String status_str, String message) throws Exception
    {
	SCGIResult result = new SCGIResult();
	result.startHTMLResult("Message");
	result.appendLine(message);
	result.finishHTMLResult();
	sendResult(status_str, result);
    }

    public void sendResult(SCGIResult result) throws Exception
    {
        sendResult("200 OK", result);
    }

    /**
     * Writes Status, Content-Type, the result's own header fields, Content-Length and a blank
     * line, then the body. This is the header layout MultipartParser reads back for each part.
     */
    public void sendResult(String status_str, SCGIResult result) throws Exception
    {
	byte[] content = result.content.toByteArray();
	socket_out.write(("Status: " + status_str + "\r\n").getBytes());
	socket_out.write(("Content-Type: " + result.type + "\r\n").getBytes());

	Enumeration names = result.parameters.keys();
	while( names.hasMoreElements() )
	{
	    String name = (String) names.nextElement();
	    String value = (String) result.parameters.get(name);
	    socket_out.write((name + ": " + value + "\r\n").getBytes());
	}

	socket_out.write(("Content-Length: " + content.length + "\r\n\r\n").getBytes());
	socket_out.write(content);
    }

    /**
     * The outer headers carry no Content-Length. Each part sent afterwards carries its own Status
     * and Content-Length headers.
     */
    public void startMultiResult() throws Exception
    {
	multi_result = true;
	socket_out.write(("Status: 200 OK\r\n").getBytes());
	socket_out.write(("Content-Type: multipart/mixed; boundary=\"" +MULTIPART_BOUNDARY+ "\"\r\n\r\n").getBytes());
    }

    protected void nextPart() throws Exception
    {
	socket_out.write(MULTIPART_DELIMITER.getBytes());
    }

    /**
     * Each part is a delimiter followed by a complete result with its headers.
     */
    public void sendMultiResultPart(SCGIResult result) throws Exception
    {
	nextPart();
	sendResult(result);
    }

    /**
     * Called once after the last part, and the closing delimiter is what ends parsing on the
     * reading side.
     */
    public void finishMultiResult() throws Exception
    {
	socket_out.write(MULTIPART_END.getBytes());
    }
}
