/*
 * Fills an ArrayPropertySet with three name/value pairs, then prints the set and the value stored
 * under "type2". Nothing is asserted, so the result is checked by reading the output.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.props.ArrayPropertySet;

import junit.framework.TestCase;

public class CaseArrayProperties extends TestCase
{
 public CaseArrayProperties()
 {
  }
  
 public void testArrayProperties()
 {
  ArrayPropertySet props = new ArrayPropertySet();
  props.setProperty("type1", "value1");
  props.setProperty("type2", "value2");  
  props.setProperty("type3", "value3");
  System.out.println(props);
  
  System.out.println(props.getProperty("type2"));
  }

 }
