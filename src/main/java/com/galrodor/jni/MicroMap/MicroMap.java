/*
 * Exposes the map engine as static Java functions that forward every call to MicroMapJNI, turning
 * each wrapper argument into a long handle through its type's getCPtr and passing the handle
 * together with the wrapper itself. Creation functions get a long handle back, map 0 to null and
 * otherwise wrap it in a new object, while the matching Free functions take that wrapper back. The
 * objects depend on each other: a Database is needed to create a Search, Router, Path or Tracker,
 * a Router, Tracker and Path are needed to create a Guide, and a Path is needed for a PathDesc, so
 * the parent must exist first. The class holds no fields, and all state sits behind the handles.
 */
package com.galrodor.jni.MicroMap;

/**
 * All members are static and there are no fields, so an instance gives nothing beyond calling the
 * methods through the class name.
 */
public class MicroMap {

  /**
   * Each constant getter calls MicroMapJNI on every call and keeps no cached copy in a static
   * field, so code that reads a constant in a tight loop crosses into MicroMapJNI each time.
   * Reading it once into a local gives the same number as long as the returned value stays fixed.
   */
  public static int getSEARCH_POINT() {
    return MicroMapJNI.SEARCH_POINT_get();
  }

  public static int getSEARCH_POLYLINE() {
    return MicroMapJNI.SEARCH_POLYLINE_get();
  }

  public static int getSEARCH_MULTI_POLYLINE() {
    return MicroMapJNI.SEARCH_MULTI_POLYLINE_get();
  }

  public static int getSEARCH_POLYGON() {
    return MicroMapJNI.SEARCH_POLYGON_get();
  }

  public static int getSEARCH_ADJACENCY() {
    return MicroMapJNI.SEARCH_ADJACENCY_get();
  }

  public static int getSEARCH_NAMES() {
    return MicroMapJNI.SEARCH_NAMES_get();
  }

  /**
   * The EDGE_ITERATION values are plain ints. filterSetEdgeIterationMode takes an int mode, and
   * nothing on the Java side limits that argument to this group, so any int is forwarded.
   */
  public static int getEDGE_ITERATION_ONCE() {
    return MicroMapJNI.EDGE_ITERATION_ONCE_get();
  }

  public static int getEDGE_ITERATION_ALL() {
    return MicroMapJNI.EDGE_ITERATION_ALL_get();
  }

  public static int getEDGE_ITERATION_ADJACENCY() {
    return MicroMapJNI.EDGE_ITERATION_ADJACENCY_get();
  }

  public static int getEDGE_ITERATION_INCIDENCY() {
    return MicroMapJNI.EDGE_ITERATION_INCIDENCY_get();
  }

  /**
   * The SHAPE values are ints. The searchGetNames family takes an int shape and
   * searchGetNameShapeTypes returns an int, so these getters are the Java-side source of numbers
   * to pass or compare, with no enum type checking them.
   */
  public static int getSHAPE_POINT() {
    return MicroMapJNI.SHAPE_POINT_get();
  }

  public static int getSHAPE_LINE() {
    return MicroMapJNI.SHAPE_LINE_get();
  }

  public static int getSHAPE_RING() {
    return MicroMapJNI.SHAPE_RING_get();
  }

  public static int getSHAPE_ALL() {
    return MicroMapJNI.SHAPE_ALL_get();
  }

  public static int getSIDE_NONE() {
    return MicroMapJNI.SIDE_NONE_get();
  }

  public static int getSIDE_LEFT() {
    return MicroMapJNI.SIDE_LEFT_get();
  }

  public static int getSIDE_RIGHT() {
    return MicroMapJNI.SIDE_RIGHT_get();
  }

  /**
   * The FIX values are ints. trackerAddSensorData and guideAddSensorData take an int fix, and any
   * int compiles there, so reading the value through these getters keeps callers from hard-coding
   * numbers.
   */
  public static int getFIX_UNKNOWN() {
    return MicroMapJNI.FIX_UNKNOWN_get();
  }

  public static int getFIX_NONE() {
    return MicroMapJNI.FIX_NONE_get();
  }

  public static int getFIX_2D() {
    return MicroMapJNI.FIX_2D_get();
  }

  public static int getFIX_3D() {
    return MicroMapJNI.FIX_3D_get();
  }

  public static int getFIX_DGPS() {
    return MicroMapJNI.FIX_DGPS_get();
  }

  public static int getFIX_PPS() {
    return MicroMapJNI.FIX_PPS_get();
  }

  /**
   * routerGetStatus returns a bare int. Comparing it against these getters at run time, rather
   * than against literal numbers, keeps the Java side matched with whatever values MicroMapJNI
   * reports.
   */
  public static int getROUTER_RUNNING() {
    return MicroMapJNI.ROUTER_RUNNING_get();
  }

  public static int getROUTER_STOPPED() {
    return MicroMapJNI.ROUTER_STOPPED_get();
  }

  public static int getROUTER_NO_START_FOUND() {
    return MicroMapJNI.ROUTER_NO_START_FOUND_get();
  }

  public static int getROUTER_NO_DESTINATION_FOUND() {
    return MicroMapJNI.ROUTER_NO_DESTINATION_FOUND_get();
  }

  public static int getROUTER_NO_CONNECTION_FOUND() {
    return MicroMapJNI.ROUTER_NO_CONNECTION_FOUND_get();
  }

  public static int getROUTER_FINISHED_WITH_RESULT() {
    return MicroMapJNI.ROUTER_FINISHED_WITH_RESULT_get();
  }

  /**
   * The GUIDE_RESULT ints go with the int resopt parameter of guideRouterStart, guideGetPosition,
   * guideGetSpeed and guideGetEta, and with the int returned by guideGetPosition. Nothing here
   * checks that a passed resopt belongs to this group.
   */
  public static int getGUIDE_RESULT_BEST_PATH() {
    return MicroMapJNI.GUIDE_RESULT_BEST_PATH_get();
  }

  public static int getGUIDE_RESULT_ROUTE() {
    return MicroMapJNI.GUIDE_RESULT_ROUTE_get();
  }

  public static int getGUIDE_RESULT_SENSOR() {
    return MicroMapJNI.GUIDE_RESULT_SENSOR_get();
  }

  public static int getGUIDE_RESULT_NO() {
    return MicroMapJNI.GUIDE_RESULT_NO_get();
  }

  /**
   * A zero handle becomes null instead of a wrapper around 0. For example, a returned handle of 7
   * gives new Point(7, false), while 0 gives null. The same mapping repeats in every function
   * below that returns a wrapper.
   */
  public static Point pointNew() {
    long cPtr = MicroMapJNI.pointNew();
    return (cPtr == 0) ? null : new Point(cPtr, false);
  }

  /**
   * Passes p's handle and p itself to MicroMapJNI.pointFree. Nothing in this method touches p's
   * fields, so the caller still holds the same wrapper afterwards.
   */
  public static void pointFree(Point p) {
    MicroMapJNI.pointFree(Point.getCPtr(p), p);
  }

  /**
   * The readers for longitude, latitude and altitude, and pointValid, all go through the same
   * handle. They report whatever was last stored at that handle, whether it came from pointSet or
   * from a void call that receives this Point.
   */
  public static double pointLongitude(Point p) {
    return MicroMapJNI.pointLongitude(Point.getCPtr(p), p);
  }

  public static double pointLatitude(Point p) {
    return MicroMapJNI.pointLatitude(Point.getCPtr(p), p);
  }

  public static double pointAltitude(Point p) {
    return MicroMapJNI.pointAltitude(Point.getCPtr(p), p);
  }

  public static boolean pointValid(Point p) {
    return MicroMapJNI.pointValid(Point.getCPtr(p), p);
  }

  /**
   * The arguments are longitude first, then latitude, then altitude. All three are doubles, so
   * swapping them still compiles and silently stores transposed coordinates.
   */
  public static void pointSet(Point p, double lng, double lat, double alt) {
    MicroMapJNI.pointSet(Point.getCPtr(p), p, lng, lat, alt);
  }

  /**
   * logDynamicStatistic and clearDynamicStatistic take no arguments and return nothing, so any
   * effect happens entirely inside MicroMapJNI.
   */
  public static void logDynamicStatistic() {
    MicroMapJNI.logDynamicStatistic();
  }

  public static void clearDynamicStatistic() {
    MicroMapJNI.clearDynamicStatistic();
  }

  /**
   * Takes a String and returns a String with no handle involved. It is one of the few functions
   * here that needs no prior object creation.
   */
  public static String precompileName(String org) {
    return MicroMapJNI.precompileName(org);
  }

  /**
   * max_size_in_bytes is forwarded unchanged as a long. A zero handle from MicroMapJNI yields
   * null, so the caller must check the result before passing it to any other database function.
   */
  public static Database databaseNew(long max_size_in_bytes) {
    long cPtr = MicroMapJNI.databaseNew(max_size_in_bytes);
    return (cPtr == 0) ? null : new Database(cPtr, false);
  }

  public static void databaseFree(Database db) {
    MicroMapJNI.databaseFree(Database.getCPtr(db), db);
  }

  /**
   * Loading a single file returns an int, while databaseLoadMaps for a directory returns nothing.
   * Only the single-file form gives the caller a value to inspect. The groups string here has the
   * same type as the argument to databaseSetGroups.
   */
  public static int databaseLoadMap(Database db, String file_name, String groups) {
    return MicroMapJNI.databaseLoadMap(Database.getCPtr(db), db, file_name, groups);
  }

  public static void databaseLoadMaps(Database db, String dir_name) {
    MicroMapJNI.databaseLoadMaps(Database.getCPtr(db), db, dir_name);
  }

  public static void databaseUnloadMap(Database db, String file_name) {
    MicroMapJNI.databaseUnloadMap(Database.getCPtr(db), db, file_name);
  }

  public static void databaseUnloadAllMaps(Database db) {
    MicroMapJNI.databaseUnloadAllMaps(Database.getCPtr(db), db);
  }

  public static void databaseSetGroups(Database db, String groups) {
    MicroMapJNI.databaseSetGroups(Database.getCPtr(db), db, groups);
  }

  /**
   * Both bounds come back through the two Point arguments, in the order south_east then
   * north_west, and the boolean is the only direct result. Both Points must already exist, for
   * example from pointNew. Note that filterAddBoundingBox takes its corners in the other order,
   * south-west then north-east.
   */
  public static boolean databaseGetBoundingBox(Database db, Point south_east, Point north_west) {
    return MicroMapJNI.databaseGetBoundingBox(Database.getCPtr(db), db, Point.getCPtr(south_east), south_east, Point.getCPtr(north_west), north_west);
  }

  public static boolean databaseHasNameType(Database db, String name_type) {
    return MicroMapJNI.databaseHasNameType(Database.getCPtr(db), db, name_type);
  }

  /**
   * databaseGetMapName and databaseGetMapProperty take an int index of the same type as the value
   * returned here, so that value is the bound a caller uses when walking the loaded maps by index.
   */
  public static int databaseGetMaxMapIndex(Database db) {
    return MicroMapJNI.databaseGetMaxMapIndex(Database.getCPtr(db), db);
  }

  public static String databaseGetMapName(Database db, int index) {
    return MicroMapJNI.databaseGetMapName(Database.getCPtr(db), db, index);
  }

  public static String databaseGetMapProperty(Database db, int index, String key) {
    return MicroMapJNI.databaseGetMapProperty(Database.getCPtr(db), db, index, key);
  }

  public static int databaseGetObjectNum(Database db, long name_map_id, long name_type_id, long map_value_id) {
    return MicroMapJNI.databaseGetObjectNum(Database.getCPtr(db), db, name_map_id, name_type_id, map_value_id);
  }

  /**
   * The result array and max_size are forwarded separately, and nothing here compares max_size
   * with result.length. The int return is the only count reported back to Java.
   */
  public static int databaseGetObjectIds(Database db, long name_map_id, long name_type_id, long name_value_id, long[] result, long max_size) {
    return MicroMapJNI.databaseGetObjectIds(Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, result, max_size);
  }

  /**
   * Adds the cmp_type and cmp_beg strings to the same id triple and result buffer that
   * databaseGetObjectIds takes. Everything else is passed through identically.
   */
  public static int databaseGetObjectIdsTP(Database db, long name_map_id, long name_type_id, long name_value_id, String cmp_type, String cmp_beg, long[] result, long max_size) {
    return MicroMapJNI.databaseGetObjectIdsTP(Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, cmp_type, cmp_beg, result, max_size);
  }

  public static Filter filterNew() {
    long cPtr = MicroMapJNI.filterNew();
    return (cPtr == 0) ? null : new Filter(cPtr, false);
  }

  public static void filterFree(Filter f) {
    MicroMapJNI.filterFree(Filter.getCPtr(f), f);
  }

  /**
   * Takes only the filter handle, so the caller can reuse one Filter across several searches by
   * clearing it between them instead of freeing it and creating a new one.
   */
  public static void filterClear(Filter f) {
    MicroMapJNI.filterClear(Filter.getCPtr(f), f);
  }

  /**
   * Coordinates run south-west x, south-west y, north-east x, north-east y, all doubles.
   * searchBeginPointsB and searchBeginPointsBI use the same order, but the bounding-box readers
   * hand back south-east and north-west Points instead.
   */
  public static void filterAddBoundingBox(Filter f, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    MicroMapJNI.filterAddBoundingBox(Filter.getCPtr(f), f, south_west_x, south_west_y, north_east_x, north_east_y);
  }

  /**
   * The center is given as x, y and the radius as a double in meters. All three are forwarded
   * without any conversion in Java.
   */
  public static void filterAddSphere(Filter f, double center_x, double center_y, double radius_in_meter) {
    MicroMapJNI.filterAddSphere(Filter.getCPtr(f), f, center_x, center_y, radius_in_meter);
  }

  public static void filterAddTypeCode(Filter f, String type_code) {
    MicroMapJNI.filterAddTypeCode(Filter.getCPtr(f), f, type_code);
  }

  public static void filterAddTypeCodeI(Filter f, String type_code, double min_size_in_meter) {
    MicroMapJNI.filterAddTypeCodeI(Filter.getCPtr(f), f, type_code, min_size_in_meter);
  }

  public static void filterSetNameRestriction(Filter f, String str) {
    MicroMapJNI.filterSetNameRestriction(Filter.getCPtr(f), f, str);
  }

  /**
   * Takes the same long map, type and value id triple as databaseGetObjectNum and
   * databaseGetObjectIds. The long arguments are forwarded with no range checks.
   */
  public static void filterSetNameIndex(Filter f, long map_id, long type_id, long value_id) {
    MicroMapJNI.filterSetNameIndex(Filter.getCPtr(f), f, map_id, type_id, value_id);
  }

  public static void filterSetEdgeIterationMode(Filter f, int mode) {
    MicroMapJNI.filterSetEdgeIterationMode(Filter.getCPtr(f), f, mode);
  }

  /**
   * Needs an existing Database handle and a long feature_type. A zero result becomes null, so a
   * failed creation shows up only as a null Search.
   */
  public static Search searchNew(Database db, long feature_type) {
    long cPtr = MicroMapJNI.searchNew(Database.getCPtr(db), db, feature_type);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  /**
   * The returned wrapper is built from whatever handle MicroMapJNI returns, so it is a different
   * Java object from s. It gets its own null check on a zero handle.
   */
  public static Search searchNewCopy(Search s) {
    long cPtr = MicroMapJNI.searchNewCopy(Search.getCPtr(s), s);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  public static void searchFree(Search s) {
    MicroMapJNI.searchFree(Search.getCPtr(s), s);
  }

  /**
   * There are three begin variants: unfiltered by distance, ordered from an anchor x, y, and the A
   * form, which also takes max_dist_in_meter. Each returns a boolean, and each takes the Filter as
   * a handle plus the object.
   */
  public static boolean searchBegin(Search s, Filter f) {
    return MicroMapJNI.searchBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  public static boolean searchBeginOrderedByDistance(Search s, Filter f, double anchor_x, double anchor_y) {
    return MicroMapJNI.searchBeginOrderedByDistance(Search.getCPtr(s), s, Filter.getCPtr(f), f, anchor_x, anchor_y);
  }

  public static boolean searchBeginOrderedByDistanceA(Search s, Filter f, double anchor_x, double anchor_y, double max_dist_in_meter) {
    return MicroMapJNI.searchBeginOrderedByDistanceA(Search.getCPtr(s), s, Filter.getCPtr(f), f, anchor_x, anchor_y, max_dist_in_meter);
  }

  /**
   * searchNext and searchValid both return a boolean from the same Search handle, so a loop can
   * test either one without any state being kept on the Java side.
   */
  public static boolean searchNext(Search s) {
    return MicroMapJNI.searchNext(Search.getCPtr(s), s);
  }

  public static boolean searchValid(Search s) {
    return MicroMapJNI.searchValid(Search.getCPtr(s), s);
  }

  public static void searchStop(Search s) {
    MicroMapJNI.searchStop(Search.getCPtr(s), s);
  }

  /**
   * Takes the same pair of long types that searchGetMapId and searchGetObjectId return, so ids
   * read from one search can be passed straight back. Nothing is returned, so the outcome has to
   * be read through later calls on s.
   */
  public static void searchGoToId(Search s, long map_id, long object_id) {
    MicroMapJNI.searchGoToId(Search.getCPtr(s), s, map_id, object_id);
  }

  /**
   * Unlike the other begin functions this one is void, so it gives no immediate boolean. It also
   * needs a Point p and an ignore_reverse flag in addition to the Filter and the id pair.
   */
  public static void searchAdjacencyBegin(Search s, Filter f, Point p, long map_id, long type_id, boolean ignore_reverse) {
    MicroMapJNI.searchAdjacencyBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f, Point.getCPtr(p), p, map_id, type_id, ignore_reverse);
  }

  public static long searchGetMapId(Search s) {
    return MicroMapJNI.searchGetMapId(Search.getCPtr(s), s);
  }

  public static long searchGetObjectId(Search s) {
    return MicroMapJNI.searchGetObjectId(Search.getCPtr(s), s);
  }

  public static String searchGetTypeCode(Search s) {
    return MicroMapJNI.searchGetTypeCode(Search.getCPtr(s), s);
  }

  /**
   * Void, with both corners written through the Points. The corners follow the same south_east
   * then north_west order as databaseGetBoundingBox.
   */
  public static void searchGetBoundingBox(Search s, Point south_east, Point north_west) {
    MicroMapJNI.searchGetBoundingBox(Search.getCPtr(s), s, Point.getCPtr(south_east), south_east, Point.getCPtr(north_west), north_west);
  }

  public static double searchGetBoundingBoxArea(Search s) {
    return MicroMapJNI.searchGetBoundingBoxArea(Search.getCPtr(s), s);
  }

  public static double searchGetBoundingBoxDiagLength(Search s) {
    return MicroMapJNI.searchGetBoundingBoxDiagLength(Search.getCPtr(s), s);
  }

  public static double searchGetDistance(Search s) {
    return MicroMapJNI.searchGetDistance(Search.getCPtr(s), s);
  }

  public static boolean searchPointIsInside(Search s, double point_x, double point_y) {
    return MicroMapJNI.searchPointIsInside(Search.getCPtr(s), s, point_x, point_y);
  }

  public static void searchGetStartNode(Search s, Point p) {
    MicroMapJNI.searchGetStartNode(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static double searchGetLengthInMeter(Search s) {
    return MicroMapJNI.searchGetLengthInMeter(Search.getCPtr(s), s);
  }

  /**
   * Returns an int and also receives a Point, so a caller wanting the position must create the
   * Point beforehand and read it after the call.
   */
  public static int searchGetHouseNumberPosition(Search s, String hnr, Point p) {
    return MicroMapJNI.searchGetHouseNumberPosition(Search.getCPtr(s), s, hnr, Point.getCPtr(p), p);
  }

  /**
   * Both a double result and the Point best come out of one call, and the origin is given as plain
   * doubles org_x, org_y rather than as a Point.
   */
  public static double searchGetNearestPoint(Search s, double org_x, double org_y, Point best) {
    return MicroMapJNI.searchGetNearestPoint(Search.getCPtr(s), s, org_x, org_y, Point.getCPtr(best), best);
  }

  public static boolean searchIsOneWay(Search s) {
    return MicroMapJNI.searchIsOneWay(Search.getCPtr(s), s);
  }

  public static void searchGetDestNode(Search s, Point p) {
    MicroMapJNI.searchGetDestNode(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static long searchGetBackDirectionObjectId(Search s) {
    return MicroMapJNI.searchGetBackDirectionObjectId(Search.getCPtr(s), s);
  }

  public static boolean searchBeginPoints(Search s) {
    return MicroMapJNI.searchBeginPoints(Search.getCPtr(s), s);
  }

  public static boolean searchBeginPointsI(Search s, double min_size_in_meter) {
    return MicroMapJNI.searchBeginPointsI(Search.getCPtr(s), s, min_size_in_meter);
  }

  public static boolean searchBeginPointsB(Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    return MicroMapJNI.searchBeginPointsB(Search.getCPtr(s), s, south_west_x, south_west_y, north_east_x, north_east_y);
  }

  public static boolean searchBeginPointsBI(Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y, double min_size_in_meter) {
    return MicroMapJNI.searchBeginPointsBI(Search.getCPtr(s), s, south_west_x, south_west_y, north_east_x, north_east_y, min_size_in_meter);
  }

  public static boolean searchNextPoint(Search s) {
    return MicroMapJNI.searchNextPoint(Search.getCPtr(s), s);
  }

  public static void searchStopPoints(Search s) {
    MicroMapJNI.searchStopPoints(Search.getCPtr(s), s);
  }

  public static void searchGetPoint(Search s, Point p) {
    MicroMapJNI.searchGetPoint(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static long searchGetPointIndex(Search s) {
    return MicroMapJNI.searchGetPointIndex(Search.getCPtr(s), s);
  }

  public static long searchGetPartIndex(Search s) {
    return MicroMapJNI.searchGetPartIndex(Search.getCPtr(s), s);
  }

  /**
   * The x, y and id arrays are handed over in parallel with maxSize. The long return is the only
   * count back, and nothing here compares maxSize with the array lengths.
   */
  public static long searchGetPointSeq(Search s, float[] x, float[] y, int[] id, long maxSize) {
    return MicroMapJNI.searchGetPointSeq(Search.getCPtr(s), s, x, y, id, maxSize);
  }

  public static boolean searchGetPointComplete(Search s) {
    return MicroMapJNI.searchGetPointComplete(Search.getCPtr(s), s);
  }

  /**
   * The plain form caps results with max_num, while the precompiled-unique forms take
   * max_different. The second of those also takes a separator string. All of them return a long.
   */
  public static long searchGetNames(Search s, String search_str, int shape, long max_num) {
    return MicroMapJNI.searchGetNames(Search.getCPtr(s), s, search_str, shape, max_num);
  }

  public static long searchGetNamesPrecompiledUnique(Search s, String search_str, int shape, long max_different) {
    return MicroMapJNI.searchGetNamesPrecompiledUnique(Search.getCPtr(s), s, search_str, shape, max_different);
  }

  public static long searchGetNamesPrecompiledUnique2(Search s, String search_str, int shape, long max_different, String separator) {
    return MicroMapJNI.searchGetNamesPrecompiledUnique2(Search.getCPtr(s), s, search_str, shape, max_different, separator);
  }

  /**
   * Both Search handles go through in one call, with field_id2 naming a field of s2. The
   * AndFeatureId variant below takes exactly the same arguments.
   */
  public static void searchAddName(Search s, Search s2, long field_id2) {
    MicroMapJNI.searchAddName(Search.getCPtr(s), s, Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchAddNameAndFeatureId(Search s, Search s2, long field_id2) {
    MicroMapJNI.searchAddNameAndFeatureId(Search.getCPtr(s), s, Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchNamesRemoveDoubleIds(Search s) {
    MicroMapJNI.searchNamesRemoveDoubleIds(Search.getCPtr(s), s);
  }

  public static void searchNamesSortByName(Search s) {
    MicroMapJNI.searchNamesSortByName(Search.getCPtr(s), s);
  }

  public static void searchNamesSortByPrecompiledName(Search s) {
    MicroMapJNI.searchNamesSortByPrecompiledName(Search.getCPtr(s), s);
  }

  public static void searchAddAreaNames(Search s) {
    MicroMapJNI.searchAddAreaNames(Search.getCPtr(s), s);
  }

  public static void searchAddAreaNamesF(Search s, Filter f) {
    MicroMapJNI.searchAddAreaNamesF(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  public static void searchNamesFilter(Search s, String regex) {
    MicroMapJNI.searchNamesFilter(Search.getCPtr(s), s, regex);
  }

  /**
   * The name accessors from here on read by either a name_type string or a long field_id.
   * searchGetNameFieldIndex turns a name_type into the long that the field_id accessors accept.
   */
  public static long searchGetNameSize(Search s) {
    return MicroMapJNI.searchGetNameSize(Search.getCPtr(s), s);
  }

  public static String searchGetName(Search s, String name_type) {
    return MicroMapJNI.searchGetName(Search.getCPtr(s), s, name_type);
  }

  public static long searchGetNameFieldIndex(Search s, String name_type) {
    return MicroMapJNI.searchGetNameFieldIndex(Search.getCPtr(s), s, name_type);
  }

  public static String searchGetNameType(Search s, long field_id) {
    return MicroMapJNI.searchGetNameType(Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValue(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValue(Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValuePrecompiled(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValuePrecompiled(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameMapIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameMapIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameTypeIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameTypeIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameValueIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValueIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameQuality(Search s, long field_id) {
    return MicroMapJNI.searchGetNameQuality(Search.getCPtr(s), s, field_id);
  }

  public static int searchGetNameShapeTypes(Search s, long field_id) {
    return MicroMapJNI.searchGetNameShapeTypes(Search.getCPtr(s), s, field_id);
  }

  /**
   * Like the other engine objects, a Router needs an existing Database. The null-on-zero-handle
   * rule applies here too.
   */
  public static Router routerNew(Database db) {
    long cPtr = MicroMapJNI.routerNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  public static void routerFree(Router r) {
    MicroMapJNI.routerFree(Router.getCPtr(r), r);
  }

  public static void routerClear(Router r) {
    MicroMapJNI.routerClear(Router.getCPtr(r), r);
  }

  public static void routerConfigure(Router r, String config_str) {
    MicroMapJNI.routerConfigure(Router.getCPtr(r), r, config_str);
  }

  /**
   * Passes both handles, so a Restrictions object is created separately with restrictionsNew and
   * then attached. restrictionsAdd also takes the Router as an argument.
   */
  public static void routerSetRestrictions(Router r, Restrictions res) {
    MicroMapJNI.routerSetRestrictions(Router.getCPtr(r), r, Restrictions.getCPtr(res), res);
  }

  /**
   * The start and destination setters share one signature: x, y, a double max_radius and a long
   * max_num. guideSetDestination repeats the same shape on a Guide.
   */
  public static void routerAddStartPoint(Router r, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.routerAddStartPoint(Router.getCPtr(r), r, x, y, max_radius, max_num);
  }

  public static void routerAddDestinationPoint(Router r, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.routerAddDestinationPoint(Router.getCPtr(r), r, x, y, max_radius, max_num);
  }

  public static boolean routerStart(Router r) {
    return MicroMapJNI.routerStart(Router.getCPtr(r), r);
  }

  /**
   * Takes a long num alongside the handle and returns a boolean. routerGetProgress and
   * routerGetStatus can be read between step calls, since they only take the same handle.
   */
  public static boolean routerStep(Router r, long num) {
    return MicroMapJNI.routerStep(Router.getCPtr(r), r, num);
  }

  public static boolean routerHasResult(Router r) {
    return MicroMapJNI.routerHasResult(Router.getCPtr(r), r);
  }

  public static double routerGetProgress(Router r) {
    return MicroMapJNI.routerGetProgress(Router.getCPtr(r), r);
  }

  public static int routerGetStatus(Router r) {
    return MicroMapJNI.routerGetStatus(Router.getCPtr(r), r);
  }

  public static String routerGetConfigString(Router r) {
    return MicroMapJNI.routerGetConfigString(Router.getCPtr(r), r);
  }

  /**
   * routerGetPath writes into a Path the caller already holds, while routerNewPath returns a new
   * wrapper or null. Each call to routerNewPath builds a new Path object whenever the handle is
   * non-zero.
   */
  public static void routerGetPath(Router r, Path pa) {
    MicroMapJNI.routerGetPath(Router.getCPtr(r), r, Path.getCPtr(pa), pa);
  }

  public static Path routerNewPath(Router r) {
    long cPtr = MicroMapJNI.routerNewPath(Router.getCPtr(r), r);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  public static Restrictions restrictionsNew() {
    long cPtr = MicroMapJNI.restrictionsNew();
    return (cPtr == 0) ? null : new Restrictions(cPtr, false);
  }

  public static void restrictionsFree(Restrictions res) {
    MicroMapJNI.restrictionsFree(Restrictions.getCPtr(res), res);
  }

  public static void restrictionsClear(Restrictions res) {
    MicroMapJNI.restrictionsClear(Restrictions.getCPtr(res), res);
  }

  /**
   * Needs the Router as well as the Restrictions handle and a values string. The boolean result is
   * the only feedback.
   */
  public static boolean restrictionsAdd(Restrictions res, Router r, String values) {
    return MicroMapJNI.restrictionsAdd(Restrictions.getCPtr(res), res, Router.getCPtr(r), r, values);
  }

  public static Path pathNew(Database db) {
    long cPtr = MicroMapJNI.pathNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  public static void pathFree(Path pa) {
    MicroMapJNI.pathFree(Path.getCPtr(pa), pa);
  }

  public static void pathClear(Path pa) {
    MicroMapJNI.pathClear(Path.getCPtr(pa), pa);
  }

  /**
   * pathModifyBegin and pathModifyEnd take the same three flags in the same order. All of them are
   * booleans, so swapping two still compiles.
   */
  public static void pathModifyBegin(Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    MicroMapJNI.pathModifyBegin(Path.getCPtr(pa), pa, no_offroad, no_segment, no_reverse);
  }

  public static void pathModifyEnd(Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    MicroMapJNI.pathModifyEnd(Path.getCPtr(pa), pa, no_offroad, no_segment, no_reverse);
  }

  public static boolean pathBeginPoints(Path pa) {
    return MicroMapJNI.pathBeginPoints(Path.getCPtr(pa), pa);
  }

  public static void pathGetPoint(Path pa, Point p) {
    MicroMapJNI.pathGetPoint(Path.getCPtr(pa), pa, Point.getCPtr(p), p);
  }

  public static boolean pathNextPoint(Path pa) {
    return MicroMapJNI.pathNextPoint(Path.getCPtr(pa), pa);
  }

  /**
   * Four parallel arrays go through with maxSize: float x and y, and long map_id and obj_id. The
   * long return is the only count reported.
   */
  public static long pathGetPointSeq(Path pa, float[] x, float[] y, long[] map_id, long[] obj_id, long maxSize) {
    return MicroMapJNI.pathGetPointSeq(Path.getCPtr(pa), pa, x, y, map_id, obj_id, maxSize);
  }

  public static void pathWriteGpxFile(Path pa, String file) {
    MicroMapJNI.pathWriteGpxFile(Path.getCPtr(pa), pa, file);
  }

  /**
   * Takes a Filter, two double limits and a start Point, and returns a boolean. pathPoiNext and
   * the pathPoiGet accessors then read through the same Path handle.
   */
  public static boolean pathPoiBegin(Path pa, Filter f, double max_dist, double max_length, Point start) {
    return MicroMapJNI.pathPoiBegin(Path.getCPtr(pa), pa, Filter.getCPtr(f), f, max_dist, max_length, Point.getCPtr(start), start);
  }

  public static boolean pathPoiNext(Path pa) {
    return MicroMapJNI.pathPoiNext(Path.getCPtr(pa), pa);
  }

  public static long pathPoiGetMapId(Path pa) {
    return MicroMapJNI.pathPoiGetMapId(Path.getCPtr(pa), pa);
  }

  public static long pathPoiGetObjectId(Path pa) {
    return MicroMapJNI.pathPoiGetObjectId(Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetDistance(Path pa) {
    return MicroMapJNI.pathPoiGetDistance(Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetLength(Path pa) {
    return MicroMapJNI.pathPoiGetLength(Path.getCPtr(pa), pa);
  }

  public static void pathPoiGetMatchedPoint(Path pa, Point res) {
    MicroMapJNI.pathPoiGetMatchedPoint(Path.getCPtr(pa), pa, Point.getCPtr(res), res);
  }

  /**
   * Built from a Path handle with an extended flag and a tc string. A zero handle gives null, so a
   * PathDesc exists only after a successful call.
   */
  public static PathDesc pathDescNew(Path pa, boolean extended, String tc) {
    long cPtr = MicroMapJNI.pathDescNew(Path.getCPtr(pa), pa, extended, tc);
    return (cPtr == 0) ? null : new PathDesc(cPtr, false);
  }

  public static void pathDescFree(PathDesc pd) {
    MicroMapJNI.pathDescFree(PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescClear(PathDesc pd) {
    MicroMapJNI.pathDescClear(PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescFilter(PathDesc pd, String filter) {
    MicroMapJNI.pathDescFilter(PathDesc.getCPtr(pd), pd, filter);
  }

  /**
   * Two Java overloads share the name pathDescGetLength. This one without idx calls the _0 entry
   * and the idx form calls the _1 entry, so adding an argument changes which MicroMapJNI function
   * runs.
   */
  public static double pathDescGetLength(PathDesc pd) {
    return MicroMapJNI.pathDescGetLength__SWIG_0(PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetSize(PathDesc pd) {
    return MicroMapJNI.pathDescGetSize(PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetUnfilteredIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetUnfilteredIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetName(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetStreetName(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetStreetNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetTypeCode(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetTypeCode(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLongitude(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLongitude(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLatitude(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLatitude(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLength(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLength__SWIG_1(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetRelAngle(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetRelAngle(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetAbsAngle(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetAbsAngle(PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetPointIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetPointIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  /**
   * The branch accessors below take idx plus branch_idx. This long result per idx has the same
   * type as branch_idx, so it is what a caller loops against.
   */
  public static long pathDescGetBranchSize(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetBranchSize(PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetBranchNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetBranchNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetBranchTypeCode(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchTypeCode(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchRelAngle(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchRelAngle(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchAbsAngle(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchAbsAngle(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static boolean pathDescGetBranchForbidden(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchForbidden(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static long pathDescGetCrossingIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetCrossingIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static int pathDescGetRoundaboutNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetRoundaboutNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static Tracker trackerNew(Database db) {
    long cPtr = MicroMapJNI.trackerNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void trackerFree(Tracker t) {
    MicroMapJNI.trackerFree(Tracker.getCPtr(t), t);
  }

  public static void trackerClear(Tracker t) {
    MicroMapJNI.trackerClear(Tracker.getCPtr(t), t);
  }

  public static void trackerConfigure(Tracker t, String cfg) {
    MicroMapJNI.trackerConfigure(Tracker.getCPtr(t), t, cfg);
  }

  /**
   * The order is x, y, prec, time and hdop as doubles, then sat as a long, fix as an int and
   * new_route as a boolean. guideAddSensorData inserts z after y, so code switching between the
   * two must shift every later double by one place.
   */
  public static void trackerAddSensorData(Tracker t, double x, double y, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    MicroMapJNI.trackerAddSensorData(Tracker.getCPtr(t), t, x, y, prec, time, hdop, sat, fix, new_route);
  }

  public static void trackerForceNewRoute(Tracker t) {
    MicroMapJNI.trackerForceNewRoute(Tracker.getCPtr(t), t);
  }

  public static void trackerPopFrontRoute(Tracker t) {
    MicroMapJNI.trackerPopFrontRoute(Tracker.getCPtr(t), t);
  }

  public static long trackerGetHistoryRouteNumber(Tracker t) {
    return MicroMapJNI.trackerGetHistoryRouteNumber(Tracker.getCPtr(t), t);
  }

  /**
   * The history path is written into a Path the caller supplies, at index idx.
   * trackerGetRouteOptionPath puts idx before the Path instead, and both orders compile because
   * the types differ.
   */
  public static void trackerGetHistoryRoutePath(Tracker t, Path pa, long idx) {
    MicroMapJNI.trackerGetHistoryRoutePath(Tracker.getCPtr(t), t, Path.getCPtr(pa), pa, idx);
  }

  public static long trackerGetRouteOptionNumber(Tracker t) {
    return MicroMapJNI.trackerGetRouteOptionNumber(Tracker.getCPtr(t), t);
  }

  public static void trackerGetRouteOptionPath(Tracker t, long idx, Path pa) {
    MicroMapJNI.trackerGetRouteOptionPath(Tracker.getCPtr(t), t, idx, Path.getCPtr(pa), pa);
  }

  public static void trackerGetRouteOptionPosition(Tracker t, long idx, Point p) {
    MicroMapJNI.trackerGetRouteOptionPosition(Tracker.getCPtr(t), t, idx, Point.getCPtr(p), p);
  }

  public static double trackerGetRouteOptionDistance(Tracker t, long idx) {
    return MicroMapJNI.trackerGetRouteOptionDistance(Tracker.getCPtr(t), t, idx);
  }

  public static double trackerGetRouteOptionErrorValue(Tracker t, long idx) {
    return MicroMapJNI.trackerGetRouteOptionErrorValue(Tracker.getCPtr(t), t, idx);
  }

  /**
   * A Guide needs an existing Router, Tracker and Path at creation. Their handles are passed
   * together with the three objects.
   */
  public static Guide guideNew(Router r, Tracker t, Path pa) {
    long cPtr = MicroMapJNI.guideNew(Router.getCPtr(r), r, Tracker.getCPtr(t), t, Path.getCPtr(pa), pa);
    return (cPtr == 0) ? null : new Guide(cPtr, false);
  }

  public static void guideFree(Guide g) {
    MicroMapJNI.guideFree(Guide.getCPtr(g), g);
  }

  public static void guideClear(Guide g) {
    MicroMapJNI.guideClear(Guide.getCPtr(g), g);
  }

  /**
   * Every call builds a fresh Router wrapper from the returned handle. Comparing results of two
   * calls with == is therefore false even when both are non-null. guideGetTracker behaves the same
   * way for Tracker.
   */
  public static Router guideGetRouter(Guide g) {
    long cPtr = MicroMapJNI.guideGetRouter(Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  public static Tracker guideGetTracker(Guide g) {
    long cPtr = MicroMapJNI.guideGetTracker(Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void guideSetDestination(Guide g, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.guideSetDestination(Guide.getCPtr(g), g, x, y, max_radius, max_num);
  }

  public static boolean guideRouterStart(Guide g, int resopt, double max_radius, long max_num) {
    return MicroMapJNI.guideRouterStart(Guide.getCPtr(g), g, resopt, max_radius, max_num);
  }

  public static boolean guideRouterStep(Guide g, long num) {
    return MicroMapJNI.guideRouterStep(Guide.getCPtr(g), g, num);
  }

  public static void guideAddSensorData(Guide g, double x, double y, double z, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    MicroMapJNI.guideAddSensorData(Guide.getCPtr(g), g, x, y, z, prec, time, hdop, sat, fix, new_route);
  }

  /**
   * Two Points and a Search are all passed in, and the int returned comes alongside them. Each
   * must be created beforehand, because the function only forwards their handles.
   */
  public static int guideGetPosition(Guide g, double time, int resopt, Point p, Point dir, Search s) {
    return MicroMapJNI.guideGetPosition(Guide.getCPtr(g), g, time, resopt, Point.getCPtr(p), p, Point.getCPtr(dir), dir, Search.getCPtr(s), s);
  }

  public static double guideGetSpeed(Guide g, double time, int resopt) {
    return MicroMapJNI.guideGetSpeed(Guide.getCPtr(g), g, time, resopt);
  }

  public static double guideGetEta(Guide g, double time, int resopt) {
    return MicroMapJNI.guideGetEta(Guide.getCPtr(g), g, time, resopt);
  }

  /**
   * Takes a Database and a file name and returns nothing, so any outcome is visible only through
   * later calls or the log functions below.
   */
  public static void testFile(Database db, String fileName) {
    MicroMapJNI.testFile(Database.getCPtr(db), db, fileName);
  }

  /**
   * logOpen, logWrite and logClose take no handles. logWrite passes an int level, a key and a
   * message, and logOpen takes a file and an int level.
   */
  public static void logOpen(String file, int level) {
    MicroMapJNI.logOpen(file, level);
  }

  public static void logClose() {
    MicroMapJNI.logClose();
  }

  public static void logWrite(int level, String key, String message) {
    MicroMapJNI.logWrite(level, key, message);
  }

}
