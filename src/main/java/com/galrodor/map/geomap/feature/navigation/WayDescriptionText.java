/*
 * Holds one description message, trimmed when set, with null or blank input stored as null, so
 * isValid reports whether a non-blank message exists.
 */
package com.galrodor.map.geomap.feature.navigation;

public class WayDescriptionText
{
	private String text = null;
	
	public WayDescriptionText ()
	{
	}
	
	public WayDescriptionText (String text)
	{
		setText (text);
	}
	
	private String getValue (String val)
	{
		if (val == null) return null;
		val = val.trim();
		if (val.length() == 0) return null;
		return val;
	}
	
	/**
	 * Set the item text as a message
	 * 
	 * @param text The message of the item
	 */
	public void setText (String text)
	{
		this.text = getValue (text);
	}

	public String getText ()
	{
		return this.text;
	}
	
	public boolean isValid ()
	{
		return this.text != null;
	}
	
	private void addToString (StringBuffer sb, String v, String sep)
	{
		// Empty values are skipped and the separator appears only between parts, so toString
		// yields the text or an empty string.
		if (v == null || v.length()==0) return;
		if (sb.length() > 0) sb.append(sep);
		sb.append (v);	
	}
	
	public String toString (String sep)
	{
		StringBuffer sb = new StringBuffer ();
		addToString (sb, getText(), sep);
		return sb.toString();
	}
	
	@Override
	public String toString ()
	{
		return toString (", ");
	}
}
