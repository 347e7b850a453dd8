/*
 * Mutable boolean wrapper, so a flag can be changed through a shared reference.
 */
package com.galrodor.android.filemgr;

class BooleanHolder {
	boolean value;
}
