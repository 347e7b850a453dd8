/*
 * Base for named commands served by SCGIHandlerMethodDispatcher. Subclasses supply the
 * descriptions, examples and execute, and the send helpers forward to handler, which
 * SCGIHandlerMethodDispatcher.addMethod must set before any of them are called.
 */
package com.galrodor.scgi;

public abstract class SCGIMethod
{
    protected SCGIHandler handler = null;
    protected String name = null;

    public String getName() {return name;}
    
    public SCGIMethod(String name)
    {
	this.name = name;
    }
    
    protected void sendError(int status_code, String message) throws Exception
    {
	handler.sendError(status_code, message);
    }

    protected void sendResult(SCGIResult result) throws Exception
    {
	handler.sendResult(result);
    }

    /**
     * Sends a plain-text body with status 200 OK, unlike the handler's one-string sendResult,
     * which wraps the message in an HTML page.
     */
    protected void sendResult(String message) throws Exception
    {
	SCGIResult result = new SCGIResult();
	result.setType("text/plain");
	result.appendString(message);
	sendResult(result);
    }

    protected void startMultiResult() throws Exception
    {
	handler.startMultiResult();
    }

    protected void sendMultiResultPart(SCGIResult result) throws Exception
    {
	handler.sendMultiResultPart(result);
    }

    protected void finishMultiResult() throws Exception
    {
	handler.finishMultiResult();
    }

    /**
     * Adds an indented name and description, for use inside getDescription.
     */
    protected void appendParameterDescription(SCGIResult result, String param_name, String description)
    {
	result.appendLine("<h5 style=\"margin-left:30px\">" + param_name + "</h5>");
	result.appendLine("<p style=\"margin-left:60px\">" + description + "</p>");
    }

    public abstract String getShortDescription();
    public abstract void getDescription(SCGIResult result);
    /**
     * May return null or an empty array, and the help page then omits its examples. Each entry is
     * a query string placed after "name?".
     */
    public abstract String[] getExamples();
    public abstract void execute(SCGIParameters parameters, byte[] content) throws Exception;
}
