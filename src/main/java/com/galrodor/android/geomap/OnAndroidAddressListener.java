package com.galrodor.android.geomap;

import android.location.Address;

/**
 * Listener interface for the async search of an Address. 
 * 
 */
public interface OnAndroidAddressListener
{
	/**
	 * Called by the MapComponent, when an address has been found.
	 * 
	 * @param address   the postal address
	 */
	public void onPostalAddress(Address address);
}
