/*
 * Groups several POIType entries under one name value and one icon value.
 */
package com.galrodor.android.droyd;

class POICategory {
	int name;
	int icon;
	POIType[] poiTypes;
	
	public POICategory(int name, int icon, POIType... poiTypes) {
		this.name = name;
		this.icon = icon;
		this.poiTypes = poiTypes;
	}
}
