/*
 * Keeps properties in a java.util.Hashtable and forwards every operation to it, so enumeration
 * order follows the table and not insertion order.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* implementation of a property set using a Hashtable data structure
* 
*/

public class HashtablePropertySet extends PropertySet
{
  private static final long serialVersionUID = 1295596046149061405L;

  Hashtable prop_table = new Hashtable ();

  public HashtablePropertySet ()
  {
  }

  public Object getProperty (String name)
  {
    return prop_table.get(name);
  }

  public int getPropertyCount()
  {
    return prop_table.size();
  }

  public Enumeration getPropertyNames()
  {
    return prop_table.keys();
  }

  public Enumeration getPropertyValues()
  {
    return prop_table.elements();
  }

  public void removeProperty (String name)
  {
    prop_table.remove(name);
  }

  /**
   * Hashtable rejects null keys and values, so a null name or value throws NullPointerException
   * here, whereas ArrayPropertySet stores a null value.
   */
  public void setProperty (String name, Object value)
  {
    prop_table.put(name, value);
  }

  public void clear ()
  {
    prop_table.clear();
  }

  public String toString()
  {
    return prop_table.toString();
  }

}
