package com.galrodor.jni.MicroMap;

/**
 * Java handle of a native Path object. It only carries the native pointer; MicroMap creates it
 * from the handles the native calls return and passes it back to them.
 */
public class Path {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Path(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null object gives the null handle 0.
   */
  protected static long getCPtr(Path obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
