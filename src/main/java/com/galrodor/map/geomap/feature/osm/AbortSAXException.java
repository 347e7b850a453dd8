/*
 * Package-private SAXException subclass that adds no fields or behavior of its own.
 */
package com.galrodor.map.geomap.feature.osm;

import org.xml.sax.SAXException;

class AbortSAXException extends SAXException 
{
	
	private static final long serialVersionUID = 1L;

}
