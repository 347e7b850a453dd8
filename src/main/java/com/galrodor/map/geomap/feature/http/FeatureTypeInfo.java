/*
 * Holds counters for one feature type and renders them as a text block. Request settings stay at
 * -1 until a request sets them. Counts and byte totals grow through FeatureStatistic, and add
 * merges another entry into a summary. Entries compare by total feature bytes.
 */
package com.galrodor.map.geomap.feature.http;

class FeatureTypeInfo implements Comparable {

    public String typeCode;
    public double precision = -1;
    public double min_bb_width = -1;
    public double min_bb_height = -1;

    public int featureNum = 0;
    public int pointNum = 0;
    /**
     * Bit set of shape kinds seen: 0x01 point, 0x02 line, 0x04 area; add merges two sets with OR.
     */
    public int shapeTypes = 0;
    public int featureBytes = 0;
    public int shapeBytes = 0;
    public int propBytes = 0;

    public FeatureTypeInfo(String type) {
	typeCode = type;
    }

    public String toString(FeatureTypeInfo total) {	
	String result = "";
	// A type with no features yields an empty string, so entries created only by a load request
	// print nothing.
	if (featureNum != 0) {
	    result += typeCode;
	    result += " (";
	    if ((shapeTypes & 0x01) != 0) {
		result += "point";
	    }
	    if ((shapeTypes & 0x02) != 0) {
		result += "line";
	    }
	    if ((shapeTypes & 0x04) != 0) {
		result += "area";
	    }
	    result += "):\n";
	    // Values are truncated, not rounded, to fixed decimals, e.g. a precision of 12.37 prints
	    // 12.3 and an unset -1 prints -1.0.
	    result += "  ppu: " + (int)(precision * 10.0) / 10.0;
	    result += "  min width: " + (int)(min_bb_width * 1000000) / 1000000.0;
	    result += "  min height: " + (int)(min_bb_height * 1000000) / 1000000.0;
	    result += "\n";
	    result += "  features:  "; result += getPercentage(featureNum, total.featureNum);
	    result += "  points: "; result += getPercentage(pointNum, total.pointNum);
	    // Integer division truncates before the 0.5 is added, e.g. 25 bytes over 3 points gives
	    // 250 / 3 = 83, printed as 8.3.
	    if (pointNum > 0) {		result += "  bytes/point: "; result += (int)(shapeBytes * 10 / pointNum + 0.5) / 10.0;	    }
	    // Also truncates, e.g. 7 points over 2 features gives 70 / 2 = 35, then 35 / 10.0 = 3.5.
	    if (featureNum > 0) {  result += "  points/feature: ";  result += pointNum * 10 / featureNum / 10.0; }
	    result += "\n";
	    result += "  total: ";  result += getPercentage(featureBytes, total.featureBytes);
	    result += "  shapes: ";  result += getPercentage(shapeBytes, featureBytes);
	    result += "  properties: "; result += getPercentage(propBytes, featureBytes);
	    // Bytes that belong to neither the shape nor the properties are counted as other.
	    result += "  other: ";  result += getPercentage(featureBytes - shapeBytes - propBytes, featureBytes);
	    result += "\n";
	}
	return(result);
    }

    public void add(FeatureTypeInfo other) {
	this.featureNum += other.featureNum;
	this.shapeTypes |= other.shapeTypes;
	this.featureBytes += other.featureBytes;
	this.shapeBytes += other.shapeBytes;
	this.propBytes += other.propBytes;
	this.pointNum += other.pointNum;
    }

    public static String getPercentage(int value, int base) {
	return(DroydServerLoader.getPercentage(value, base));
    }

    public int compareTo(Object o) {
	FeatureTypeInfo ti = (FeatureTypeInfo)o;
	return(this.featureBytes < ti.featureBytes ? -1 : (this.featureBytes > ti.featureBytes ? 1 : 0));
    }
}
