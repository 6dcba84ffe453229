/*
 * Stand-in for the camera SDK's AlCameraDevice (the maker's USB camera SDK cannot be had here): an
 * attached USB camera. It rides the permission broadcast, so it is Parcelable.
 */
package com.melrizo.camera;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class AlCameraDevice implements Parcelable {
	final UsbDevice usbDevice;

	AlCameraDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public String getDeviceName() {
		return usbDevice.getDeviceName();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(usbDevice, flags);
	}

	public static final Creator<AlCameraDevice> CREATOR = new Creator<AlCameraDevice>() {
		@Override
		public AlCameraDevice createFromParcel(Parcel in) {
			return new AlCameraDevice(in.readParcelable(UsbDevice.class.getClassLoader(), UsbDevice.class));
		}

		@Override
		public AlCameraDevice[] newArray(int size) {
			return new AlCameraDevice[size];
		}
	};
}
