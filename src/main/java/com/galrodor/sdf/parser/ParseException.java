/*
 * Parse error whose message has the form resource:line: reason, and which keeps both location
 * values as public fields.
 */
package com.galrodor.sdf.parser;

public class ParseException extends Exception
{
  private static final long serialVersionUID = -7809824752103976370L;

  public String resource_string = null;
  public int line_number = -1;

  public ParseException(String argResourceString, int argLineNumber, String reason)
  {
    super(argResourceString+":"+argLineNumber+": "+reason);
    resource_string = argResourceString;
    line_number = argLineNumber;
  }

}
