package com.galrodor.sdf.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * this class parses an array of string parameters<br/>
 * the basic parameter parsing scheme is to interpret a parameter starting with <tt>--</tt> as a <i>parameter name</i> and all other parameters are <i>parameter values</i><br/>
 *
 */
public class CommandLineArgs
{

	/**
	 * default value for parameter if only the name is set without any values
	 */
	public static final String DEFAULT_PARAMETER = "";

	/**
	 * prefix for parameter names
	 */
	public static final String PARAM_PREFIX = "--";

	/**
	 * hashtable to hold the paramateres as <tt>String</tt> key and <tt>Vector</tt> value
	 */
	protected Hashtable entries = new Hashtable();

	/**
	 * empty object to parse command line arguments later using {@link #parse(String[])}
	 */
	public CommandLineArgs()
	{
		super();
	}

	/**
	 * constructor - parses an array of string parameters and constructs a new <tt>CommandLineArgs</tt> object
	 * 
	 * @param	params	the parameters
	 */
	public CommandLineArgs( String[] params )
	{
		super();
		// parse clears all entries first, so only the given array is reflected afterwards.
		parse( params );
	}

	/**
	 * parses an array of string parameters
	 * 
	 * @param	params	the array of parameters
	 */
	public void parse( String[] params )
	{
		// remove all entries
		entries.clear();

		// Values that come before any "--name" are stored under the empty name DEFAULT_PARAMETER.
		// For example, {"a","--x","1","2"} gives "" -> [a] and "x" -> [1, 2].
		String cur_param = DEFAULT_PARAMETER;

		for ( int i = 0; i < params.length; i++ )
		{
			String arg = params[ i ];

			// A bare "--" yields the empty name, so the values that follow it join any leading
			// values under "".
			if ( arg.startsWith( PARAM_PREFIX ) )
			{
				cur_param = arg.substring( PARAM_PREFIX.length(), arg.length() );
				// An existing name keeps its values, so "--x 1 --x 2" collects [1, 2] under "x"
				// rather than resetting it.
				setParameter( cur_param );
			}
			else
			{
				putParameter( cur_param, arg );
			}
		}
	}

	/**
	 * returns the number of parameter names
	 * 
	 * @return	the number of parameter names
	 */
	public int getParamCount()
	{
		// This count includes the empty name when values come before the first "--name".
		return entries.size();
	}

	/**
	 * sets a parameter name without any value
	 * 
	 * @param	param	the name of the parameter
	 */
	public void setParameter( String param )
	{
		// If the name already exists, its vector is kept unchanged, so setting a name again never
		// drops values.
		if ( entries.get( param ) == null )
		{
			entries.put( param, new Vector() );
		}
	}

	/**
	 * sets a parameter name with value
	 * 
	 * @param	param	the name of the parameter
	 * @param	value	the value of the parameter
	 */
	public void putParameter( String param, String value )
	{
		Vector values = (Vector)entries.get( param );
		if ( values == null )
		{
			values = new Vector();
			entries.put( param, values );
		}

		// Values keep their command line order, and duplicates are kept.
		values.addElement( value );
	}

	/**
	 * removes all entries of the named parameter from the internal hashtable
	 * 
	 * @param	param	the name of the parameter
	 */
	public void clearParameter( String param )
	{
		entries.remove( param );
	}

	/**
	 * removes all entries from the internal hashtable
	 */
	public void clearAllParameters()
	{
		entries.clear();
	}

	/**
	 * checks if a parameter is already set
	 * 
	 * @param	param	the name of the parameter
	 * @return	<tt>true</tt> - the parameter is set<br><tt>false</tt> - not set
	 */
	public boolean isParamSet( String param )
	{
		// This is true for a flag given without values, such as "--v", even though getParamValue
		// returns null for it.
		return ( entries.containsKey( param ) );
	}

	/**
	 * returns the last value of the named parameter as string<br/>
	 * a result of null means: the parameter does not have a value
	 * 
	 * @param	param	the name of the parameter
	 * @return	the value of the parameter
	 */
	public String getParamValue( String param )
	{
		Vector values = (Vector)entries.get( param );
		// Both an unknown name and a name without values give null, so use isParamSet to tell them
		// apart.
		if ( values == null || values.size() == 0 )
		{
			return null;
		}

		// The last value wins. With "--x 1 --x 2", this returns "2".
		return (String)values.elementAt( values.size() - 1 );
	}

	/**
	 * returns the last value of the named parameter as integer
	 * 
	 * @param	param	the name of the parameter
	 * @return	the value of the named parameter as integer
	 * @exception	Exception	this parameter's value is not a number or this parameter has no value
	 */
	public int getParamValueInteger( String param ) throws Exception
	{
		String value = getParamValue( param );
		if ( value == null )
		{
			throw new Exception( "parameter '" + param + "' has no values" );
		}
		// Integer.parseInt throws NumberFormatException for text like "1.5" or for numbers outside
		// the int range.
		return Integer.parseInt( value );
	}

	/**
	 * returns the value of the named parameter as integer / returns the default value if this parameter has no value
	 * 
	 * @param	param			the name of the parameter
	 * @param	default_value	the value returned if there is no value for this parameter
	 * @return	the value of the named parameter as integer
	 * @exception	Exception	this parameter's value is not a number
	 */
	public int getParamValueInteger( String param, int default_value ) throws Exception
	{
		String value = getParamValue( param );
		if ( value == null )
		{
			// The default is used only when there is no value at all. A value that is present but
			// not numeric still throws.
			return default_value;
		}
		return Integer.parseInt( value );
	}

	/**
	 * returns the last value of the named parameter as double
	 * 
	 * @param	param	the name of the parameter
	 * @return	the value of the named parameter as double
	 * @exception	Exception	this parameter's value is not a number or this parameter has no value
	 */
	public double getParamValueDouble( String param ) throws Exception
	{
		String value = getParamValue( param );
		if ( value == null )
		{
			throw new Exception( "parameter '" + param + "' has no values" );
		}
		return Double.parseDouble( value );
	}

	/**
	 * returns the last value of the named parameter as double / returns the default value if this parameter has no value
	 * 
	 * @param	param			the name of the parameter
	 * @param	default_value	the value returned if there is no value for this parameter
	 * @return	the value of the named parameter as double
	 * @exception	Exception	this parameter's value is not a number
	 */
	public double getParamValueDouble( String param, double default_value ) throws Exception
	{
		String value = getParamValue( param );
		if ( value == null )
		{
			return default_value;
		}
		return Double.parseDouble( value );
	}

	/**
	 * returns the number of values of the named parameter
	 * 
	 * @param	param	the name of the named parameter
	 * @return	the number of values of the named parameter
	 */
	public int getParamValueCount( String param )
	{
		Vector values = (Vector)entries.get( param );

		return values == null ? 0 : values.size();
	}

	/**
	 * return an enumeration of all parameter names
	 * 
	 * @return	enumeration of all parameter names as string objects
	 */
	public Enumeration getParamNames()
	{
		// Hashtable key order is not the order given on the command line.
		return entries.keys();
	}

	/**
	 * returns all values of the named parameter as an enumeration of string objects
	 * 
	 * @param	param	the named parameter
	 * @return	all values of the named parameter as an enumeration of string objects
	 */
	public Enumeration getParamValues( String param )
	{
		Vector values = (Vector)entries.get( param );

		// Unknown names yield an empty enumeration rather than null, so callers can loop without a
		// check.
		return values == null ? new EmptyEnumeration() : values.elements();
	}

	/**
	 * returns all values of the named parameter as an array of strings
	 * 
	 * @param	param	the named parameter
	 * @return	all values of the named parameter as an array of strings
	 */
	public String[] getParamValueArray( String param )
	{
		String[] result;

		Vector values = (Vector)entries.get( param );
		if ( values != null )
		{
			// This is a new array, so changing it does not alter the stored values.
			result = new String[ values.size() ];
			for ( int i = 0; i < result.length; i++ )
			{
				result[ i ] = (String)values.elementAt( i );
			}
		}
		else
		{
			result = new String[ 0 ];
		}

		return result;
	}

	public String toString()
	{
		String result = "";

		Enumeration keys = entries.keys();

		while ( keys.hasMoreElements() )
		{
			String key = (String) keys.nextElement();

			// A Vector prints as "[a, b]", and lines follow hashtable order.
			result += key + " -> " + entries.get( key ) + "\n";
		}

		return result;
	}
}
