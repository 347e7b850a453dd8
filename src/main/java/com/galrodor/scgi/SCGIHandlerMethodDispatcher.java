/*
 * Routes each command to the SCGIMethod registered under that name. "help" lists every method. A
 * registered method with a "help" parameter gets its documentation page instead of running, and an
 * unknown command gets an HTML error page with status "400". addMethod gives each method a
 * back-reference to this handler, because the method's send helpers write through it.
 */
package com.galrodor.scgi;

import java.util.Enumeration;
import java.util.Hashtable;

public class SCGIHandlerMethodDispatcher extends SCGIHandler
{
    /**
     * Keyed by the name getName returned when the method was added. Adding a second method with
     * the same name replaces the first in this table.
     */
    Hashtable methods = new Hashtable();
    
    public SCGIHandlerMethodDispatcher(int scgi_port) throws Exception
    {
	super(scgi_port);
    }
    
    public SCGIHandlerMethodDispatcher(String scgi_interface, int scgi_port) throws Exception
    {
	super(scgi_interface, scgi_port);
    }
    
    public void addMethod(SCGIMethod method)
    {
	// Without this link, a method's send helpers would dereference a null handler.
	method.handler = this;
	methods.put(method.getName(), method);
    }

    public void removeMethod(String name)
    {
	SCGIMethod method = (SCGIMethod) methods.get(name);
	if( method != null ) {
	  method.handler = null;
	  methods.remove(name);
	}
    }

    protected void sendHelp() throws Exception
    {
	SCGIResult result = new SCGIResult();
	result.startHTMLResult("Help");
	result.appendLine("<h3>Available methods:</h3>");
	result.appendLine("<dl>");

	// Hashtable enumeration order is unspecified, so the listing order can vary.
	for(Enumeration method_names = methods.keys(); method_names.hasMoreElements();)
	{
	    Object method_name = method_names.nextElement();
	    // The link target "name?help" produces a bare "help" query token, which routes to
	    // sendMethodHelp.
	    result.appendLine("<dt><a href=\"" + method_name + "?help\">" + method_name + "</a></dt>");
	    SCGIMethod method = (SCGIMethod) methods.get(method_name);
	    result.appendLine("<dd>" + method.getShortDescription() + "</dd>");
	}
	
	result.appendLine("</dl>");
	
	result.finishHTMLResult();
	sendResult(result);
    }

    protected void sendMethodHelp(SCGIMethod method) throws Exception
    {
	SCGIResult result = new SCGIResult();
	result.startHTMLResult("Documentation of method '" + method.getName() + "'");
	
	result.appendLine("<h1>" + method.getName() + "</h1>");
	result.appendLine(method.getShortDescription());
	
	String[] examples = method.getExamples();
	if( examples != null && examples.length > 0 )
	{
	    result.appendLine("<h3>Examples</h3>");
	    for(int i=0; i<examples.length; i++) {
		// Each example is a query string joined to the method name with '?'.
		String example = method.getName() + "?" + examples[i];
		result.appendLine("<a href=\"" + example + "\">" + example + "</a>");
	    }
	}
	
	result.appendLine("<h3>Details</h3>");
	// The method writes its own details directly into the result.
	method.getDescription(result);
	
	result.finishHTMLResult();
	sendResult(result);
    }
    
    public void handle(String command, SCGIParameters parameters, byte[] content) throws Exception
    {
	// "help" is checked before the lookup, so a method registered under that name is never
	// reached.
	if( command.equals("help") )
	{
  	    sendHelp();
	}
	else {
	    SCGIMethod method = (SCGIMethod) methods.get(command);
	    if( method != null )
	    {
		// Holds for "?help", since a bare query token is stored with an empty value.
		if( parameters.isParamSet("help") )
		{
		    sendMethodHelp(method);
		}
		else {
		    method.execute(parameters, content);
		}
	    }
	    else {
		SCGIResult result = new SCGIResult();
		result.startHTMLResult("Error");
		// The command comes from the request URI, so it is escaped before being put into the page.
		result.appendLine("<p>Unknown method name '" + escapeHtml(command) + "'.</p>");
		result.appendLine("<p>Click <a href=\"help\">here</a> to get a list of available methods.</p>");
		result.finishHTMLResult();
		sendResult("400", result);
	    }
	}
    }

    // Escapes characters with a special meaning in HTML
    private static String escapeHtml(String text)
    {
	// Replaces the five characters < > & " ' with entities and copies all others unchanged, so
	// "a<b" becomes "a&lt;b".
	StringBuffer escaped = new StringBuffer();
	for(int i=0; i<text.length(); i++)
	{
	    char c = text.charAt(i);
	    switch( c )
	    {
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '&': escaped.append("&amp;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }
}
