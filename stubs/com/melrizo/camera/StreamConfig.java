/*
 * Stand-in for the camera SDK's StreamConfig (the maker's USB camera SDK cannot be had here): one
 * stream the camera offers.
 */
package com.melrizo.camera;

public class StreamConfig {
	public int streamId;
	public int format;
	public int width;
	public int height;

	StreamConfig(int streamId, int format, int width, int height) {
		this.streamId = streamId;
		this.format = format;
		this.width = width;
		this.height = height;
	}
}
