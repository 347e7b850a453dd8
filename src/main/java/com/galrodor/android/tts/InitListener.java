/*
 * An empty interface in the speech package; it declares no methods.
 */
package com.galrodor.android.tts;

public interface InitListener {	
}
