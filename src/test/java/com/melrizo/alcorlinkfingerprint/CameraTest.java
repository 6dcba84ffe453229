/*
 * Checks how CameraFinder relays attach, detach and permission events, and checks CameraHelper's
 * streaming, frame checks, conversions, bitmap sizing and file saving, all against AlDevManager's
 * camera classes on Robolectric. Cameras are plugged in through UsbDevices, broadcasts are
 * delivered by idling the main looper, and tearDown ends AlDevManager's single instance so each
 * test starts with a new one.
 */
package com.melrizo.alcorlinkfingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.melrizo.camera.AKAVImage;
import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlDevManager;
import com.melrizo.camera.AlFrame;
import com.melrizo.camera.StreamConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Must equal the action AlDevManager builds, its prefix plus CAM_PERMISSION, so a hand-sent
	 * broadcast reaches the finder.
	 */
	private static final String CAM_PERMISSION = "com.melrizo.camera.AlDevManager.CAM_PERMISSION";

	private Context context;
	private UsbManager usbManager;
	private final List<Integer> events = new ArrayList<>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@After
	public void tearDown() {
		// exit unregisters the relay and clears the singleton; without it the next test's
		// getInstance would return an instance bound to the old context.
		AlDevManager.getInstance(usbManager, context).exit();
	}

	private AlCameraDevice attachCamera(String name, boolean permitted) {
		UsbDevices.attach(usbManager, name, 0x058F, 0x1234, UsbDevices.VIDEO_CLASS, permitted);
		// Each call builds a new AlCameraDevice for the named device, so checks compare names, not
		// objects.
		return AlDevManager.getInstance(usbManager, context).getDeviceList().get(name);
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		// Idling runs the receivers, including AlDevManager's relay and the broadcast it sends in
		// turn, before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void finderRelaysAttachAndDetachOnceAndStopsWhenUnregistered() {
		CameraFinder finder = new CameraFinder(context, events::add);
		assertNull(finder.doScanDev());
		finder.registerCameraHotplug();
		// Registering twice still yields one event per broadcast.
		finder.registerCameraHotplug();
		AlCameraDevice camera = attachCamera("/dev/bus/usb/001/003", true);
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// 4096 is the attach event; 8192 below is detach, after which the finder holds no device.
		assertEquals(List.of(4096), events);
		assertEquals(camera.getDeviceName(), finder.getDevice().getDeviceName());
		send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertEquals(List.of(4096, 8192), events);
		assertNull(finder.getDevice());
		finder.unregisterCameraHotplugFilter();
		send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertEquals(2, events.size());
	}

	@Test
	public void finderPassesOnPermissionForTheRequestedCameraOnly() {
		CameraFinder finder = new CameraFinder(context, events::add);
		finder.registerCameraHotplug();
		AlCameraDevice asked = attachCamera("/dev/bus/usb/001/003", true);
		AlCameraDevice other = attachCamera("/dev/bus/usb/001/004", true);
		finder.requestCameraPermit(asked);
		shadowOf(Looper.getMainLooper()).idle();
		// The camera is already permitted, so AlDevManager broadcasts permission at once, and
		// idling delivers 16384.
		assertEquals(List.of(16384), events);
		// A permission broadcast naming another camera is ignored.
		send(new Intent(CAM_PERMISSION).putExtra("com.melrizo.camera.AlDevManager.CAM_BROADCASTN", other));
		assertEquals(List.of(16384), events);
	}

	@Test
	public void helperStreamsFramesOfTheChosenConfig() throws Exception {
		AlCameraDevice camera = attachCamera("/dev/bus/usb/001/003", true);
		CameraHelper helper = new CameraHelper(context);
		assertEquals(0, helper.startCamera(camera));
		assertTrue(helper.getAKXU() != null);
		AlFrame frame = helper.allocateRequiredFrame();
		assertTrue(helper.getImage(frame));
		// 640 by 480 at two bytes a pixel is 614400 bytes, so startCamera chose the 640x480 YUYV
		// stream; getImage also leaves the buffer's position at 0.
		assertEquals(640 * 480 * 2, frame.validBufferLength);
		assertEquals(0, frame.getFrameByteBuffer().position());
		helper.doExit(camera);
	}

	@Test
	public void helperRefusesSmallFramesAndUnpermittedCameras() throws Exception {
		AlCameraDevice camera = attachCamera("/dev/bus/usb/001/003", true);
		CameraHelper helper = new CameraHelper(context);
		helper.startCamera(camera);
		AKAVImage image = AlDevManager.getInstance(usbManager, context).getAKAVImage(camera);
		// Format 4 is YUYV, whose first config is 640 wide; a format the camera lacks gives null.
		assertEquals(640, helper.getDefaultCfg(4, image).width);
		assertNull(helper.getDefaultCfg(99, image));
		Iterator<StreamConfig> configs = image.getStreamConfigList();
		// The list ends with its smallest config, 320x240, so this frame is too small for the
		// running 640x480 stream.
		StreamConfig smallest = configs.next();
		while (configs.hasNext())
			smallest = configs.next();
		AlFrame small = new AlFrame(smallest);
		small.validBufferLength = 7;
		// The refused read returns false and resets the length from 7 to 0.
		assertFalse(helper.getImage(small));
		assertEquals(0, small.validBufferLength);
		helper.doExit(camera);

		AlCameraDevice unpermitted = attachCamera("/dev/bus/usb/001/004", false);
		// A camera without permission can't be opened, so startCamera reports a non-zero code.
		assertNotEquals(0, new CameraHelper(context).startCamera(unpermitted));
	}

	@Test
	public void convertersGiveRgbaBytes() {
		// Y 81, U 90, V 240 give u = -38, v = 112 and c = 298*65+128 = 19498, so R =
		// (19498+45808)>>8 = 255, G = (19498+3800-23296)>>8 = 0, and B = (19498-19608)>>8 clamps
		// to 0.
		ByteBuffer red = ByteBuffer.wrap(new byte[] {81, 90, 81, (byte) 240});
		ByteBuffer out = ByteBuffer.allocate(8);
		Yuyv422toABGRY.yuyv422toABGRY(red, out, 2, 1);
		assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255}, out.array());
		ByteBuffer yuyv = ByteBuffer.wrap(new byte[] {16, 90, (byte) 235, (byte) 240});
		// The same output buffer is fully overwritten; gray copies Y, 16 and 235, into R, G and B.
		YuyvGraytoABGR.yuyv422toABGRY(yuyv, out, 2, 1);
		assertArrayEquals(new byte[] {16, 16, 16, (byte) 255, (byte) 235, (byte) 235, (byte) 235, (byte) 255}, out.array());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapsFitAThirdOfTheWindowAt32To9() {
		AlCameraDevice camera = attachCamera("/dev/bus/usb/001/003", true);
		CameraHelper helper = new CameraHelper(context);
		helper.startCamera(camera);
		byte[] neutral = new byte[640 * 480 * 2];
		// With every byte 128, u = v = 0, so colour gives R = G = B = (298*112+128)>>8 = 130 and
		// gray gives 128: both are above 100 with equal channels.
		Arrays.fill(neutral, (byte) 128);
		for (Bitmap bitmap : List.of(helper.YUV2Bitmap(ByteBuffer.wrap(neutral)), helper.YUVGray2Bitmap(ByteBuffer.wrap(neutral)))) {
			// 106 by 29 keeps 32:9, as 106*9/32 = 29.8 rounds down to 29.
			assertEquals(106, bitmap.getWidth());
			assertEquals(29, bitmap.getHeight());
			int pixel = bitmap.getPixel(50, 14);
			assertTrue(Color.red(pixel) > 100);
			assertEquals(Color.red(pixel), Color.green(pixel));
			assertEquals(Color.red(pixel), Color.blue(pixel));
		}
		helper.doExit(camera);
	}

	@Test
	public void saveImageWritesTheLengthIntoANewFile() throws Exception {
		File dcim = new File("/sdcard/DCIM");
		File camera = new File(dcim, "Camera");
		// Remembers which directories already existed, so cleanup removes only the ones made here.
		boolean madeSdcard = !dcim.getParentFile().exists(), madeDcim = !dcim.exists(), madeCamera = !camera.exists();
		assertTrue(dcim.exists() || dcim.mkdirs());
		// Names present beforehand are excluded below, so the new file is found whatever else the
		// folder holds.
		List<String> before = camera.exists() ? Arrays.asList(camera.list()) : List.of();
		// Only the first 3 of the 5 bytes are to be written.
		new CameraHelper(context).saveImage(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}), 3);
		File[] added = camera.listFiles((dir, name) -> !before.contains(name));
		try {
			assertEquals(1, added.length);
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(added[0].toPath()));
		} finally {
			// Children go first, since File.delete doesn't remove a non-empty directory.
			for (File file : added)
				file.delete();
			if (madeCamera)
				camera.delete();
			if (madeDcim)
				dcim.delete();
			if (madeSdcard)
				dcim.getParentFile().delete();
		}
	}
}
