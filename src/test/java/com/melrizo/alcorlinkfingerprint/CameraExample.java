/*
 * Walks the library's calls in the order a caller makes them, printing each result: attach a
 * permitted video-class device, register for hotplug and deliver an attach broadcast, scan for the
 * camera and ask permission, then start it, read one frame, convert it to colour and gray bitmaps,
 * and shut down.
 */
package com.melrizo.alcorlinkfingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller's use of the library, on Robolectric: find the camera, get permission, stream a frame
 * and turn it into bitmaps. Run it with: mvn -B test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The video class gets it into AlDevManager's device list, and permission is granted up
		// front, so the permission answer arrives at once.
		UsbDevices.attach(usbManager, "/dev/bus/usb/001/003", 0x058F, 0x1234, UsbDevices.VIDEO_CLASS, true);

		CameraFinder finder = new CameraFinder(context, event -> System.out.println("callback: " + event));
		finder.registerCameraHotplug();
		System.out.println("registerCameraHotplug: done");
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// Broadcasts are delivered on the main looper, so it has to run before the relay and the
		// finder's receiver see the attach.
		shadowOf(Looper.getMainLooper()).idle();
		AlCameraDevice camera = finder.doScanDev();
		System.out.println("doScanDev: " + camera.getDeviceName());
		finder.requestCameraPermit(camera);
		// Idling again delivers the permission broadcast sent for the already permitted camera.
		shadowOf(Looper.getMainLooper()).idle();

		CameraHelper helper = new CameraHelper(context);
		System.out.println("startCamera: " + helper.startCamera(camera));
		AlFrame frame = helper.allocateRequiredFrame();
		System.out.println("allocateRequiredFrame: " + frame.getFrameByteBuffer().capacity() + " bytes");
		System.out.println("getImage: " + helper.getImage(frame) + ", " + frame.validBufferLength + " bytes");
		Bitmap colour = helper.YUV2Bitmap(frame.getFrameByteBuffer());
		System.out.println("YUV2Bitmap: " + colour.getWidth() + "x" + colour.getHeight());
		Bitmap gray = helper.YUVGray2Bitmap(frame.getFrameByteBuffer());
		System.out.println("YUVGray2Bitmap: " + gray.getWidth() + "x" + gray.getHeight());
		helper.doExit(camera);
		System.out.println("doExit: done");
		finder.unregisterCameraHotplugFilter();
		System.out.println("unregisterCameraHotplugFilter: done");
	}
}
