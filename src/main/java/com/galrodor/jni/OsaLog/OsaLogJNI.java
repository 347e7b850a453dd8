/*
 * Package-private JNI bindings callable only from this package; each method is implemented
 * natively, so its library must be loaded before the first call or Java throws
 * UnsatisfiedLinkError.
 */
package com.galrodor.jni.OsaLog;

class OsaLogJNI {
  public final static native int LEVEL_NO_get();
  public final static native int LEVEL_FATAL_get();
  public final static native int LEVEL_ERROR_get();
  public final static native int LEVEL_WARNING_get();
  public final static native int LEVEL_INFO_get();
  public final static native int LEVEL_PROFILING_get();
  public final static native int LEVEL_DEBUG_get();
  public final static native int LEVEL_TRACE_get();
  public final static native int LEVEL_ALL_get();
  /**
   * jarg1 receives the log name passed to OsaLog.open.
   */
  public final static native void open(String jarg1, int nLevel);
  public final static native void close();
  public final static native void log(int level, String source, String message);
}
