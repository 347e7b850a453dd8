package com.galrodor.map.geomap.feature.ebmd;

@Deprecated
public class EBMDNative3FeatureLoader extends EBMDNativeGuidanceFeatureLoader {

    public EBMDNative3FeatureLoader(int cacheSize) {
        this(null, cacheSize);
    }

    public EBMDNative3FeatureLoader(String name, int cacheSize) {
        super(name, cacheSize);
    }
}
