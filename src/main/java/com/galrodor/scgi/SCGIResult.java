package com.galrodor.scgi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * One SCGI reply: its Content-Type, extra header lines and body. The server fills it and
 * SCGIHandler.sendResult writes it; on the client side SCGIServerConnection fills it from the
 * server's answer.
 */
public class SCGIResult
{
    String type = "text/plain";
    Hashtable parameters = new Hashtable();
    ByteArrayOutputStream content = new ByteArrayOutputStream();

    public SCGIResult()
    {
    }

    public void setType(String type)
    {
	this.type = type;
    }

    public OutputStream getOutputStream()
    {
	return content;
    }

    public void setParameter(String name, String value)
    {
	parameters.put(name, value);
    }

    public String getParameter(String name)
    {
	return (String) parameters.get(name);
    }

    public byte[] getContent()
    {
	return content.toByteArray();
    }

    public void startHTMLResult(String title)
    {
	setType("text/html");
	appendLine("<html>");
	appendLine("<head><title>" + title + "</title></head>");
	appendLine("<body>");
    }

    public void appendString(String text)
    {
	byte[] bytes = text.getBytes();
	content.write(bytes, 0, bytes.length);
    }

    public void appendLine(String line)
    {
	appendString(line + "\n");
    }

    public void finishHTMLResult()
    {
	appendLine("</body>");
	appendLine("</html>");
    }
}
