package com.galrodor.android.filemgr;

/**
 * A failed update; its message is shown to the user.
 */
public class UpdateException extends Exception {
	public UpdateException(String message) {
		super(message);
	}
}
