package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * The USB side of a reader: the UsbManager, the selected UsbDevice and its open connection.
 */
public class SGUsbInterface
{
    private static final int TIMEOUT_MS = 1000;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;

    public SGUsbInterface()
    {
    }

    public SGUsbInterface(UsbManager usbManager)
    {
    	mUsbManager = usbManager;
    }

    public UsbManager getUsbManager()
    {
    	return mUsbManager;
    }

    public UsbDevice getDevice()
    {
    	return mDevice;
    }

    /**
     * Selects the device and opens a connection to it; a connection to an earlier one is closed.
     */
    public void setDevice(UsbDevice device)
    {
    	if (mConnection != null)
    		mConnection.close();
    	mDevice = device;
    	mConnection = (device == null) ? null : mUsbManager.openDevice(device);
    }

    /**
     * One control transfer. Returns 0 on success, negative on failure or with no open connection.
     */
    public int fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int length)
    {
    	if (mConnection == null)
    		return -1;
    	int result = mConnection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT_MS);
    	return (result < 0) ? result : 0;
    }
}
