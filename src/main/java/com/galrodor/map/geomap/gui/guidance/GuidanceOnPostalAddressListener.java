/*
 * Turns a reverse-geocoded postal address into the label of a StringMarker. It then asks the
 * guidance module to refresh its markers and passes the marker to the optional marker listener.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;

class GuidanceOnPostalAddressListener implements OnPostalAddressListener
{
	GuidanceModule guidance;
	DoublePoint p;
	
	OnMarkerListener markerListener;
	
	StringMarker marker = null;
	
	public GuidanceOnPostalAddressListener(GuidanceModule guidance, StringMarker marker, DoublePoint p, OnMarkerListener markerListener)
	{
		this.guidance = guidance;
		this.p = p;
		this.marker = marker;
		this.markerListener = markerListener;
	}

	public void onPostalAddress(PostalAddress address)
	{
		// A null address, or one with neither a place nor a road, gets the label "Unknown
		// address".
		if(address == null)
		{
			marker.setText("Unknown address");
		}
		else
		{
			String text = null;
			String text_nr = null;
			
			// The place is the first non-null of township, district, city and county; a road name
			// is preferred over a road number.
			text = address.township;
			if(text == null) text = address.district;
			if(text == null) text = address.city;
			if(text == null) text = address.county;
			
			text_nr = address.road;
			if(text_nr == null) text_nr = address.road_number;

			if(text_nr != null)
			{
				// E.g. road "Main St" with city "Springfield" gives "Main St, Springfield"; with
				// no place only "Main St" is left.
				if(text != null)
					text = text_nr + ", " + text;
				else
					text = text_nr;
				
				if(address.housenumber != null)
					text_nr = text_nr + " " + address.housenumber;
			}
			
			if(text == null)
			{
				marker.setText("Unknown address");
			}
			else
			{
				marker.setText(text);
			}
		}
		
		// Runs for every result, including the unknown case.
		guidance.updateMarkers();
		
		if(markerListener != null)
			markerListener.onMarker(marker);
	}
}
