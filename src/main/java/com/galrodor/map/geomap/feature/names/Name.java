/*
 * Holds one name entry. copyFrom copies every field but shares the ids array, and toString appends
 * nameExtension after a space when it is present.
 */
package com.galrodor.map.geomap.feature.names;

public class Name
{
	public String path = null;
	public String name = null;
	public String nameExtension = null;
	public long[] ids = null;
	public int ids_num = 0;

	public Name()
	{
	}

	public void copyFrom(Name other)
	{
		path = other.path;
		name = other.name;
		nameExtension = other.nameExtension;
		ids = other.ids;
		ids_num = other.ids_num;
	}

	public String toString()
	{
		return (nameExtension != null)?(name + " " + nameExtension):name;
	}
}
