package com.galrodor.map.geomap.feature.ebmd;

@Deprecated
public class EBMDNative3FeatureLoader extends EBMDNativeGuidanceFeatureLoader {

    /** With the 5 MB cache the other native loaders get. */
    public EBMDNative3FeatureLoader() {
        this(5 * 1024 * 1024);
    }

    public EBMDNative3FeatureLoader(int cacheSize) {
        this(null, cacheSize);
    }

    public EBMDNative3FeatureLoader(String name, int cacheSize) {
        super(name, cacheSize);
    }
}
