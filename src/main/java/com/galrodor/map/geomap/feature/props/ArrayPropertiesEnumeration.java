package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

/**
* implementation of an enumeration for the ArrayPropertySet class
* 
* @see ArrayPropertySet
*/

class ArrayPropertiesEnumeration
  implements Enumeration
{
  protected Object []properties = null;
  /**
   * Steps by two, so a start index of 0 visits only keys and a start index of 1 visits only
   * values.
   */
  int index = 0;
  
 /**
  * constructs an enumeration over the provided data
  * 
  * @param properties            the property array (format {key,value,key,value,...})
  * @param start_index           0->enumeration over keys, 1->enumeration over values    
  */
  
  public ArrayPropertiesEnumeration (Object []properties, int start_index)
  {
    this.properties = properties;
    this.index = start_index;
  }    

 /**
  * @return true if there are more elements to enumerate
  */

  public boolean hasMoreElements()
  {
    // A null array counts as an empty enumeration, so an empty ArrayPropertySet needs no special
    // case.
    return (properties != null && index < properties.length); 
  }

 /**
  * @return the current property value; moves to the next key or entry, depending
  *         on how the enumeration was started
  * 
  * @see #ArrayPropertiesEnumeration
  */

  public Object nextElement()
  {
    // Call only after hasMoreElements returns true; past the end this throws
    // ArrayIndexOutOfBoundsException.
    Object result = properties[index];
    index += 2;
    return result;
  }
}
