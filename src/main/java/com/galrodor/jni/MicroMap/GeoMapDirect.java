package com.galrodor.jni.MicroMap;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;

/**
 * Direct JNI calls to the micro-map library
 */
public class GeoMapDirect
	{
	/**
	 * Process a map feature loading request
	 * @param loader feature loader to use
	 * @param layerId layer ID to load, as a 64bits value 
	 * @param block feature load parameters specifying the ground-section to load
	 */
    public static native void handleRequests(FeatureLoader loader, long layerId, FeatureLoadBlock block);
	
	/**
	 * Get a description for a specific feature
 	 * @param layerId layer ID, as a 64bits value
	 * @param type feature type, as a 64bits value
	 * @param locale locale used to transtate feature description (like "en", "fr", ...)
	 * @return description as a string
	 */
    public static native String getFeatureDescription(long layerId, long type, String locale);
    
	/**
	 * Uncompress LZMA encoded data
	 * @param data compressed data
	 * @param output buffer where to write uncompressed data to
	 * @return uncompressed size
	 */
    public static native int lzmaDecode(byte[] data, short[] output);
    
	/**
	 * Uncompress an elevation tile
	 * @param data compressed elevation tile
	 * @param output buffer where to write uncompressed elevation-tile to
	 * @return uncompressed size
	 */
    public static native int getElevationTile(byte[] data, short[] output);
	}
