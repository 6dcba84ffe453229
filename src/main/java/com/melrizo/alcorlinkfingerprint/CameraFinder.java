/*
 * Tracks one camera through broadcast intents and reports changes to the caller through the
 * callback. The constructor gets the device manager from the USB service. registerCameraHotplug
 * attaches mReceiver for three actions. The receiver rescans on attach, clears mDev on detach, and
 * on permission compares the broadcast device against the mDev stored by requestCameraPermit.
 * unregisterCameraHotplugFilter undoes the registration and calls exit on the manager.
 */
package com.melrizo.alcorlinkfingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlDevManager;

import java.util.HashMap;
import java.util.Iterator;

public class CameraFinder {
	public final String tag = CameraFinder.class.getName();
	private Context mAppCtx;
	CallbackInterface mCb;
    AlCameraDevice mDev;
    AlDevManager mDevMan;
    /**
     * The receiver matches intents against these three strings, and registerCameraHotplug adds all
     * three to one filter.
     */
    private String ACTION_CAM_PERMISSION = "com.melrizo.camera.AlDevManager.CAM_PERMISSION";
	private String ACTION_CAM_ATTACH = "com.melrizo.camera.AlDevManager.CAM_ATTACH";
	private String ACTION_CAM_DETTACH = "com.melrizo.camera.AlDevManager.CAM_DETACH";
	private PendingIntent mHotplugIntent;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired, so repeated calls to either method do
	 * nothing.
	 */
	private boolean isFilterRegistered = false;
	
	public CameraFinder(Context CTX,CallbackInterface cb)
	{
		mAppCtx = CTX;
		mCb = cb;
		UsbManager usbMan = (UsbManager) mAppCtx.getSystemService(Context.USB_SERVICE);
		mDevMan = AlDevManager.getInstance(usbMan,mAppCtx);
		
	}
	
	
	
	/**
	 * Returns the first device in the manager's map, or null when the map is empty; HashMap order
	 * is unspecified, so with several cameras which one is returned is not fixed.
	 */
	public AlCameraDevice doScanDev()
	{
		
		Log.d(tag,"to scan device");
		AlCameraDevice dev;
		Iterator<AlCameraDevice> deviceIt = getAldevIterator();
		if (deviceIt.hasNext() )
		{	
			dev = deviceIt.next();
			Log.d(tag,"found");
		}
		else
		{
			dev = null;
		}
		
		return dev;
		
	}
	private Iterator<AlCameraDevice> getAldevIterator(){
		HashMap<String, AlCameraDevice> deviceList = mDevMan.getDeviceList();
		return deviceList.values().iterator();
		
	}


	public AlCameraDevice getDevice() {
		return mDev;
	}
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	 Log.d(tag,"CameraFinder Broadcast Receiver");
        	 String action = intent.getAction();
             if (ACTION_CAM_PERMISSION.equals(action)) {
                   // This locks the anonymous receiver object, not the CameraFinder.
                   synchronized (this) {
                	    AlCameraDevice device = intent.getParcelableExtra("com.melrizo.camera.AlDevManager.CAM_BROADCASTN");
                        // Fires the permission callback only when the broadcast device's name
                        // equals mDev's, so requestCameraPermit must have stored mDev first.
                        if (mDev.getDeviceName().compareTo(device.getDeviceName())==0) {
                              onDevPermitted(device);
                        }
                   }
             } else if (ACTION_CAM_ATTACH.equals(action)) {
            	 Log.d(tag,"New Dev attached");
            	 // An exception from the scan or the callback is swallowed, and then the attach
            	 // callback does not reach the caller.
            	 try
            	 {
            		 // mDev is replaced by the rescan result, which is null when no device is
            		 // listed.
            		 mDev = doScanDev();
            		 // camera added
            		 mCb.callback(4096);
            	 }
            	 catch(Exception ex)
            	 {
            		 
            	 }
            	 
            	 
             } else if (ACTION_CAM_DETTACH.equals(action)) {
            	 Log.d(tag,"Camera Remove");
  
             	 // camera removed
             	 mCb.callback(8192);
	             // Cleared after the callback, so the callback can still read the removed device
	             // through getDevice().
	             mDev=null;
             }
        }
   };
   
   private void onDevPermitted(AlCameraDevice device) {
	   Log.d(tag,"onDevPermitted ");
	   // camera permission granted
	   mCb.callback(16384);
  }
   
   public void registerCameraHotplug()
   {
	   Log.d(tag,"CameraFinder registerCameraHotplug");

	   if(isFilterRegistered)
		   return;
	   isFilterRegistered = true;
	   IntentFilter filter = new IntentFilter();
	   filter.addAction(ACTION_CAM_PERMISSION);
	   filter.addAction(ACTION_CAM_ATTACH);
	   filter.addAction(ACTION_CAM_DETTACH);
	   mAppCtx.registerReceiver(mReceiver, filter);
   }
   
   public void requestCameraPermit(AlCameraDevice dev)
   {
	    Log.d(tag,"CameraFinder requestCameraPermit");
	    // Stored before the request so the later permission broadcast can be matched against it.
	    mDev = dev;
		mDevMan.requestPermission(dev);
	   
   }
   public void unregisterCameraHotplugFilter()
   {
 
	    Log.d(tag,"CameraFinder unregisterCameraHotplugFilter");
	    if(isFilterRegistered == false)
	    	return;
	    isFilterRegistered=false;
	  
	    mAppCtx.unregisterReceiver(mReceiver);
	    // The manager's exit runs only on the call that actually unregisters.
	    mDevMan.exit();
	    
   }
   
   
}
