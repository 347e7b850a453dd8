/*
 * Stores properties in one flat array of alternating keys and values, so lookups, updates and
 * removals scan the even slots in order. Each insert or removal of a pair allocates a new array
 * and copies the remaining pairs into it. A null array stands for the empty set; clear and removal
 * of the last pair return to it, and the enumerations then yield nothing. Names and values are
 * enumerated from the same array, starting at slot 0 or slot 1 and stepping by two.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

/**
* implementation of a property set using a compact array data structure
* 
*/

public class ArrayPropertySet extends PropertySet
{
  protected Object []properties = null;
  
  public ArrayPropertySet ()
  {
  }

  /**
   * Takes the given array as storage; it must have an even length and a non-null key in every even
   * slot, since keys are compared by calling equals on them.
   */
  public ArrayPropertySet (Object []properties)
  {
    this.properties = properties;
  }

  /**
   * @param name    key for which the property value should be returned
   */

  public Object getProperty (String name)
  {
    if (properties != null)
    {
      // Keys are compared in insertion order, so the first matching pair wins.
      for (int i = 0; i < properties.length; i += 2)
        if (properties[i].equals(name))
          return properties[i + 1];

      return null;
    }
    else
      return null;
  }

  public int getPropertyCount()
  {
    // the array holds key/value pairs
    return properties != null ? properties.length / 2 : 0;
  }

  public Enumeration getPropertyNames()
  {
    return new ArrayPropertiesEnumeration(properties, 0);
  }

  public Enumeration getPropertyValues()
  {
    return new ArrayPropertiesEnumeration(properties, 1);
  }

 /**
  * sets a property to the specified values
  */
  
  public void setProperty (String name, Object value)
  {
    if (properties != null)
    {
      int i = 0;
      
      for (; i < properties.length; i += 2)
        if (properties[i].equals(name))
        {
          properties[i + 1] = value;
          return;
        }
      
      // A new key grows the array by one pair; e.g. {"a",1} plus ("b",2) becomes {"a",1,"b",2},
      // with the new pair filling the last two slots below.
      Object []new_properties = new Object[properties.length + 2];
      
      System.arraycopy(properties, 0, new_properties, 0, properties.length);
      
      properties = new_properties;
    }
    else
      properties = new Object[2];
    
    properties[properties.length - 2] = name;
    properties[properties.length - 1] = value;
  }

 /**
  * removes a property
  */
  
  public void removeProperty (String name)
  {
    if (properties != null)
    {
      int index = 0;
      
      // Stops at the even index of the first matching key, or at the array length when none
      // matches, in which case nothing changes.
      for (; index < properties.length && !properties[index].equals(name); index += 2);
      
      if (index < properties.length)
      {
        if (properties.length == 2)
          properties = null;
        else
        {
          Object []new_properties = new Object[properties.length - 2];

          System.arraycopy(properties, 0, new_properties, 0, index);    
          // Moves the pairs after the removed one down by two slots; e.g. removing index 2 from
          // six slots keeps slots 0-1 and moves slots 4-5 to 2-3.
          System.arraycopy(properties, index + 2, new_properties, index, properties.length - index - 2);

          properties = new_properties;            
        }
      }
    }
  }

  public String toString()
  {
    if (properties != null)
    {
      StringBuffer result = new StringBuffer();      

      result.append('[');

      int prop_num = properties.length / 2;

      // Produces e.g. "[a:1,b:2]", with keys and values appended through their string forms.
      for (int i = 0; i < prop_num; i++)
      {
        if (i > 0)
          result.append(',');
        
        result.append(properties[i * 2]);
        result.append(':');
        result.append(properties[i * 2 + 1]);
      }
        
      result.append(']');

      return result.toString();
    }
    else
      return "[]";    
  }

  /**
   * clears all properties
   */
  
  public void clear()
  {
    properties = null;
  }

}
