package com.galrodor.jni.MicroMap;

/**
 * Java handle of a native Restrictions object. It only carries the native pointer; MicroMap creates it
 * from the handles the native calls return and passes it back to them.
 */
public class Restrictions {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Restrictions(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null object gives the null handle 0.
   */
  protected static long getCPtr(Restrictions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
