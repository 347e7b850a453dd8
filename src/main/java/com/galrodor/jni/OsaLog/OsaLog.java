/*
 * Static facade over native logging: every method forwards its arguments unchanged to OsaLogJNI
 * and returns the native result, so level numbers and log behaviour are defined entirely in native
 * code.
 */
package com.galrodor.jni.OsaLog;

public class OsaLog {
  /**
   * Each level getter queries native code on every call; nothing is cached in Java.
   */
  public static int getLEVEL_NO() {
	  return OsaLogJNI.LEVEL_NO_get();
  }

  public static int getLEVEL_FATAL() {
	  return OsaLogJNI.LEVEL_FATAL_get();
  }

  public static int getLEVEL_ERROR() {
	  return OsaLogJNI.LEVEL_ERROR_get();
  }

  public static int getLEVEL_WARNING() {
	  return OsaLogJNI.LEVEL_WARNING_get();
  }

  public static int getLEVEL_INFO() {
	  return OsaLogJNI.LEVEL_INFO_get();
  }

  public static int getLEVEL_PROFILING() {
	  return OsaLogJNI.LEVEL_PROFILING_get();
  }

  public static int getLEVEL_DEBUG() {
	  return OsaLogJNI.LEVEL_DEBUG_get();
  }

  public static int getLEVEL_TRACE() {
	  return OsaLogJNI.LEVEL_TRACE_get();
  }

  public static int getLEVEL_ALL() {
	  return OsaLogJNI.LEVEL_ALL_get();
  }

  public static void open(String pName, int pLevel) {
    OsaLogJNI.open(pName, pLevel);
  }

  public static void close() {
    OsaLogJNI.close();
  }

  /**
   * pKey is passed on as the native source argument.
   */
  public static void log(int pLevel, String pKey, String pMsg) {
    OsaLogJNI.log(pLevel, pKey, pMsg);
  }

}
