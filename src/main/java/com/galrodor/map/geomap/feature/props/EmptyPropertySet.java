/*
 * Acts as a property set that is always empty: lookups return null, the count is zero,
 * enumerations are empty, and setting or removing throws a RuntimeException. It holds no state, so
 * the shared INSTANCE can serve every caller.
 */
package com.galrodor.map.geomap.feature.props;

import com.galrodor.map.geomap.util.EmptyEnumeration;

import java.util.Enumeration;

/**
* a dummy PropertySet implementation not containing any property
* 
*/

public class EmptyPropertySet extends PropertySet
{
  public static final EmptyPropertySet INSTANCE = new EmptyPropertySet();

  public Object getProperty (String name)
  {
    return null;
  }

  public int getPropertyCount ()
  {
    return 0;
  }

  public Enumeration getPropertyNames ()
  {
    return EmptyEnumeration.INSTANCE;
  }

  public Enumeration getPropertyValues ()
  {
    return EmptyEnumeration.INSTANCE;
  }

  public void removeProperty (String name)
  {
    throw new RuntimeException("properties cannot be removed");
  }

  public void setProperty (String name, Object value)
  {
    throw new RuntimeException("properties cannot be set");
  }

  /**
   * Clearing succeeds silently, unlike set and remove.
   */
  public void clear ()
  {
    // nothing to do, we are empty
  }

}
