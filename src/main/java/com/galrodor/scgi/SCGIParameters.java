/*
 * Holds a request's SCGI variables and query parameters as strings and adds typed getters.
 * One-argument getters throw SCGIParameterException when the value is absent or unparsable.
 * Getters with a default return it only when the value is absent, and still throw when it is
 * present but malformed. SCGIHandler turns these exceptions into 400 responses carrying the
 * message.
 */
package com.galrodor.scgi;

import java.util.Hashtable;

public class SCGIParameters extends Hashtable
{
    private static final long serialVersionUID = 1L;

    public boolean isParamSet(String name)
    {
	// Only absence counts as unset, so an empty value such as the one stored for "?help" is set.
	return get(name) != null;
    }

    public String getString(String name) throws SCGIParameterException
    {
	// The cast relies on every stored value being a String, which is all SCGIHandler puts here.
	String value = (String) get(name);
	if( value == null )
	{
	    throw new SCGIParameterException("missing parameter \"" + name + "\"");
	}
	return value;
    }

    public String getString(String name, String def_value)
    {
	String value = (String) get(name);
	return value == null ? def_value : value;
    }
    
    private final static boolean parseBoolean(String value) throws SCGIParameterException
    {
	// Exactly six lowercase spellings are accepted, so "TRUE" or "Yes" throw.
	if( value.equals("true") || value.equals("1") || value.equals("yes") )
	{
	    return true;
	}
	else if( value.equals("false") || value.equals("0") || value.equals("no") ) 
	{
	    return false;
	}
	throw new SCGIParameterException("invalid boolean value \"" + value + "\"");
    }

    private final static int parseInteger(String value) throws SCGIParameterException
    {
	try
	{
	    // Integer.parseInt rejects surrounding spaces and out-of-range values, so "12x", " 1" and
	    // "9999999999" all become SCGIParameterException.
	    return Integer.parseInt(value);
	}
	catch(Exception e)
	{
	    throw new SCGIParameterException("invalid integer value \"" + value + "\"");
	}
    }

    private final static long parseLong(String value) throws SCGIParameterException
    {
	try
	{
	    // Accepts values beyond the int range, such as "9999999999", which getInteger rejects.
	    return Long.parseLong(value);
	}
	catch(Exception e)
	{
	    throw new SCGIParameterException("invalid long value \"" + value + "\"");
	}
    }

    private final static float parseFloat(String value) throws SCGIParameterException
    {
	try
	{
	    // Float.parseFloat trims surrounding whitespace and also accepts forms such as "NaN" and
	    // "Infinity".
	    return Float.parseFloat(value);
	}
	catch(Exception e)
	{
	    throw new SCGIParameterException("invalid float value \"" + value + "\"");
	}
    }

    private final static double parseDouble(String value) throws SCGIParameterException
    {
	try
	{
	    return Double.parseDouble(value);
	}
	catch(Exception e)
	{
	    throw new SCGIParameterException("invalid double value \"" + value + "\"");
	}
    }
    
    public boolean getBoolean(String name) throws SCGIParameterException
    {
        return parseBoolean(getString(name));
    }

    public boolean getBoolean(String name, boolean def_value) throws SCGIParameterException
    {
	String value = (String) get(name);
	// The default applies only when the value is absent. getBoolean("x", true) with x set to
	// "maybe" still throws.
	return value == null ? def_value : parseBoolean(value);
    }

    public int getInteger(String name) throws SCGIParameterException
    {
        return parseInteger(getString(name));
    }

    public int getInteger(String name, int def_value) throws SCGIParameterException
    {
	String value = (String) get(name);
	return value == null ? def_value : parseInteger(value);
    }

    public long getLong(String name) throws SCGIParameterException
    {
        return parseLong(getString(name));
    }

    public long getLong(String name, long def_value) throws SCGIParameterException
    {
	String value = (String) get(name);
	return value == null ? def_value : parseLong(value);
    }

    public float getFloat(String name) throws SCGIParameterException
    {
        return parseFloat(getString(name));
    }

    public float getFloat(String name, float def_value) throws SCGIParameterException
    {
	String value = (String) get(name);
	return value == null ? def_value : parseFloat(value);
    }

    public double getDouble(String name) throws SCGIParameterException
    {
        return parseDouble(getString(name));
    }

    public double getDouble(String name, double def_value) throws SCGIParameterException
    {
	String value = (String) get(name);
	return value == null ? def_value : parseDouble(value);
    }
}
