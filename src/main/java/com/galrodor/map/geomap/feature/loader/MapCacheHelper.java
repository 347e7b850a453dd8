package com.galrodor.map.geomap.feature.loader;

import com.galrodor.debug.Debug;

import java.io.File;
import java.io.IOException;

/**
* A collection of helper methods for the creation and
* reading of map cache files
*/

public class MapCacheHelper {

    /**
    * Returns a handle to a map cache file (it might not
    * exist).
    *
    * @param map_cache_dir the map cache directory
    * @param name the name of the map cache file
    * @return a file instance for the file
    */

    public static File getMapCacheFile
	(String map_cache_dir, String name) {
	// get the file instance
	File result = new File(map_cache_dir, name);

	// check if the file exists
	if (result.exists()) {
	    // Only logs when the file exists. The handle is returned either way, so callers check
	    // existence themselves.
	    Debug.output("using map cache file '"+
			 result.getPath());
	}

	// return the handle to the file
	return result;
    } // getMapCacheFile

    /**
    * Creates a new map cache file (possibly overwriting an
    * existing version).
    *
    * @param map_cache_dir the map cache directory
    * @param name the name of the map cache file
    * @return a file instance
    */

    public static File createMapCacheFile(String map_cache_dir, String name) {
	// check if the cache dir exists and create it if needed
	File dir = new File(map_cache_dir);
	// The result of mkdirs is ignored. If creation fails, the error only appears when the file is
	// written.
	if (!dir.exists()) dir.mkdirs();

	// create the file instance
	File result = new File(map_cache_dir, name);
	// Only a handle is built. An existing file stays untouched until the caller writes to it.
	Debug.output("creating map cache file '"+
		     result.getPath());

	// return the file instance
	return result;
    } // createMapCacheFile

    /**
    * Creates a new temp file. The file is removed on shut
    * down of the jvm.
    *
    * @param name the name of the file
    * @return a file instance
    */

    public static File createTemporaryFile(String name)
	throws IOException {
	// create the temp file
	File result = File.createTempFile(name, ".tmp");
	Debug.output("creating temporary file '"+
		     result.getPath()+"'");
	// Deletion happens only on normal JVM termination. File.createTempFile needs a prefix of at
	// least three characters, otherwise it throws IllegalArgumentException.
	result.deleteOnExit();

	// return the file instance
	return result;
    } // createTemporaryFile

} // MapCacheHelper
