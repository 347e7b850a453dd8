/*
 * Application object that builds the map feature database from files under the data folder. The
 * file names must start with the map-provider prefix stored in shared preferences. updateData
 * swaps the map loaders while keeping the pin database, then resets guidance to the device locale
 * and asks the map to load. A preference listener, registered in onCreate and removed in
 * onTerminate, reruns updateData when the provider changes. updateElevation installs an elevation
 * database from an Elevation*.sqlite file, if one is found.
 */
package com.galrodor.android.navdroyd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrodor.android.droyd.DroydApplication;
import com.galrodor.android.geomap.terrain.MosaicElevationSQLite;
import com.galrodor.android.geomap.util.AndroidLogWriter;
import com.galrodor.android.geomap.util.ResourceLocatorAndroid;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeMapFeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.terrain.MosaicElevation;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

public class NavDroydApplication extends DroydApplication
{
    /**
     * Name given to the non-overview EBMD loader that updateData registers.
     */
    public static final String EBMD_STANDARD_LOADER_NAME = "EBMDFiles";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static final int EBMD_CACHE_SIZE = 5 * 1024 * 1024;

    /**
     * Preference key for the provider prefix. updateData falls back to "OSM" when it is unset.
     */
    public static final String PREFKEY_PROVIDER = "mapProvider";

    /**
     * The constructor fixes the map activity class, the debug log writer and the base folder
     * before any lifecycle callback runs.
     */
    public NavDroydApplication()
    {
        MAP_ACTIVITY_CLASS = NavDroydMapActivity.class;

        Debug.setWriter(new AndroidLogWriter());

        baseFolder = new File(NavDroydConfig.BASE_FOLDER);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onTerminate()
    {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onTerminate();
    }

    /**
     * Reacts only to the provider key. It rebuilds the loaders for the new prefix and asks the map
     * to load again.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(PREFKEY_PROVIDER)) {
                updateData();
                getMapComponent().requestLoading();
            }
        }
    };

    protected void findFiles(File dir, final String pattern, Vector<File> files)
    {
        findFiles(dir, new WildcardMatcher(pattern), files);
    }

    /**
     * Walks dir depth-first and appends each regular file whose name matches. It adds nothing for
     * a null or non-directory dir, and it never clears files, so callers must clear the vector
     * between searches.
     */
    protected void findFiles(File dir, WildcardMatcher pattern, Vector<File> files)
    {
        if(dir != null && dir.isDirectory()) {
            File[] subfiles = dir.listFiles();
            for(int i = 0; subfiles != null && i < subfiles.length; i++) {
                File subfile = subfiles[i];
                if(subfile.isDirectory())
                    findFiles(subfile, pattern, files);
                else // check if filename matches
                    if(subfile.isFile())
                        if(pattern.matches(subfile.getName()))
                            files.add(subfile);
            }
        }
    }

    @Override
    public void updateData()
    {
        try {
            ResourceLocatorAndroid locator = new ResourceLocatorAndroid(getAssets());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With prefix "OSM" the patterns become "OSM*.smd" (also listing
            // OSM_World_Overview.smd), "OSM*.ebmd" and "OSM*OVERVIEW.ebmd".
            String mapProviderPrefix = prefs.getString(PREFKEY_PROVIDER, "OSM");

            MapComponent mapComponent = getMapComponent();

            // scan for SMD files
            File mapPath = new File(NavDroydConfig.DATA_FOLDER);
            Vector<File> files = new Vector<File>();

            // create name matcher for smd files
            WildcardMatcher smdPattern = new WildcardMatcher(mapProviderPrefix + "*.smd|OSM_World_Overview.smd");
            WildcardMatcher ebmdPattern = new WildcardMatcher(mapProviderPrefix + "*.ebmd");
            WildcardMatcher ebmdOverviewPattern = new WildcardMatcher(mapProviderPrefix + "*OVERVIEW.ebmd");

            FeatureDatabase fdb = mapComponent.getFeatureDatabase();

            // remove old pin database
            fdb.removeFeatureLoader(getPinDatabase().getName());
            // remove all features from database
            fdb.disposeAllFeatureLoaders();
            // create new pin database
            fdb.addFeatureLoader(pinDatabase);

            // find all SMD files
            findFiles(mapPath, smdPattern, files);

            // create feature loader if SMD files exist
            if(files.size() > 0) {
                // One SMD loader serves all matching SMD files, with vicinity turned off.
                SMDFeatureLoaderFile smd_loader = new SMDFeatureLoaderFile("SMDFiles");
                smd_loader.enableVicinity(false);
                smd_loader.setSMDFiles(files.toArray(new File[files.size()]), true, true);
                fdb.addFeatureLoader(smd_loader);
            }

            // find all EBMD overview files
            files.clear();
            // Must clear first, because findFiles appends to the SMD results otherwise.
            findFiles(mapPath, ebmdOverviewPattern, files);

            // create feature loader if EBMD files exist
            if(files.size() > 0) {
                EBMDNativeMapFeatureLoader ebmd_loader = new EBMDNativeMapFeatureLoader("EBMDOverviewFiles", EBMD_CACHE_SIZE);
                ebmd_loader.setLocator(locator);
                for(int i = 0; i < files.size(); i++)
                    ebmd_loader.addMap(files.get(i).getAbsolutePath());
                fdb.addFeatureLoader(ebmd_loader);
            }

            // find all EBMD files
            files.clear();
            findFiles(mapPath, ebmdPattern, files);
            // remove overview files
            for(int i = 0; i < files.size(); i++)
                if(ebmdOverviewPattern.matches(files.get(i).getName()))
                    files.remove(i--);

            // create feature loader if EBMD files exist
            if(files.size() > 0) {
                EBMDNativeGuidanceFeatureLoader ebmd_loader = new EBMDNativeGuidanceFeatureLoader(EBMD_STANDARD_LOADER_NAME, EBMD_CACHE_SIZE);
                ebmd_loader.setLocator(locator);
                // Only this standard loader gets visibility bounds and type exclusions; the
                // overview loader keeps its defaults.
                ebmd_loader.setVisibility(400.0, Double.MAX_VALUE);
                ebmd_loader.setExcludedTypes(new String[] {
                    "7212000",
                    "71010881", "71010882", "71010883",
                    "71010810", "71010820", "71010830", "71010840", "71010850",
                    "71010900",
                    "31011010",
                    "7299101", "7299102"
                });

                for(int i = 0; i < files.size(); i++)
                    ebmd_loader.addMap(files.get(i).getAbsolutePath());
                fdb.addFeatureLoader(ebmd_loader);
            }

            // Guidance is reset and given the language and country of the current configuration
            // each time the data is rebuilt.
            getGuidanceModule().reset();
            Locale locale = getResources().getConfiguration().locale;
            guidanceModule.setLocale(locale.getLanguage(), locale.getCountry());

            // Loading is requested last, so the map reads from the loaders just registered.
            mapComponent.requestLoading();
        } catch(Exception e) { // notify error
            e.printStackTrace();
        }
    }

    @Override
    public void updateElevation()
    {
        File mapPath = new File(NavDroydConfig.DATA_FOLDER);
        Vector<File> files = new Vector<File>();
        // Only the first match is used. The File.listFiles order is not guaranteed, so with
        // several elevation files which one is chosen is not fixed.
        findFiles(mapPath, "Elevation*.sqlite", files);

        if(files.size() > 0) {
            try {
                File elevationFile = files.get(0);

                MosaicElevation elevation = new MosaicElevationSQLite();

                // Elevation settings go in an SDFNode. With no matching file the current elevation
                // database is left as it is; a failure during setup clears it to null.
                SDFNode node = new SDFNode();
                node.setString("file", elevationFile.getAbsolutePath());
                node.setDouble("heightCorrectionFactor", 57.296);
                node.setDouble("detailShift", 0.0);
                node.setInteger("defaultHeight", 0);

                elevation.init(node, new FileResourceLocator());
                getMapComponent().setElevationDatabase(elevation);
            } catch(Exception e) {
                e.printStackTrace();
                getMapComponent().setElevationDatabase(null);
            }
        }
    }

}
