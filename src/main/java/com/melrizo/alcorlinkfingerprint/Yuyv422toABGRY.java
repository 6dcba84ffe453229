package com.melrizo.alcorlinkfingerprint;

import java.nio.ByteBuffer;

/**
 * Turns a YUYV 4:2:2 frame (Y0 U Y1 V for two pixels) into 4 bytes a pixel, R, G, B, A=0xFF: the
 * layout Bitmap.copyPixelsFromBuffer takes for ARGB_8888. Both buffers are read and written from
 * their positions, which are left as they are.
 */
public class Yuyv422toABGRY {

	public static void yuyv422toABGRY(ByteBuffer src, ByteBuffer dst, int width, int height)
	{
		convert(src, dst, width, height, false);
	}

	/**
	 * Colour uses BT.601 (Y 16-235), clamped to 0-255; gray takes R=G=B=Y.
	 */
	static void convert(ByteBuffer src, ByteBuffer dst, int width, int height, boolean gray)
	{
		int in = src.position(), out = dst.position();
		for (int pair = 0; pair < width * height / 2; pair++)
		{
			int u = (src.get(in + pair * 4 + 1) & 0xFF) - 128;
			int v = (src.get(in + pair * 4 + 3) & 0xFF) - 128;
			for (int k = 0; k < 2; k++)
			{
				int y = src.get(in + pair * 4 + k * 2) & 0xFF;
				int c = 298 * (y - 16) + 128;
				int at = out + pair * 8 + k * 4;
				dst.put(at, (byte) (gray ? y : clamp((c + 409 * v) >> 8)));
				dst.put(at + 1, (byte) (gray ? y : clamp((c - 100 * u - 208 * v) >> 8)));
				dst.put(at + 2, (byte) (gray ? y : clamp((c + 516 * u) >> 8)));
				dst.put(at + 3, (byte) 0xFF);
			}
		}
	}

	private static int clamp(int value)
	{
		return Math.max(0, Math.min(255, value));
	}
}
