/*
 * Marker that shows a text label, created at coordinates 0, 0.
 */
package com.galrodor.android.droyd;

import com.galrodor.map.geomap.gui.guidance.StringMarker;

class CurrentLocationMarker extends StringMarker
{

	public CurrentLocationMarker(String label)
	{
		super(0d, 0d, label);
	}

}
