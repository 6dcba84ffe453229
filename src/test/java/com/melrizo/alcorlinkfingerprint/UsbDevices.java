/*
 * Builds a UsbDevice with the given name, ids and class and no configurations, then registers it
 * with Robolectric's UsbManager, so getDeviceList lists it and hasPermission answers with
 * permitted.
 */
package com.melrizo.alcorlinkfingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Attaches a USB device to Robolectric's UsbManager, as plugging one in would. */
public class UsbDevices {
	/**
	 * The USB video class code, the one AlDevManager's device list keeps.
	 */
	public static final int VIDEO_CLASS = 0x0E;

	public static UsbDevice attach(UsbManager usbManager, String name, int vid, int pid, int deviceClass, boolean permitted) {
		IUsbSerialReader reader = new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "0001";
			}
		};
		UsbDevice device = new UsbDevice.Builder(name, vid, pid, deviceClass, 0, 0, "maker", "product", "1.0",
				new UsbConfiguration[0], "0001", false, false, false, false, false).build(reader);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}
}
