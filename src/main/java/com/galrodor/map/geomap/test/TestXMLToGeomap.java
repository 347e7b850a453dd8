/*
 * Converts the XML file named by args[0] with XML2GeoMap.convert into an in-memory buffer and
 * copies the bytes to standard output. A missing argument or unreadable file ends as a printed
 * stack trace.
 */
package com.galrodor.map.geomap.test;

import com.galrodor.map.geomap.app.XML2GeoMap.XML2GeoMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class TestXMLToGeomap {

	public static void testDisplay(String[] args) throws Exception {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(args[0])) {
			XML2GeoMap.convert(in, out);
		}
		
		byte[] config_bytes = out.toByteArray();
		System.out.write(config_bytes);		
	}
	
	public static void main(String[] args) {
		try {
			testDisplay(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
