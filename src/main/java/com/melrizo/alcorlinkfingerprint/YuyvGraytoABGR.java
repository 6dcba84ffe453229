package com.melrizo.alcorlinkfingerprint;

import java.nio.ByteBuffer;

/**
 * Turns a YUYV 4:2:2 frame into gray pixels, R=G=B=Y and A=0xFF, laid out as Yuyv422toABGRY's.
 */
public class YuyvGraytoABGR {

	public static void yuyv422toABGRY(ByteBuffer src, ByteBuffer dst, int width, int height)
	{
		Yuyv422toABGRY.convert(src, dst, width, height, true);
	}
}
