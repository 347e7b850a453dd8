/*
 * Declares the Java entry points of a native map library. Every method is a static native whose
 * body is resolved from a loaded shared library, so calling any of them before that library is
 * loaded throws UnsatisfiedLinkError. Native objects are passed as addresses held in Java longs,
 * and instance calls take the address first, usually followed by the matching Java wrapper.
 * Database addresses are needed to create Search, Path, Router and Tracker objects, a Router,
 * Tracker and Path are needed for a Guide, and a Path for a PathDesc. The int getters at the end
 * fetch enumeration values from native code.
 */
package com.galrodor.jni.MicroMap;

/**
 * The class is package-private, so code outside com.galrodor.jni.MicroMap cannot call these
 * natives directly and has to go through classes in that package.
 */
class MicroMapJNI {
	/**
	 * Most types have two creation routes: new_X takes nothing, while the camel-case constructor
	 * may take parent addresses. databaseNew takes a bare long with no wrapper beside it, so no
	 * Java object is held reachable for that argument during the call.
	 */
	public final static native long new_Database();
	public final static native long databaseNew(long jarg1);
	/**
	 * From here on, each Database call takes the address followed by its Database wrapper. The
	 * wrapper argument is a JNI local reference for the whole call, which keeps that Java object
	 * from being collected while native code works on its address.
	 */
	public final static native void testFile(long jarg1, Database jarg1_, String jarg2);
	public final static native void databaseLoadMaps(long jarg1, Database jarg1_, String jarg2);
	public final static native int databaseLoadMap(long jarg1, Database jarg1_, String jarg2, String jarg3);
	public final static native void databaseUnloadMap(long jarg1, Database jarg1_, String jarg2);
	public final static native void databaseUnloadAllMaps(long jarg1, Database jarg1_);
	public final static native void databaseSetGroups(long jarg1, Database jarg1_, String jarg2);
	public final static native String databaseGetMapName(long jarg1, Database jarg1_, int jarg2);
	public final static native int databaseGetMaxMapIndex(long jarg1, Database jarg1_);
	/**
	 * databaseGetObjectNum and databaseGetObjectIds share their first three long arguments.
	 * GetObjectIds also receives a long[] that native code can write into, because Java arrays
	 * cross JNI by reference, and it returns an int.
	 */
	public final static native int databaseGetObjectNum(long jarg1, Database jarg1_, long jarg2, long jarg3, long jarg4);
	public final static native int databaseGetObjectIds(long jarg1, Database jarg1_, long jarg2, long jarg3, long jarg4, long[] jarg5, long jarg6);
	public final static native boolean databaseHasNameType(long jarg1, Database jarg1_, String jarg2);
	/**
	 * The TP variant has the same shape as databaseGetObjectIds, with two String arguments
	 * inserted between the three longs and the array.
	 */
	public final static native int databaseGetObjectIdsTP(long jarg1, Database jarg1_, long jarg2, long jarg3, long jarg4, String jarg5, String jarg6, long[] jarg7, long jarg8);
	/**
	 * Returns only a boolean, so any box it computes has to be written into the native objects
	 * behind the two Point addresses. Both must therefore be live Point instances at the time of
	 * the call.
	 */
	public final static native boolean databaseGetBoundingBox(long jarg1, Database jarg1_, long jarg2, Point jarg3, long jarg4, Point jarg5);
	public final static native void databaseFree(long jarg1, Database jarg1_);
	public final static native String databaseGetMapProperty(long jarg1, Database jarg1_, int jarg2, String jarg3);
	public final static native void delete_Database(long jarg1);
	  
	/**
	 * Both Filter constructors take no arguments, so a Filter can be built before any Database
	 * exists and reused across searches.
	 */
	public final static native long new_Filter();
	public final static native long filterNew();
	/**
	 * The three trailing longs are passed without wrappers, so nothing ties them to the lifetime
	 * of any Java object.
	 */
	public final static native void filterSetNameIndex(long jarg1, Filter jarg1_, long jarg2, long jarg3, long jarg4);
	public final static native void filterSetNameRestriction(long jarg1, Filter jarg1_, String jarg2);
	public final static native void filterAddTypeCode(long jarg1, Filter jarg1_, String jarg2);
	public final static native void filterAddBoundingBox(long jarg1, Filter jarg1_, double jarg2, double jarg3, double jarg4, double jarg5);
	public final static native void filterClear(long jarg1, Filter jarg1_);
	public final static native void filterFree(long jarg1, Filter jarg1_);
	public final static native void filterAddTypeCodeI(long jarg1, Filter jarg1_, String jarg2, double jarg3);
	public final static native void filterAddSphere(long jarg1, Filter jarg1_, double jarg2, double jarg3, double jarg4);
	/**
	 * Takes an int of the same type as the values returned by the EDGE_ITERATION_*_get calls at
	 * the end of the class.
	 */
	public final static native void filterSetEdgeIterationMode(long jarg1, Filter jarg1_, int jarg2);
	public final static native void delete_Filter(long jarg1);
	  
	/**
	 * searchNew needs a Database address and wrapper plus one more long, so a Search built this
	 * way always depends on an existing Database. new_Search takes nothing.
	 */
	public final static native long new_Search();
	public final static native long searchNew(long jarg1, Database jarg1_, long jarg2);
	public final static native void searchGoToId(long jarg1, Search jarg1_, long jarg2, long jarg3);
	public final static native boolean searchBegin(long jarg1, Search jarg1_, long jarg2, Filter jarg2_);
	/**
	 * Takes a Filter and a Point, each as an address/wrapper pair, then two longs and a boolean.
	 * Unlike the other begin calls, it returns void, so its success cannot be read from the
	 * result.
	 */
	public final static native void searchAdjacencyBegin(long jarg1, Search jarg1_, long jarg2, Filter jarg3, long jarg4, Point jarg5, long jarg6, long jarg7, boolean jarg8);
	public final static native boolean searchBeginOrderedByDistance(long jarg1, Search jarg1_, long jarg2, Filter jarg3, double jarg4, double jarg5);
	public final static native boolean searchBeginOrderedByDistanceA(long jarg1, Search jarg1_, long jarg2, Filter jarg3, double jarg4, double jarg5, double jarg6);
	/**
	 * searchNext and searchNextPoint take only the Search, so any cursor they advance is held
	 * inside the native Search object rather than in Java.
	 */
	public final static native boolean searchNext(long jarg1, Search jarg1_);
	public final static native boolean searchNextPoint(long jarg1, Search jarg1_);
	public final static native String searchGetTypeCode(long jarg1, Search jarg1_);
	public final static native long searchGetMapId(long jarg1, Search jarg1_);
	public final static native long searchGetObjectId(long jarg1, Search jarg1_);
	public final static native boolean searchIsOneWay(long jarg1, Search jarg1_);
	/**
	 * The start and destination node getters return void and take a long plus a Point, so their
	 * coordinates arrive only through that Point's native object.
	 */
	public final static native void searchGetStartNode(long jarg1, Search jarg1_, long jarg2, Point jarg3);
	public final static native void searchGetDestNode(long jarg1, Search jarg1_, long jarg2, Point jarg3);
	public final static native long searchGetNameSize(long jarg1, Search jarg1_);
	public final static native String searchGetNameType(long jarg1, Search jarg1_, long jarg2);
	public final static native String searchGetName(long jarg1, Search jarg1_, String jarg2);
	public final static native String searchGetNameValue(long jarg1, Search jarg1_, long jarg2);
	public final static native double searchGetLengthInMeter(long jarg1, Search jarg1_);
	public final static native void searchGetBoundingBox(long jarg1, Search jarg1_, long jarg2, Point jarg3, long jarg4, Point jarg5);
	public final static native boolean searchPointIsInside(long jarg1, Search jarg1_, double jarg2, double jarg3);
	public final static native void searchStop(long jarg1, Search jarg1_);
	public final static native void searchStopPoints(long jarg1, Search jarg1_);
	public final static native boolean searchValid(long jarg1, Search jarg1_);
	public final static native void searchFree(long jarg1, Search jarg1_);
	public final static native boolean searchBeginPoints(long jarg1, Search jarg1_);
	public final static native boolean searchBeginPointsI(long jarg1, Search jarg1_, double jarg2);
	public final static native boolean searchBeginPointsB(long jarg1, Search jarg1_, double jarg2, double jarg3, double jarg4, double jarg5);
	public final static native boolean searchBeginPointsBI(long jarg1, Search jarg1_, double jarg2, double jarg3, double jarg4, double jarg5, double jarg6);
	/**
	 * Produces two outputs: a double return value, and whatever native code writes into the Point
	 * passed as an address/wrapper pair.
	 */
	public final static native double searchGetNearestPoint(long jarg1, Search jarg1_, double jarg2, double jarg3, long jarg4, Point jarg5);
	public final static native void searchGetPoint(long jarg1, Search jarg1_, long jarg2, Point jarg3);
	/**
	 * Arrays cross JNI by reference, so native writes into the two float[] and the int[] are
	 * visible to the caller afterwards. A float keeps only about seven significant digits, fewer
	 * than the doubles used elsewhere; for example, 48.1234567 is not exactly representable as a
	 * float.
	 */
	public final static native long searchGetPointSeq(long jarg1, Search jarg1_, float[] jarg2, float[] jarg3, int[] jarg4, long jarg5);
	public final static native boolean searchGetPointComplete(long jarg1, Search jarg1_);
	public final static native double searchGetDistance(long jarg1, Search jarg1_);
	public final static native long searchGetPointIndex(long jarg1, Search jarg1_);
	public final static native long searchGetPartIndex(long jarg1, Search jarg1_);
	public final static native int searchGetNameShapeTypes(long jarg1, Search jarg1_, long jarg2);
	public final static native long searchGetNameQuality(long jarg1, Search jarg1_, long jarg2);
	public final static native double searchGetBoundingBoxDiagLength(long jarg1, Search jarg1_);
	public final static native double searchGetBoundingBoxArea(long jarg1, Search jarg1_);
	public final static native long searchGetNameFieldIndex(long jarg1, Search jarg1_, String jarg2);
	public final static native long searchGetNameTypeIndex(long jarg1, Search jarg1_, long jarg2);
	public final static native long searchGetNameMapIndex(long jarg1, Search jarg1_, long jarg2);
	public final static native long searchGetNameValueIndex(long jarg1, Search jarg1_, long jarg2);
	public final static native long searchNewCopy(long jarg1, Search jarg1_);
	public final static native void searchNamesRemoveDoubleIds(long jarg1, Search jarg1_);
	public final static native void searchNamesFilter(long jarg1, Search jarg1_, String jarg2);
	/**
	 * precompileName is the only Search-area call that needs no native object. It maps one String
	 * to another and can be called before any Database is created.
	 */
	public final static native String precompileName(String jarg1);
	public final static native String searchGetNameValuePrecompiled(long jarg1, Search jarg1_, long jarg2);
	public final static native void searchNamesSortByPrecompiledName(long jarg1, Search jarg1_);
	public final static native long searchGetBackDirectionObjectId(long jarg1, Search jarg1_);
	public final static native void searchNamesSortByName(long jarg1, Search jarg1_);
	/**
	 * Both adders take two Search objects, the receiver and a second Search, each as address plus
	 * wrapper, followed by a long. Both native searches must still be alive during the call.
	 */
	public final static native void searchAddName(long jarg1, Search jarg1_, long jarg2, Search jarg3, long jarg4);
	public final static native void searchAddNameAndFeatureId(long jarg1, Search jarg1_, long jarg2, Search jarg3, long jarg4);
	/**
	 * The three name queries return a long and take a String, an int and a long. Unique2 adds a
	 * trailing String.
	 */
	public final static native long searchGetNames(long jarg1, Search jarg1_, String jarg2, int jarg3, long jarg4);
	public final static native long searchGetNamesPrecompiledUnique(long jarg1, Search jarg1_, String jarg2, int jarg3, long jarg4);
	public final static native long searchGetNamesPrecompiledUnique2(long jarg1, Search jarg1_, String jarg2, int jarg3, long jarg4, String jarg5);
	public final static native void searchAddAreaNames(long jarg1, Search jarg1_);
	public final static native void searchAddAreaNamesF(long jarg1, Search jarg1_, long jarg2, Filter jarg3);
	/**
	 * Returns an int and also receives a Point pair, so the call yields a status-like int
	 * alongside whatever is written into that Point.
	 */
	public final static native int searchGetHouseNumberPosition(long jarg1, Search jarg1_, String jarg2, long jarg3, Point jarg4);
	public final static native void delete_Search(long jarg1);
	  
	/**
	 * GeoMap has only creation and deletion here; no other call in this class takes a GeoMap.
	 */
	public final static native long new_GeoMap();
	public final static native void delete_GeoMap(long jarg1);
	  
	/**
	 * A Point's three coordinates are set together in one pointSet call but read back one at a
	 * time through separate getters.
	 */
	public final static native long pointNew();
	public final static native void pointSet(long jarg1, Point jarg1_, double jarg2, double jarg3, double jarg4);
	public final static native boolean pointValid(long jarg1, Point jarg1_);
	public final static native double pointLatitude(long jarg1, Point jarg1_);
	public final static native double pointLongitude(long jarg1, Point jarg1_);
	public final static native double pointAltitude(long jarg1, Point jarg1_);
	public final static native void pointFree(long jarg1, Point jarg1_);
	public final static native long new_Point();
	public final static native void delete_Point(long jarg1);
	  
	/**
	 * pathNew binds a Path to a Database. routerGetPath, trackerGetRouteOptionPath and
	 * trackerGetHistoryRoutePath also take a Path pair and return void, so those calls deliver
	 * their data into an existing Path.
	 */
	public final static native long new_Path();
	public final static native long pathNew(long jarg1, Database jarg1_);
	public final static native void pathGetPoint(long jarg1, Path jarg1_, long jarg2, Point jarg3);
	public final static native boolean pathBeginPoints(long jarg1, Path jarg1_);
	public final static native boolean pathNextPoint(long jarg1, Path jarg1_);
	/**
	 * Returns a boolean and takes a Filter pair, two doubles and a Point pair. The PoiGet* calls
	 * and pathPoiNext that follow take only the Path, so POI iteration state lives in the native
	 * Path.
	 */
	public final static native boolean pathPoiBegin(long jarg1, Path jarg1_, long jarg2, Filter jarg2_, double jarg3, double jarg4, long jarg5, Point jarg6);
	public final static native long pathPoiGetObjectId(long jarg1, Path jarg1_);
	public final static native long pathPoiGetMapId(long jarg1, Path jarg1_);
	public final static native double pathPoiGetDistance(long jarg1, Path jarg1_);
	public final static native double pathPoiGetLength(long jarg1, Path jarg1_);
	public final static native void pathPoiGetMatchedPoint(long jarg1, Path jarg1_, long jarg2, Point jarg3);
	public final static native boolean pathPoiNext(long jarg1, Path jarg1_);
	public final static native void pathModifyBegin(long jarg1, Path jarg1_, boolean jarg2, boolean jarg3, boolean jarg4);
	public final static native void pathModifyEnd(long jarg1, Path jarg1_, boolean jarg2, boolean jarg3, boolean jarg4);
	public final static native void pathFree(long jarg1, Path jarg1_);
	/**
	 * Same shape as searchGetPointSeq, but with two long[] arrays in place of one int[]. Long
	 * elements are 64-bit, so they can hold values such as 3000000000 that an int cannot.
	 */
	public final static native long pathGetPointSeq(long jarg1, Path jarg1_, float[] jarg2, float[] jarg3, long[] jarg4, long[] jarg5, long jarg6);
	public final static native void pathClear(long jarg1, Path jarg1_);
	public final static native void pathWriteGpxFile(long jarg1, Path jarg1_, String jarg2);
	public final static native void delete_Path(long jarg1);
	  
	/**
	 * restrictionsAdd takes a Router pair, and routerSetRestrictions takes a Restrictions pair.
	 * Because each type takes the other as an argument, both objects must be alive across those
	 * calls.
	 */
	public final static native long restrictionsNew();
	public final static native boolean restrictionsAdd(long jarg1, Restrictions jarg1_, long jarg2, Router jarg2_, String jarg3);
	public final static native void restrictionsClear(long jarg1, Restrictions jarg1_);
	public final static native void restrictionsFree(long jarg1, Restrictions jarg1_);
	public final static native long new_Restrictions();
	public final static native void delete_Restrictions(long jarg1);
	  
	public final static native long new_Guide();
	/**
	 * guideNew takes three address/wrapper pairs (Router, Tracker, Path), so all three native
	 * objects must exist before the Guide is created.
	 */
	public final static native long guideNew(long jarg1, Router jarg1_, long jarg2, Tracker jarg2_, long jarg3, Path jarg3_);
	public final static native void guideSetDestination(long jarg1, Guide jarg1_, double jarg2, double jarg3, double jarg4, long jarg5);
	/**
	 * Takes six doubles, a long, an int and a boolean. trackerAddSensorData takes the same kinds
	 * of arguments with one double fewer.
	 */
	public final static native void guideAddSensorData(long jarg1, Guide jarg1_, double jarg2, double jarg3, double jarg4, double jarg5, double jarg6, double jarg7, long jarg8, int jarg9, boolean jarg10);
	public final static native boolean guideRouterStart(long jarg1, Guide jarg1_, int jarg2, double jarg3, long jarg4);
	public final static native boolean guideRouterStep(long jarg1, Guide jarg1_, long jarg2);
	/**
	 * Takes a double and an int, then two Point pairs and a Search pair, and returns an int. Any
	 * positional result comes back through those three native objects.
	 */
	public final static native int guideGetPosition(long jarg1, Guide jarg1_, double jarg2, int jarg3, long jarg4, Point jarg5, long jarg6, Point jarg7, long jarg8, Search jarg8_);
	public final static native double guideGetSpeed(long jarg1, Guide jarg1_, double jarg2, int jarg3);
	public final static native double guideGetEta(long jarg1, Guide jarg1_, double jarg2, int jarg3);
	public final static native void guideClear(long jarg1, Guide jarg1_);
	public final static native long guideGetTracker(long jarg1, Guide jarg1_);
	public final static native long guideGetRouter(long jarg1, Guide jarg1_);
	public final static native void guideFree(long jarg1, Guide jarg1_);
	public final static native void delete_Guide(long jarg1);
	  
	/**
	 * A Router is created from a Database and configured with a String, which
	 * routerGetConfigString can read back as a String.
	 */
	public final static native long new_Router();
	public final static native long routerNew(long jarg1, Database jarg1_);
	public final static native void routerConfigure(long jarg1, Router jarg1_, String jarg2);
	public final static native String routerGetConfigString(long jarg1, Router jarg1_);
	public final static native void routerSetRestrictions(long jarg1, Router jarg1_, long jarg2, Restrictions jarg3);
	public final static native void routerClear(long jarg1, Router jarg1_);
	/**
	 * Start and destination points each take three doubles and a long. routerStart and routerStep
	 * return booleans, while routerGetStatus returns an int of the same type as the ROUTER_*_get
	 * values.
	 */
	public final static native void routerAddStartPoint(long jarg1, Router jarg1_, double jarg2, double jarg3, double jarg4, long jarg5);
	public final static native void routerAddDestinationPoint(long jarg1, Router jarg1_, double jarg2, double jarg3, double jarg4, long jarg5);
	public final static native boolean routerStart(long jarg1, Router jarg1_);
	public final static native boolean routerStep(long jarg1, Router jarg1_, long jarg2);
	public final static native int routerGetStatus(long jarg1, Router jarg1_);
	public final static native boolean routerHasResult(long jarg1, Router jarg1_);
	/**
	 * routerGetPath writes into a caller-supplied Path pair and returns void. routerNewPath takes
	 * only the Router and returns a long instead.
	 */
	public final static native void routerGetPath(long jarg1, Router jarg1_, long jarg2, Path jarg3);
	public final static native long routerNewPath(long jarg1, Router jarg1_);
	public final static native double routerGetProgress(long jarg1, Router jarg1_);
	public final static native void routerFree(long jarg1, Router jarg1_);
	public final static native void delete_Router(long jarg1);
	  
	/**
	 * A Tracker is created from a Database and configured through trackerConfigure with a String,
	 * in the same way as a Router.
	 */
	public final static native long new_Tracker();
	public final static native long trackerNew(long jarg1, Database jarg1_);
	public final static native void trackerConfigure(long jarg1, Tracker jarg1_, String jarg2);
	public final static native void trackerAddSensorData(long jarg1, Tracker jarg1_, double jarg2, double jarg3, double jarg4, double jarg5, double jarg6, long jarg7, int jarg8, boolean jarg9);
	public final static native long trackerGetRouteOptionNumber(long jarg1, Tracker jarg1_);
	/**
	 * The route-option position and path getters take two longs and write into a Point or a Path,
	 * while the error-value and distance getters take one long and return a double.
	 */
	public final static native void trackerGetRouteOptionPosition(long jarg1, Tracker jarg1_, long jarg2, long jarg3, Point jarg4);
	public final static native void trackerGetRouteOptionPath(long jarg1, Tracker jarg1_, long jarg2, long jarg3, Path jarg4);
	public final static native double trackerGetRouteOptionErrorValue(long jarg1, Tracker jarg1_, long jarg2);
	public final static native double trackerGetRouteOptionDistance(long jarg1, Tracker jarg1_, long jarg2);
	public final static native void trackerForceNewRoute(long jarg1, Tracker jarg1_);
	public final static native long trackerGetHistoryRouteNumber(long jarg1, Tracker jarg1_);
	public final static native void trackerGetHistoryRoutePath(long jarg1, Tracker jarg1_, long jarg2, Path jarg3, long jarg4);
	public final static native void trackerPopFrontRoute(long jarg1, Tracker jarg1_);
	public final static native void trackerClear(long jarg1, Tracker jarg1_);
	public final static native void trackerFree(long jarg1, Tracker jarg1_);
	public final static native void delete_Tracker(long jarg1);
	  
	/**
	 * A PathDesc is built from a Path pair, a boolean and a String, so its Path must exist first.
	 */
	public final static native long new_PathDesc();
	public final static native long pathDescNew(long jarg1, Path jarg1_, boolean jarg2, String jarg3);
	/**
	 * Two natives share the base name pathDescGetLength with different suffixes: this one takes
	 * only the PathDesc, and the later one adds a long. The suffix keeps their JNI symbol names
	 * distinct without overload-mangled signatures.
	 */
	public final static native double pathDescGetLength__SWIG_0(long jarg1, PathDesc jarg1_);
	public final static native long pathDescGetSize(long jarg1, PathDesc jarg1_);
	public final static native String pathDescGetTypeCode(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native long pathDescGetCrossingIndex(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native double pathDescGetRelAngle(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native double pathDescGetAbsAngle(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native String pathDescGetStreetName(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native String pathDescGetStreetNumber(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native long pathDescGetPointIndex(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native double pathDescGetLatitude(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native double pathDescGetLongitude(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native long pathDescGetBranchNumber(long jarg1, PathDesc jarg1_, long jarg2);
	/**
	 * The branch getters take two longs where the per-entry getters above take one.
	 */
	public final static native String pathDescGetBranchTypeCode(long jarg1, PathDesc jarg1_, long jarg2, long jarg3);
	public final static native double pathDescGetBranchRelAngle(long jarg1, PathDesc jarg1_, long jarg2, long jarg3);
	public final static native double pathDescGetBranchAbsAngle(long jarg1, PathDesc jarg1_, long jarg2, long jarg3);
	public final static native boolean pathDescGetBranchForbidden(long jarg1, PathDesc jarg1_, long jarg2, long jarg3);
	public final static native long pathDescGetBranchSize(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native double pathDescGetLength__SWIG_1(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native int pathDescGetRoundaboutNumber(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native void pathDescFilter(long jarg1, PathDesc jarg1_, String jarg2);
	/**
	 * Maps one long to another through the PathDesc. It follows pathDescFilter, which takes a
	 * String.
	 */
	public final static native long pathDescGetUnfilteredIndex(long jarg1, PathDesc jarg1_, long jarg2);
	public final static native void pathDescClear(long jarg1, PathDesc jarg1_);
	public final static native void pathDescFree(long jarg1, PathDesc jarg1_);
	public final static native void delete_PathDesc(long jarg1);
	  
	/**
	 * The logging and statistics calls are static and take no object address, so they act on
	 * native state that no instance in this class owns.
	 */
	public final static native void logOpen(String jarg1, int jarg2);
	public final static native void logWrite(int jarg1, String jarg2, String jarg3);
	public final static native void logClose();
	public final static native void logDynamicStatistic();
	public final static native void clearDynamicStatistic();

    /**
     * Constant values come from native code at run time, so they are not compile-time constants in
     * Java and cannot appear directly as switch case labels. Read them into variables and compare
     * with == instead.
     */
    public final static native int ROUTER_STOPPED_get();
    public final static native int ROUTER_RUNNING_get();
    public final static native int ROUTER_FINISHED_WITH_RESULT_get();
    public final static native int ROUTER_NO_DESTINATION_FOUND_get();
    public final static native int ROUTER_NO_START_FOUND_get();
    public final static native int ROUTER_NO_CONNECTION_FOUND_get();

    /**
     * SHAPE values come back as int, the same type that searchGetNameShapeTypes returns.
     */
    public final static native int SHAPE_ALL_get();
    public final static native int SHAPE_POINT_get();
    public final static native int SHAPE_LINE_get();
    public final static native int SHAPE_RING_get();

    public final static native int SEARCH_POINT_get();
    public final static native int SEARCH_POLYLINE_get();
    public final static native int SEARCH_POLYGON_get();
    public final static native int SEARCH_MULTI_POLYLINE_get();
    public final static native int SEARCH_NAMES_get();
    public final static native int SEARCH_ADJACENCY_get();

    /**
     * There are four edge-iteration values, all read as int, the parameter type of
     * filterSetEdgeIterationMode.
     */
    public final static native int EDGE_ITERATION_ONCE_get();
    public final static native int EDGE_ITERATION_INCIDENCY_get();
    public final static native int EDGE_ITERATION_ADJACENCY_get();
    public final static native int EDGE_ITERATION_ALL_get();

    public final static native int SIDE_NONE_get();
    public final static native int SIDE_LEFT_get();
    public final static native int SIDE_RIGHT_get();

    public final static native int GUIDE_RESULT_NO_get();
    public final static native int GUIDE_RESULT_ROUTE_get();
    public final static native int GUIDE_RESULT_BEST_PATH_get();
    public final static native int GUIDE_RESULT_SENSOR_get();

    /**
     * Six FIX values are read from native code, each as a separate int getter.
     */
    public final static native int FIX_UNKNOWN_get();
    public final static native int FIX_NONE_get();
    public final static native int FIX_2D_get();
    public final static native int FIX_3D_get();
    public final static native int FIX_DGPS_get();
    public final static native int FIX_PPS_get();
}
