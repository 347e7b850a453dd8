/*
 * Draws one int from SecureRandom and prints it as unsigned hex, so a negative value shows all
 * eight digits.
 */
package com.galrodor.map.geomap.junit;

import java.security.SecureRandom;

import junit.framework.TestCase;

public class CaseRandom extends TestCase
{

  public void testRandom() 
  {
    SecureRandom random = new SecureRandom();
    int value = random.nextInt();
    
    System.out.println(Integer.toHexString(value));
  }

}
