package com.melrizo.alcorlinkfingerprint;

/**
 * Receives CameraFinder's events: 4096 camera attached, 8192 camera removed, 16384 permission granted.
 */
public interface CallbackInterface {
	void callback(int event);
}
