/*
 * Stand-in for the camera SDK's CameraException (the maker's USB camera SDK cannot be had here):
 * an error with its code.
 */
package com.melrizo.camera;

public class CameraException extends Exception {
	private final int mErrorCode;

	public CameraException(int code) {
		super("camera error " + code);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
