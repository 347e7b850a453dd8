package com.galrodor.jni.MicroMap;

/**
 * Java handle of a native Database object. It only carries the native pointer; MicroMap creates it
 * from the handles the native calls return and passes it back to them.
 */
public class Database {
  /** Public: the feature loaders in feature/ebmd hand it to GeoMapDirect. */
  public long swigCPtr;
  protected boolean swigCMemOwn;

  protected Database(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null object gives the null handle 0.
   */
  protected static long getCPtr(Database obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
