/*
 * Declares a JUnit test case that holds a fixed path to a GPX file.
 */
package com.galrodor.map.geomap.junit;

import junit.framework.TestCase;

public class CaseGPXSimulator extends TestCase {

    final static String GPX_FILE = 
        "/usr/home/jdoe/svn/remote/acme/GeoMapData/gpx/NavDroyd/schule.gpx";
    
    public synchronized void testSim1() {
   	}
}
