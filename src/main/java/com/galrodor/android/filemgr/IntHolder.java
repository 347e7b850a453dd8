/*
 * A mutable int box that FileUpdateTask uses as both a lock and a result slot.
 */
package com.galrodor.android.filemgr;

class IntHolder{
	int value;
}
