/*
 * Adds typed access on top of the name-keyed properties of SDFNodeSimple. Setters store every
 * scalar as its string form through put. Getters fetch with get, require an atomic String, and
 * parse it back. Each getter has two forms: one reports a missing property through throwException,
 * the other returns the caller's default. In both forms, a present but non-String value or an
 * unparsable string is reported through throwException. Node lookups and cloning delegate to the
 * base class and cast the result to SDFNode.
 */
package com.galrodor.sdf;


public class SDFNode extends SDFNodeSimple {
	
	public SDFNode() {}

	public SDFNode cloneSDFNode() {
		// The cast throws ClassCastException unless cloneSDFNodeBase produces an SDFNode instance.
		return (SDFNode)super.cloneSDFNodeBase();
	}

	public final SDFNode getSDFNode(String name) throws Exception {
		return (SDFNode)super.getSDFNodeBase(name);
	}
	
	public final SDFNode getSDFNode(String name, SDFNodeSimple default_value) throws Exception {
		return (SDFNode)super.getSDFNodeBase(name, default_value);
	}

	public final Object getObject(String name) throws Exception {
		// The value may be a String or a child node; only a null lookup counts as missing.
		Object result = get(name);
		if(result == null) {
			throwException("property '" + name + "' not found");
		}
		return result;
	}
	
	public final Object getObject(String name, Object default_value) {
		Object result = get(name);
		if(result == null) {
			result = default_value;
		}
		return result;
	}

	/**
	 * get the named property as an atomic string value; an exception is thrown if the
	 * property is missing or not atomar.
	 */
	public final String getString(String name) throws Exception {
		Object result = get(name);
		if(result == null) {
			throwException("property '" + name + "' not found");
		}
		if(!(result instanceof String)) {
			throwException("property '" + name + "' is not atomar");
		}
		return (String)result;
	}
	
	/**
	 * get the named property as an atomic string value, or default_value if it is not set;
	 * an exception is thrown if the property is not atomar.
	 */
	public final String getString(String name, String default_value) throws Exception {
		Object result = get(name);
		if(result == null) {
			// A null default passes straight through, which lets the typed getters below use null
			// to tell "missing" apart from "present".
			result = default_value;
		} else 	if((result instanceof String)) {
			result = (String)result;
		} else {
			throwException("property '" + name + "' is not atomar");
		}
		return (String)result;
	}
	
	/**
	 * The match is exact and case-sensitive: "true" and "false" parse, while "TRUE" or "1" are
	 * reported as unparsable.
	 */
	private final boolean parseBoolean(final String string) throws Exception {
		boolean result = false;
		if(string.equals("true")) {
			result = true;
		} else if(string.equals("false")) {
			result = false;
		} else {
			throwException("Could not parse boolean value '" + string + "'");
		}
		return result;
	}
	
	public final boolean getBoolean(String name) throws Exception {	
		String string = getString(name);
		return parseBoolean(string);
	}
	
	/**
	 * retrieve a boolean property, if it was not set, the referred default_value is returned
	 * throws Exception is thrown if the property was set to something that can not be parsed
	 * as a boolean value.
	 */
	public final boolean getBoolean(String name, boolean default_value) throws Exception {
		// This returns null only when the property is absent, so the default is used just in that
		// case.
		String string = getString(name, null);
		return string == null ? default_value : parseBoolean(string);
	}

	public final void setInteger(String name, int value) {
		put(name, Integer.toString(value));
	}
	
	private final int parseInteger(final String string) throws Exception {
		int result = 0;
		try {
			// A lowercase "0x" prefix selects hex on the remainder, so "0x1F" gives 31. "0X1F" and
			// "-0x10" fall through to the decimal parse and fail. "0x80000000" also fails, because
			// it exceeds Integer.MAX_VALUE.
			if(string.startsWith("0x")) {
				result = Integer.parseInt(string.substring(2), 16);
			} else {
				result = Integer.parseInt(string);
			}
		} catch(Exception ex) {
			throwException("Could not parse int value from '" + string + "'");
		}
		return result;
	}

	public final int getInteger(String name) throws Exception {
		String string = getString(name);
		return parseInteger(string);
	}
	
	public final int getInteger(String name, int default_value) throws Exception {
		String string = getString(name, null);
		return string == null ? default_value : parseInteger(string);
	}
	
	public final void setLong(String name, long value) {
		put(name, Long.toString(value));
	}
	
	/**
	 * Only decimal is accepted here, with no hex prefix as in parseInteger.
	 */
	private final long parseLong(final String string) throws Exception {
		long result = 0;
		try {
			result = Long.parseLong(string);
		} catch(Exception ex) {
			throwException("Could not parse int value from '" + string + "'");
		}
		return result;
	}

	public final long getLong(String name) throws Exception {
		String string = getString(name);
		return parseLong(string);
	}
	
	public final long getLong(String name, long default_value) throws Exception {
		String string = getString(name, null);
		return string == null ? default_value : parseLong(string);
	}
	public final void setString(String name, String value) {
		put(name, value);
	}

	public final void setBoolean(String name, boolean value) {
		put(name, value ? "true" : "false");
	}

	public final void setDouble(String name, double value) {
		// Double.toString can yield forms like "1.0E10", which parseDouble reads back unchanged.
		put(name, Double.toString(value));
	}

	private final double parseDouble(final String string) throws Exception {
		double result = 0;
		try {
			result = Double.parseDouble(string);
		} catch(Exception ex) {
			throwException("Could not parse double value from '" + string + "'");
		}
		return result;
	}

	public final double getDouble(String name) throws Exception {
		return parseDouble(getString(name));
	}

	public final double getDouble(String name, double default_value) throws Exception {
		String string = getString(name, null);
		return string == null ? default_value : parseDouble(string);
	}

	public final float getFloat(String name) throws Exception {
		// Narrowing to float loses precision, and values beyond the float range become infinity.
		return (float)getDouble(name);
	}

	public final float getFloat(String name, float default_value) throws Exception {
		// The float default widens to double and narrows back without change.
		return (float)getDouble(name, default_value);
	}
}
