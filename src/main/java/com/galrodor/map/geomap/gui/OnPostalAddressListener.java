/*
 * Callback that receives one PostalAddress result per call.
 */
package com.galrodor.map.geomap.gui;

public interface OnPostalAddressListener {
    void onPostalAddress(PostalAddress postalAddress);
}
