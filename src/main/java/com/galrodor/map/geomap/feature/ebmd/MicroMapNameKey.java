/*
 * Keeps a name key together with the result of MicroMap.precompileName for it, computed once in
 * the constructor.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.MicroMap;

class MicroMapNameKey {
    public String key,
      precompiledKey;


    public MicroMapNameKey(String key) {
        this.key = key;
        precompiledKey = MicroMap.precompileName(key);
    }




}
