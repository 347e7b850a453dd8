/*
 * Answers each SCGI request with a plain-text echo of the command, every parameter key and value,
 * and the raw request body, and logs the same lines to standard output. handle writes the body
 * into an SCGIResult's output stream and passes the result to sendResult once everything is
 * written.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.scgi.SCGIHandler;
import com.galrodor.scgi.SCGIParameters;
import com.galrodor.scgi.SCGIResult;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

class EchoSCGIServer extends SCGIHandler {

	public EchoSCGIServer(int port) throws Exception {
		super(port);
	}
	
	@Override
	public void handle(String command, SCGIParameters parameters, byte[] content)
			throws Exception {

		System.out.println("*** handle new request ***");

		SCGIResult result = new SCGIResult();

		result.setType("text/plain");
		OutputStream out = result.getOutputStream();
		// The writer encodes text with the platform default charset, while the content bytes below
		// are copied unchanged.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));

		System.out.println("command: " + command);
		writer.println("command: " + command);
		
		System.out.println("parameters:");
		writer.println("parameters:");
		Enumeration e = parameters.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = parameters.get(key);
			System.out.println("  " + key + " : " + value);
			writer.println("  " + key + " : " + value);
		}
		
		System.out.println("content:");
		writer.println("content:");
		// The text is flushed before the raw bytes go straight to out; without this, buffered text
		// could land after the content in the response.
		writer.flush();
		System.out.write(content, 0, content.length);
		out.write(content, 0, content.length);
		
		// The response goes out only after all text and content are in the result's stream.
		sendResult(result);
	}
	
	
}
