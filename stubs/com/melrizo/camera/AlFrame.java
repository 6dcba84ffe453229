/*
 * Stand-in for the camera SDK's AlFrame (the maker's USB camera SDK cannot be had here): a heap
 * buffer for one YUYV frame of the given config, 2 bytes a pixel, and how much of it is filled.
 */
package com.melrizo.camera;

import java.nio.ByteBuffer;

public class AlFrame {
	private final ByteBuffer mBuffer;
	public int validBufferLength;

	public AlFrame(StreamConfig cfg) {
		mBuffer = ByteBuffer.allocate(cfg.width * cfg.height * 2);
	}

	public ByteBuffer getFrameByteBuffer() {
		return mBuffer;
	}
}
