/*
 * A mutable long box, so a callee can hand back a value.
 */
package com.galrodor.android.filemgr;

class LongHolder{
	long value;
}
