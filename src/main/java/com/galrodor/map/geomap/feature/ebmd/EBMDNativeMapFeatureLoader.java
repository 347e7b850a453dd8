package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.Database;
import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class is a feature loader for EBMD maps.
 */
public class EBMDNativeMapFeatureLoader extends WorkerThreadFeatureLoader
{
    /** error log level */
    protected static final int LOG_ERROR = 10;
    /** warn log level */
    protected static final int LOG_WARN = 30;
    /** info log level */
    protected static final int LOG_INFO = 40;
    /** debug log level */
    protected static final int LOG_DEBUG = 60;
    /** trace log level */
    protected static final int LOG_TRACE = 70;

    /** our log-key in MicroMap log file */
    protected final static String logKey = "MicroMap";

    /** path separator */
    protected final static String PATH_SEP = System.getProperty("file.separator");

    /** OS architecture */
    private static final String OS_ARCH = System.getProperty("os.arch");
    /** OS name */
    private static final String OS_NAME = System.getProperty("os.name");
    /** Java VM vendor */
    private static final String JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase();

    private static final String LOGDIR;
    private static final String LOGFILE;

    /** the {@link StreamLocator} forpath infos */
    protected StreamLocator locator = null;

    /** the number of ebmd maps we have */
    private int numOfMaps = 0;

    /** points used for bounding box queries */
    private Point umapP1 = null, umapP2 = null;

    /** MicroMap database, used by subclasses */
    protected Database umapDatabase;

    /**
     * static initialization, which loads needed libraries and opens the log file.
     */
    static
    {
        // The library must be loaded before logOpen, which is native. OS_ARCH and the other
        // constants are declared above this block, so they are already set when it runs.
        loadLibrary();

        // Same test as in loadLibrary: ARM targets, or os.arch equal to "OS_ARCH", write the log
        // to /sdcard; all others write it to the working directory.
        LOGDIR = !OS_ARCH.startsWith("arm") && !OS_ARCH.equals("OS_ARCH") ? "." : "/sdcard";
        LOGFILE = LOGDIR+PATH_SEP+logKey+".log";
        MicroMap.logOpen(LOGFILE, LOG_TRACE);
    }

    /**
     * Creates a EBMDNativeMapFeatureLoader with given name and cache size (bytes).
     *
     * @param name      the name
     * @param cacheSize the cache size
     */
    public EBMDNativeMapFeatureLoader(String name, int cacheSize)
    {
        super(name);

        export_possible = true;

        // create MicroMap database
        umapDatabase = MicroMap.databaseNew(cacheSize);

        MicroMap.logWrite(LOG_INFO, logKey, "database created with " + cacheSize + " bytes");

        umapP1 = MicroMap.pointNew();
        umapP2 = MicroMap.pointNew();
    }

    /**
     * Creates a new EBMDNativeMapFeatureLoader with given cache size (bytes).
     *
     * @param cacheSize the cache size
     */
    public EBMDNativeMapFeatureLoader(int cacheSize)
    {
        this(null, cacheSize);
    }

    /**
     * Initializes the MapFileLoader using the given locator and SDF (XML) config.
     *
     * @param props  the SDF node with information about how to init the FeatureLoader
     * @param locator the StreamLocator
     */
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);

        this.locator = locator;

        // Maps from an earlier init are dropped, so each init replaces the whole set.
        unloadMaps();

        // The locator must be a FileLocator, or this cast throws.
        FileLocator fileLoc = (FileLocator) locator;
        
        SDFNode properties = props.cloneSDFNode();

        String dirName = properties.getString("dir", null);

        boolean added = false;

        String filename = properties.getString("file", null);
        if (filename != null)
        {
            filename = getFileName(fileLoc, dirName, filename);
            if (filename != null)
            {
                addMap(filename);
                added = true;
            }
        }

        Vector filename_vec = properties.getVector("files", null);
        if (filename_vec != null)
        {
            for (int i = 0; i < filename_vec.size(); i++)
            {
                filename = getFileName(fileLoc, dirName, (String) filename_vec.elementAt(i));
                if (filename != null)
                {
                    addMap(filename);
                    added = true;
                }
            }
        }

        // The directory is scanned only when no map was added from "file" or "files".
        if (!added)
        {
            if (dirName != null)
            {
                File directory = fileLoc.getFile(dirName);
                if (directory == null)
                {
                    Debug.error("directory '" + dirName + "' does not exist!");
                }
                else
                {
                    String[] children = directory.list();
                    if (children != null)
                    {
                        for (int i = 0; i < children.length; i++)
                        {
                            String localFileName = children[i];
                            // Only names ending in ".ebmd" are loaded, in the order File.list
                            // returns them.
                            if (localFileName.endsWith(".ebmd"))
                            {
                                addMap(new File(directory, localFileName).getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Disposes this FeatureLoader and all its MicroMap handles.
     */
    public void dispose()
    {
        // Maps are unloaded before the database is freed. Subclass dispose methods run before this
        // one, so their handles are already gone.
        unloadMaps();

        if (umapP1 != null)
        {
            MicroMap.pointFree(umapP1);
            umapP1 = null;
        }
        if (umapP2 != null)
        {
            MicroMap.pointFree(umapP2);
            umapP2 = null;
        }

        if (umapDatabase != null)
        {
            MicroMap.databaseFree(umapDatabase);
            umapDatabase = null;
        }

        super.dispose();
    }

    /**
     * Sets the StreamLocator for this MapFileLoader.
     *
     * @param locator the StreamLocator
     */
    public void setLocator(StreamLocator locator)
    {
        this.locator = locator;
    }

    /**
     * Adds a map to loader, which can handle maps with handleRequests method.
     *
     * @param fileName filename of the map to add
     */
    public void addMap(String fileName)
    {
        if (fileName != null)
        {
            Debug.output("add map " + fileName);
            
            MicroMap.logWrite(LOG_INFO, logKey, "add EBMD file " + fileName);

            // add map to database
            MicroMap.databaseLoadMap(umapDatabase, fileName, null);

            // numOfMaps counts every non-null call. getMapNames relies on it to index maps 0 to
            // numOfMaps-1.
            numOfMaps++;
        }
    }

    /**
     * Removes a map from this MapFileLoader.
     *
     * @param fileName the name of the map to remove
     */
    public void unloadMap(String fileName)
    {
        if (fileName != null)
        {
            Debug.output("unload map " + fileName);
            
            MicroMap.logWrite(LOG_INFO, logKey, "unload EBMD file " + fileName);

            // remove map from database
            MicroMap.databaseUnloadMap(umapDatabase, fileName);

            numOfMaps--;
        }
    }

    /**
     * Removes all maps from this MapFileLoader.
     */
    public void unloadMaps()
    {
        // remove all maps from database
        if (umapDatabase != null)
        {
            MicroMap.databaseUnloadAllMaps(umapDatabase);
        }
        numOfMaps = 0;
    }

    /**
     * Gets the list of all EBMD map names.
     *
     * @return All Strings from list are the EBMD map names
     */
    public Vector getMapNames()
    {
        Vector mapList = new Vector();

        for (int i = 0; i < numOfMaps; i++)
        {
            mapList.add(MicroMap.databaseGetMapName(umapDatabase, i));
        }
        return mapList;
    }

    /**
     * Returns the number of loaded Maps.
     *
     * @return the number of loaded Maps
     */
    public int getNumOfMaps()
    {
        return numOfMaps;
    }

    /**
     * Returns the bounding box of all loaded maps.
     */
    public boolean getBoundingBox(BoundingBox bb)
    {
        // bb is cleared first, so it is empty when false is returned.
        bb.clear();
        if (!MicroMap.databaseGetBoundingBox(umapDatabase, umapP1, umapP2))
        {
            return false;
        }
        bb.addPoint(MicroMap.pointLongitude(umapP1), MicroMap.pointLatitude(umapP1));
        bb.addPoint(MicroMap.pointLongitude(umapP2), MicroMap.pointLatitude(umapP2));

        return true;
    }

    /**
     * Handles the requests of the given block in the native library.
     */
    protected void handleRequests(FeatureLoadBlock block) throws Exception
    {
        MicroMap.logWrite(LOG_TRACE,logKey,"--> handle requests");

        // call native handle requests method
        GeoMapDirect.handleRequests(this, umapDatabase.swigCPtr, block);

        MicroMap.logWrite(LOG_TRACE,logKey,"<-- handle requests");
    }

    /*
     * Code dealing with the native libraries
     */

    /**
     * Loads the needed native libraries.
     */
    private static void loadLibrary()
    {
        String os_arch = OS_ARCH;
        if ( os_arch.startsWith("arm") || os_arch.equals("OS_ARCH") )
        {
            os_arch = "arm";
        }
        // Example: os.arch "amd64" gives "MicroMapJNI-amd64"; ARM gives "MicroMapJNI-arm".
        String libraryName = "MicroMapJNI" + "-" + os_arch;

        if (JAVA_VENDOR.contains("android"))
        {
            System.loadLibrary(libraryName);
        }
        else
        {
            String libExtension = ".so";
            String libPrefix = "lib";

            if (OS_NAME.startsWith("Windows"))
            {
                libExtension = ".dll";
                libPrefix = "";
            }
            // Example: on Linux "libMicroMapJNI-amd64.so", on Windows "MicroMapJNI-amd64.dll".
            String fullLibraryName = libPrefix + libraryName + libExtension;

            try
            {
                // copy the library from the class path to a temporary file and load it from there
                ClassLoader cl = EBMDNativeMapFeatureLoader.class.getClassLoader();
                InputStream in = cl.getResourceAsStream(fullLibraryName);
                if (in == null)
                {
                    throw new Exception("libname: " + fullLibraryName + " not found");
                }
                // System.load needs a real file path, so the library inside the class path is
                // first copied to a temporary file. The file is removed when the JVM exits.
                File tmplib = File.createTempFile(fullLibraryName, "tmp");
                tmplib.deleteOnExit();
                OutputStream out = new FileOutputStream(tmplib);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                System.load(tmplib.getAbsolutePath());
            }
            catch (Throwable e)
            {
                Debug.output("could not find library " + fullLibraryName + " in archive (" + e + ")");
                try
                {
                    // Fallback: search java.library.path by the short name. A failure here is only
                    // logged, and the first native call will fail instead.
                    System.loadLibrary(libraryName);
                }
                catch (Throwable e1)
                {
                    Debug.error("could not find library " + libraryName + " (" + e1 + ")");
                }
            }
        }
    }

    /**
     * Gets the file name.
     * 
     * @param fileLoc the file locator to use
     * @param dir the containing directory
     * @param name the file name
     * 
     * @return the absolute path of the file, or <code>null</code> if it could not be found
     */
    private String getFileName(FileLocator fileLoc, String dir, String name)
    {
        // dir, when given, is joined as it is, so the path is relative to the locator.
        String relFileName = dir != null ? dir + PATH_SEP + name : name;

        File file = fileLoc.getFile(relFileName);
        if (file == null)
        {
            Debug.warning("could not find file '" + relFileName + "'");
            return null;
        }

        String fullFilePath = file.getAbsolutePath();
        
        Debug.output("load MicroMap file '"+fullFilePath+"'");

        return fullFilePath;
    }
}
