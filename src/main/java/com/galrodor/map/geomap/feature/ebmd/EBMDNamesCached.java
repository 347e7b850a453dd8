/*
 * Adds a per-type memo of text names to the name table, so repeated lookups of the same index skip
 * seeking. The caches are built in init, after the type list exists, and getName consults them
 * before falling back to reading.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

import java.util.Hashtable;

public class EBMDNamesCached extends EBMDNames {

    Hashtable [] nameCaches;


    public void init(BitReader argReader) throws Exception {
	super.init(argReader);
	int nameTypeSize = typeInfos.length;
	// One Hashtable per type, keyed by name index; the array stays null until init runs.
	nameCaches = new Hashtable[nameTypeSize];
	for(int co=0; co<nameTypeSize; co++) {
	    nameCaches[co] = new Hashtable();
	}
    }

    public String getName(int typeId, int index) throws Exception {
	Hashtable nameCache = nameCaches[typeId];
	Integer indexObj = new Integer(index);
	String result = (String) nameCache.get(indexObj);
	if( result != null ) {
	    Debug.output("found name "+typeId+":"+index+" in cache: "+result);
	} else {
	    result = super.getName(typeId, index);
	    // Only non-null names are stored, so a lookup that yields null is repeated next time.
	    if( result != null ) {
		nameCache.put(indexObj, result);
	    }
	}
	return result;
    }
}
