/*
 * Counts how often each string name occurs, using a table of CountHolder objects, and prints every
 * name with its count to standard output. A null name is counted under the key "null", so it
 * shares a count with a real "null" name.
 */
package com.galrodor.map.geomap.feature.gdf;

import java.util.Enumeration;
import java.util.Hashtable;

public
class Histogram
{
	final static String NULL_NAME="null";
	
	Hashtable values=new Hashtable();
	
	public
    Histogram()
    {
		super();
    }
	
	public void
	clear()
	{
		values.clear();
	}
	
	public void
	increment(String name)
	{
		if(name==null) name=NULL_NAME;
		CountHolder count=(CountHolder)values.get(name);
		if(count==null) {
			count=new CountHolder();
			values.put(name,count);
		}
		count.count++;
	}
	
	public void
	dump()
	{
		Enumeration names=values.keys();
		while(names.hasMoreElements()) {
			String name=(String)names.nextElement();
			CountHolder count=(CountHolder)values.get(name);
			// Lines come out in Hashtable enumeration order, unsorted.
			System.out.println(name+" : "+count.count);
		}
	}
}
