/*
 * Stand-in for the camera SDK's AlDevManager (the maker's USB camera SDK cannot be had here): one
 * instance that lists the attached video-class USB devices, relays the system's attach and detach
 * broadcasts as its own, asks for permission, and opens and closes cameras through UsbManager.
 */
package com.melrizo.camera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class AlDevManager {
	private static final String PREFIX = "com.melrizo.camera.AlDevManager.";
	private static final int ERROR_NO_PERMISSION = -1;
	private static final int ERROR_OPEN_FAILED = -2;
	private static final int ERROR_NOT_OPEN = -3;
	private static AlDevManager sInstance;
	private final UsbManager mUsbManager;
	private final Context mContext;
	private final HashMap<String, AKAVImage> mOpened = new HashMap<>();

	private final BroadcastReceiver mRelay = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
			mContext.sendBroadcast(new Intent(PREFIX + (attached ? "CAM_ATTACH" : "CAM_DETACH")));
		}
	};

	private AlDevManager(UsbManager usbManager, Context context) {
		mUsbManager = usbManager;
		mContext = context;
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mRelay, filter);
	}

	public static synchronized AlDevManager getInstance(UsbManager usbManager, Context context) {
		if (sInstance == null)
			sInstance = new AlDevManager(usbManager, context);
		return sInstance;
	}

	public HashMap<String, AlCameraDevice> getDeviceList() {
		HashMap<String, AlCameraDevice> cameras = new HashMap<>();
		for (UsbDevice device : mUsbManager.getDeviceList().values())
			if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO)
				cameras.put(device.getDeviceName(), new AlCameraDevice(device));
		return cameras;
	}

	/**
	 * Broadcasts CAM_PERMISSION with the device at once when it is already permitted; otherwise
	 * the system sends it once the user has answered.
	 */
	public void requestPermission(AlCameraDevice dev) {
		Intent permission = new Intent(PREFIX + "CAM_PERMISSION").putExtra(PREFIX + "CAM_BROADCASTN", dev);
		if (mUsbManager.hasPermission(dev.usbDevice))
			mContext.sendBroadcast(permission);
		else
			mUsbManager.requestPermission(dev.usbDevice,
					PendingIntent.getBroadcast(mContext, 0, permission, PendingIntent.FLAG_IMMUTABLE));
	}

	public void openAlCameraDevice(AlCameraDevice dev, Context ctx) throws CameraException {
		if (!mUsbManager.hasPermission(dev.usbDevice))
			throw new CameraException(ERROR_NO_PERMISSION);
		UsbDeviceConnection connection = mUsbManager.openDevice(dev.usbDevice);
		if (connection == null)
			throw new CameraException(ERROR_OPEN_FAILED);
		mOpened.put(dev.getDeviceName(), new AKAVImage(connection));
	}

	public void closeAlCameraDevice(AlCameraDevice dev) {
		AKAVImage image = mOpened.remove(dev.getDeviceName());
		if (image != null)
			image.connection.close();
	}

	public AKAVImage getAKAVImage(AlCameraDevice dev) throws CameraException {
		AKAVImage image = mOpened.get(dev.getDeviceName());
		if (image == null)
			throw new CameraException(ERROR_NOT_OPEN);
		return image;
	}

	public AKXU getAKXU(AlCameraDevice dev) throws CameraException {
		getAKAVImage(dev);
		return new AKXU();
	}

	/**
	 * Ends the relay; the next getInstance makes a new instance.
	 */
	public void exit() {
		mContext.unregisterReceiver(mRelay);
		sInstance = null;
	}
}
