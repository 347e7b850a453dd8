/*
 * Holds a username, password and an edit flag as public fields.
 */
package com.galrodor.map.geomap.feature;

public class UserProfile {
  public String username = null;
  public String password = null;
  public boolean edit = false;

}
