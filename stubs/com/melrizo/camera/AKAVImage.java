/*
 * Stand-in for the camera SDK's AKAVImage, the video stream of an open camera (the maker's USB
 * camera SDK cannot be had here). The stand-in camera offers a fixed list of streams and, while
 * started, fills each frame with a YUYV pattern computed for the running stream's size.
 */
package com.melrizo.camera;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AKAVImage {
	private static final int FORMAT_YUYV = 4;
	private static final int FORMAT_MJPEG = 6;
	private static final List<StreamConfig> STREAMS = Arrays.asList(
			new StreamConfig(0, FORMAT_MJPEG, 1280, 720),
			new StreamConfig(1, FORMAT_YUYV, 640, 480),
			new StreamConfig(2, FORMAT_YUYV, 320, 240));
	final UsbDeviceConnection connection;
	private StreamConfig mRunning;

	AKAVImage(UsbDeviceConnection connection) {
		this.connection = connection;
	}

	public Iterator<StreamConfig> getStreamConfigList() {
		return STREAMS.iterator();
	}

	public void videoStart(StreamConfig cfg) throws CameraException {
		mRunning = cfg;
	}

	public void videoStop(StreamConfig cfg) throws CameraException {
		mRunning = null;
	}

	/**
	 * Fills the frame and returns 0; not started, or a frame too small for the running stream,
	 * gives -1 with nothing filled. The pattern: Y rises left to right, U top to bottom, V the other way.
	 */
	public int getVideo(AlFrame frame, int timeout) {
		frame.validBufferLength = 0;
		StreamConfig cfg = mRunning;
		ByteBuffer buffer = frame.getFrameByteBuffer();
		if (cfg == null || buffer.capacity() < cfg.width * cfg.height * 2)
			return -1;
		for (int y = 0; y < cfg.height; y++) {
			for (int x = 0; x < cfg.width; x++) {
				int at = (y * cfg.width + x) * 2;
				int chroma = (x % 2 == 0) ? y * 256 / cfg.height : 255 - y * 256 / cfg.height;
				buffer.put(at, (byte) (x * 256 / cfg.width));
				buffer.put(at + 1, (byte) chroma);
			}
		}
		frame.validBufferLength = cfg.width * cfg.height * 2;
		return 0;
	}
}
