/*
 * Signals a missing or malformed request parameter, which the handler answers with status 400.
 */
package com.galrodor.scgi;

public class SCGIParameterException extends Exception
{
    private static final long serialVersionUID = 5342696366805506644L;

    public SCGIParameterException(String message)
    {
	super(message);
    }
}
