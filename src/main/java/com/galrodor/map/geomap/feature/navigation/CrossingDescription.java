package com.galrodor.map.geomap.feature.navigation;

import java.util.Vector;

/**
 * contains the trip description for every crossing on a way.
 */
public class CrossingDescription
{
	/**
	 * One item per crossing, kept in insertion order. getItem uses the same index.
	 */
	private Vector items = new Vector();

	public CrossingDescription()
	{
	}

	/**
	 * returns the number of crossing description items
	 *
	 * @return number of items
	 */
	public int getNumOfItems()
	{
		return items.size();
	}

	/**
	 * Returns the description item for the specified crossing
	 *
	 * @return the description item for the specified crossing
	 */
	public CrossingDescriptionItem getItem(int index)
	{
		// An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return (CrossingDescriptionItem)items.elementAt(index);
	}

	/**
	 * adds the given item to the description item vector
	 *
	 * @param item item to add
	 */
	public void addItem(CrossingDescriptionItem item)
	{
		items.addElement(item);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		// Gives one "index: item" line per item, each ending in a newline, or "" when there are no
		// items.
		String result = "";

		for (int co = 0, end = items.size(); co < end; co++)
		{
			result += co;
			result += ": ";
			result += getItem(co).toString();
			result += "\n";
		}

		return result;
	}
}
