package com.galrodor.map.geomap.feature.props;

/**
* a PropertyPattern defines a matching rule to find features with certain 
* properties attached
*/

public class PropertyPattern
{
  /**
   * name of attribute
   */
  
  public String name = null;

 /**
  * desired value for the above attribute
  */

  public String value = null;

  public PropertyPattern ()
  {}

  /**
   * Copies both fields; the argument must not be null. The strings are shared, not duplicated.
   */
  public PropertyPattern (PropertyPattern pattern)
  {
    name = pattern.name;
    value = pattern.value;
  }

  public PropertyPattern (String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /**
   * Same effect as the copy constructor, but reuses this instance.
   */
  public void copyFrom (PropertyPattern pattern)
  {
    name = pattern.name;
    value = pattern.value;
  }

}
