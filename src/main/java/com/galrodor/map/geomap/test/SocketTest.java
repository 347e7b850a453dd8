/*
 * Declares an empty test class with no members.
 */
package com.galrodor.map.geomap.test;

public class SocketTest
{
}
