/*
 * Pairs a name value and an icon value with the type codes they cover.
 */
package com.galrodor.android.droyd;

class POIType {
	int name;
	int icon;
	String[] typecodes;
	
	public POIType(int name,int icon,String... typecodes) {
		this.name = name;
		this.icon = icon;
		this.typecodes = typecodes;
	}
}
