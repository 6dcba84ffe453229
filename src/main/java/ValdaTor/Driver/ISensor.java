/*
 * Holds the USB link, the last result code and the imaging settings shared by reader drivers, and
 * sends the standard and vendor USB control requests that the model-specific subclasses build on.
 * selectDevice picks a matching attached reader from the USB manager and gives it to the
 * SGUsbInterface. The request helpers then send through that interface's fduUSBControlMessage.
 * Several calls store their result in m_ErrorCode, which getError returns. The firmware update
 * chains a descriptor read, image header checks, a serial number match, chunked writes and a
 * serial number rewrite, and stops at the first step that fails.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

/**
 * Base for ValdaTor reader drivers, holding shared USB state and vendor control requests. Results
 * are 0 on success. Other codes used here: 2 transfer failure, 3 bad parameter, 4 not supported,
 * 51 exposure failure, 55 no device, 61 device or image mismatch.
 */
public abstract class ISensor 
{
    private static final String TAG = "ValdaTor.Driver.ISensor";
    private static final int VALDATOR_USB_VID	=	0x1162;		// VID of ValdaTor's USB device
    /**
     * Each PID below is matched in selectDevice together with one SG_DEV_* id: FDU03 with SDU03P,
     * FDU04 with SDU04P, FDU05 with U20, FDU06 with UPx, FDU07 with U10, FDU07A with U10A, FDU08
     * with U20A and FDU08P with U20AP.
     */
    public static final int VALDATOR_SDU03P_PID	=	0x1000;		// PID of SDU03P
    public static final int VALDATOR_SDU04P_PID	=	0x2000;		// PID of SDU04P
    public static final int VALDATOR_U20_PID	=	0x2200;			// PID of U20
    public static final int VALDATOR_UPx_PID	=	0x2201;		// PID of UPx
    public static final int VALDATOR_U10_PID	=	0x2203;		// PID of U10
    public static final int VALDATOR_U10A_PID	=	0x2303;		// PID of U10A
    public static final int VALDATOR_U20AP_PID	=	0x2220;		// PID of U20AP
    public static final int VALDATOR_U20A_PID	=	0x2240;		// PID of U20A
    
    protected static final int USB = 0x03BD;
    protected static final int MAX_DEVS = 10;
    protected static final int MAX_BRIGHTNESS = 100;
    protected static final int VXD_SENSOR_CHIP_TYPE_GC2145 =  6;        
    protected static final int VXD_SENSOR_CHIP_TYPE_ST77A  = 6;
    protected static final int VXD_SENSOR_CHIP_TYPE_SIDO020A =  5;
    /**
     * POA030R is the only chip type that vxdIsIRLedPopulated reports as having an IR LED.
     */
    protected static final int VXD_SENSOR_CHIP_TYPE_POA030R =  4;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130_REV1  	= 2;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130  	= 1;
    protected static final int VXD_SENSOR_CHIP_TYPE_UNKNOWN = 0;
    
    /**
     * vxdGetFakeDetectionLevel falls back to level 1 when the reader has no IR LED or the device
     * query fails.
     */
    protected static final int FAKE_DETECTION_LEVEL_DEFAULT = 1;
    protected static final int FAKE_DETECTION_LEVEL_1 = 1;
    
    //Device ID
    protected static final int SG_DEV_FDU03 = 0x04;
    protected static final int SG_DEV_FDU04 = 0x05;
    protected static final int SG_DEV_FDU05 = 0x06;
    protected static final int SG_DEV_FDU06 = 0x07;
    protected static final int SG_DEV_FDU07 = 0x08;
    protected static final int SG_DEV_FDU07A = 0x09;
    protected static final int SG_DEV_FDU08 = 0x0A;
    protected static final int SG_DEV_FDU08P = 0x0B;
    
    /**
     * Holds the code from the last call that stores one, and getError returns it. setBrightness
     * returns 3 for an out-of-range value without storing it here.
     */
    protected long m_ErrorCode;
    
    protected int m_Brightness;

    protected int m_Contrast;
    protected int m_ExpGain;
    protected byte m_ImageBuffer[];
    /**
     * When this is false, setLedOnEx always sends the off value, whatever the caller asked for.
     */
    protected boolean m_UseSensor_LED;
    protected long m_howToDetectFinger;         
    /**
     * When this is false, vxdGetFakeDetectionLevel returns the default level without sending any
     * request.
     */
    protected boolean m_bIRLedPopulated;
    /**
     * Holds the requested IR LED state, not a value read from the device. setIRLedOn passes it on,
     * and getStatusOfIRLed reports it.
     */
    protected boolean m_bTurnOnIRLed;
    protected boolean m_AutoOnFlag;	
    protected int m_iFakeDetectionLevel;
    /**
     * Each instance starts with its own interface, and the setter can replace it. Every request in
     * this class reaches the device through getSGUsbInterface.
     */
    private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
    private Context m_AppCtx = null; 

    @Override
    protected void finalize() throws Throwable  
    {
    	mSGUsbInterface = null;
    	m_ImageBuffer = null;
        super.finalize (); 
    }
    
	public void setSGUsbInterface(SGUsbInterface SGUsbInterface)
	{
		mSGUsbInterface = SGUsbInterface;
	}
	
	public SGUsbInterface getSGUsbInterface()
	{
		return mSGUsbInterface;
	}
    
    public long getError()
    {
    	return m_ErrorCode;
    }
    
    public void setApplicationContext(Context appContext)
    {
    	m_AppCtx = appContext;
    }
    
    public Context getApplicationContext()
    {
    	return m_AppCtx;
    }
    
    /*
     * Looks for a connected ValdaTor device matching devID (0xFF matches any)
     * and hands it to the USB interface. Returns 0 if found, 55 otherwise.
     */
    public long selectDevice(long devID)
    {
    	// Starts at 55, so an empty device list or a list with no matching reader returns 55.
    	long dwError = 55;
 
    	HashMap<String, UsbDevice> usbDevices = getSGUsbInterface().getUsbManager().getDeviceList();
    	int i=0;
    	if (usbDevices.size() > 0) {	//There is device connected
			Collection<UsbDevice> usbDeviceCollection = usbDevices.values();
			// With several ValdaTor readers attached, the first match in HashMap iteration order
			// wins, and that order is not fixed. No device, or no match, leaves 55.
			for (i=0; i<usbDeviceCollection.size(); i++) {
				UsbDevice usbDev = (UsbDevice) usbDeviceCollection.toArray()[i];
		        int productID = usbDev.getProductId();					
		        // A devID of 0xFF accepts any model. Otherwise devID must equal this branch's
		        // SG_DEV id, and the vendor and product IDs must both match. For example, devID
		        // 0x05 and a 0x1162/0x2200 device take the U20 branch.
		        if ( ((devID == 0xFF) || (devID == SG_DEV_FDU03)) 
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_SDU03P_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found SDU03P");
	        		dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU04))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_SDU04P_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found SDU04P");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU05))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_U20_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found U20");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }		        
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU06))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_UPx_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found UPx");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }	
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU07))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_U10_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found U10");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }	
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU07A))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_U10A_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found U10");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU08))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_U20A_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found U20A");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    } 
		        else if ( ((devID == 0xFF) || (devID == SG_DEV_FDU08P))
		        		&& (VALDATOR_USB_VID == usbDev.getVendorId()) && (VALDATOR_U20AP_PID == productID) ) 
			    {	    
		        	Log.d(TAG,"Found U20AP");
		        	dwError = 0;
		        	getSGUsbInterface().setDevice(usbDev);
		        	break;
			    }
			} 
		}
    	
    	// Stored so that getError also reports the selection result.
    	m_ErrorCode = dwError;
    	return dwError;    	
    }

    /**
     * No separate reset request is sent; reopening through the subclass's openDevice serves as the
     * reset.
     */
    public long resetDevice(long deviceID)
    {
    	return openDevice(deviceID);
    }

    /**
     * set LED On
     */	
    public long setLedOn(boolean On)
    {
        return setLedOnEx(On);
    }    
	
    /**
     * Returns 2 when there is no interface or the request returns non-zero.
     */
    protected long setLedOnEx(boolean On)
	{
    	if (getSGUsbInterface() == null)
			return (m_ErrorCode = 2);
        m_ErrorCode = 0;
        if(m_UseSensor_LED == false) On = false;        
        int value = On?1:0;
        int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        // With no device set, the request is skipped and m_ErrorCode stays 0, so the call reports
        // success without sending anything.
        if (getSGUsbInterface().getDevice() != null )
        	m_ErrorCode = getSGUsbInterface().fduUSBControlMessage( requestType, 0x11, value, 0, null, 0 );
		if( m_ErrorCode != 0 )		
			return (m_ErrorCode = 2);
        return (m_ErrorCode = 0);
	}
    
    /**
     * set Brightness
     */	
	public long setBrightness(int brightness)
    {
		// Only the upper bound is checked here. Any value up to 100 goes to setBrightnessEx with
		// bSave set to true.
		if ( brightness > MAX_BRIGHTNESS )
        	return 3;                
		else
		{
			m_ErrorCode = setBrightnessEx(brightness, true);
			return m_ErrorCode;
		}        		          		
    }	

    /**
     * Returns 0 when the descriptor read fails, so 0 also stands for "unknown".
     */
    protected long getFirmwareVersion()
    {
        // read a current device descriptor and take its bcdDevice
    	int nFirmwareVersion = 0x0;
        USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
		if( getDeviceDescriptor( deviceDescriptor ) == 0 )
		{        	
	    	nFirmwareVersion = deviceDescriptor.bcdDevice;
		}
    	return nFirmwareVersion;
    }
    
    protected long getDeviceDescriptor( USBDeviceDescriptor pDeviceDescriptor )
    {
        // read a current device descriptor (standard GET_DESCRIPTOR request)
		byte deviceDescriptor[] = new byte[18];
		
        int requestType = UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN;
        // Only a negative transfer result counts as failure here. In that case 2 is returned and
        // pDeviceDescriptor is left untouched.
        if( getSGUsbInterface().fduUSBControlMessage(requestType, 0x06, 0x100, 0, deviceDescriptor, 0x12) < 0)
            return 2;		

		pDeviceDescriptor.bLength = deviceDescriptor[0];
		pDeviceDescriptor.bDescriptorType = deviceDescriptor[1];
		pDeviceDescriptor.bcdUSB = deviceDescriptor[3];
		// Multi-byte fields are little-endian. The high byte is stored first, then shifted left 8
		// and ORed with the masked low byte, so bytes 8 and 9 of 0x62 and 0x11 give idVendor
		// 0x1162. The mask stops a low byte of 0x80 or more from sign-extending over the high
		// byte.
		pDeviceDescriptor.bcdUSB = (short) ((pDeviceDescriptor.bcdUSB << 8) | (deviceDescriptor[2] & 0xFF));
		pDeviceDescriptor.bDeviceClass = deviceDescriptor[4];
		pDeviceDescriptor.bDeviceSubClass = deviceDescriptor[5];
		pDeviceDescriptor.bDeviceProtocol = deviceDescriptor[6];
		pDeviceDescriptor.bMaxPacketSize0 = deviceDescriptor[7];
		pDeviceDescriptor.idVendor = deviceDescriptor[9];
		pDeviceDescriptor.idVendor = (short) ((pDeviceDescriptor.idVendor << 8) | (deviceDescriptor[8] & 0xFF));
		pDeviceDescriptor.idProduct = deviceDescriptor[11];
		pDeviceDescriptor.idProduct = (short) ((pDeviceDescriptor.idProduct << 8) | (deviceDescriptor[10] & 0xFF));
		pDeviceDescriptor.bcdDevice = deviceDescriptor[13];
		pDeviceDescriptor.bcdDevice = (short) ((pDeviceDescriptor.bcdDevice << 8) | (deviceDescriptor[12] & 0xFF));
		pDeviceDescriptor.iManufacturer = deviceDescriptor[14];
		pDeviceDescriptor.iProduct = deviceDescriptor[15];
		pDeviceDescriptor.iSerialNumber = deviceDescriptor[16];
		pDeviceDescriptor.bNumConfigurations = deviceDescriptor[17];
		return 0;	
    }
    
    public long HowToDetectFinger()
    {
    	return m_howToDetectFinger;
    }  
    
    /**
     * The buffer must hold at least 15 bytes for either direction.
     */
    public long ReadWriteSN(byte[] SN, boolean bWrite)
    {
		if (bWrite)
			return vxdWriteSerialNum(SN);
		else
			return vxdReadSerialNum(SN);
    }
    
    public long UpdateFW(byte[] pFW, long fw_length, byte[] pSN)
    {
		return vxdUpdateFW(pFW, fw_length, pSN);
    }
    
	/**
	 * Implemented per reader model. openDevice is also what resetDevice calls.
	 */
	abstract public long openDevice(long devID);
	abstract public long closeDevice();
	abstract public long close();
	abstract public long dumpFrame();
	abstract public void writeData(byte a, byte d);
	abstract public long getDeviceInfo(DeviceInfoParam deviceInfo);
	abstract public long getImage(byte buffer[]);	
	abstract public long getImageEx(byte buffer[],long timeout,long width,long height);
	abstract public long getStatusOfTouchChip(boolean[] status);		
	abstract public long captureImage(byte buffer[], boolean checkFinger, int[] image_quality, int[] width_out, boolean[] black_with_finger);	
	abstract public long captureImage(byte buffer[], boolean autoOn, boolean checkFinger,  int[] image_quality, int[] width_out, boolean[] black_with_finger);
	abstract public long setExposureEx(long Exposure, long AutoGain);
	abstract public long setBrightnessEx(int Brightness, boolean bSave);
    abstract public long WriteFWData(byte[] aFWData, int offset, boolean bFinalData);
    abstract public long WriteFWData(int dev_id, byte[] aFWData, int offset, boolean bFinalData);
    
	/**
	 * Not supported by the base class.
	 */	
    protected long setIRLedOnEx(boolean On)
    {
 		return  4;
    }
    
	/**
	 * Reset CMOS Imager; not supported by the base class.
	 * @return 4
	 */
	protected long resetCMOSImager()
	{
	  return  4;
    }	
	
    /**
     * set IR LED 
    */
	protected long setIRLedOn()
	{
		return setIRLedOnEx(m_bTurnOnIRLed);
	}	
	
	// Get IR LED Current Status
    protected long getStatusOfIRLed(boolean[] pStatus)
    {
        long dwStatus = 0;	
        						
		// A null array gives 3. Otherwise the array needs at least one element, and slot 0
		// receives the stored IR LED flag.
		if ( pStatus == null )							//Error
		{			
			dwStatus = 3;
		}
		
		if ( dwStatus == 0 )
		{
			pStatus[0] = m_bTurnOnIRLed;			
		}		
		
        return dwStatus;
    }
    
 
    
	protected long vxdSetIrLedOn(boolean bOn)			// Set IR LED
	{		
		int ON = 0;
		//ON =1			turn on Led
		//ON = 0		turn off Led
		ON = (bOn == true) ? 1 : 0;
		
		{
			int nIndex = 0x00;
			// Sends vendor request 0x12 with wValue 1 or 0. The raw transfer result is stored and
			// returned, not mapped to 2 as setLedOnEx does.
			int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;	// 0x40
			
			m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, 0x12, ON, nIndex, null, 0 );
			return m_ErrorCode;
		}	
	}
	
	
	/**
	 * Is IR LED  populated? 
	 * @param chipType sensor chip type
	 * @return true or false of IR LED installed in Fingerprint reader
	 */
	protected boolean vxdIsIRLedPopulated(long chipType) 
	{
		boolean bIRLedPopulated = false;
			
		if ( chipType == VXD_SENSOR_CHIP_TYPE_POA030R)
			bIRLedPopulated = true;
		
		return bIRLedPopulated;
	}
    
    protected long vxdStartSendingImage() 
    {
      	int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    	// Vendor request 0x1 with no data; vxdStopSendingImage sends 0x2 the same way. Any
    	// non-zero result becomes 2.
    	if( getSGUsbInterface().fduUSBControlMessage( requestType, 0x1, 0x0, 0x0, null, 0 ) != 0 )
    		return 2;
    	else
    		return 0;
	}

    protected long vxdStopSendingImage() 
    {
      	int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    	if( getSGUsbInterface().fduUSBControlMessage( requestType, 0x2, 0x0, 0x0, null, 0 ) != 0 )
    		return 2;
    	else
    		return 0;
	}    

    protected long vxdReadSerialNum(byte[] buffer)
    {
    	byte[] sn_buf = new byte[30];
    	
    	int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    	// Reads 30 bytes with vendor request 0x25 and keeps only the even positions: sn_buf[0],
    	// [2] … [28] become buffer[0..14].
    	if( getSGUsbInterface().fduUSBControlMessage( requestType, 0x25, 0x0, 0x0, sn_buf, 0x1E ) != 0 )
    		return 2;
    	else 
    	{
    		for (int ii = 0; ii < 15; ii++)
    		{
    			buffer[ii] = sn_buf[ii * 2];
    		}
    		return 0;
    	}
    }
    
    protected long vxdWriteSerialNum(byte[] buffer)
    {
    	byte[] sn_buf = new byte[30];    	
    	for (int ii = 0; ii < 30; ii++)
    		sn_buf[ii] = 0x00;
		// Does the reverse of vxdReadSerialNum: the 15 input bytes go to even positions and odd
		// positions stay zero, then the 30 bytes go out with the same request 0x25.
		for (int ii = 0; ii < 15; ii++)
		{
			sn_buf[ii * 2] = buffer[ii];
		}
		
    	int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    	if( getSGUsbInterface().fduUSBControlMessage( requestType, 0x25, 0x0, 0x0, sn_buf, 0x1E ) != 0 )
    		return 2;
    	else
    		return 0;
    }
  

    protected long vxdUpdateFW(byte[] pFW, long fw_length, byte[] pSN)
    {
    	Log.d(TAG, "vxdUpdateFW() Enter...");
    	long ErrorCode = 0;
    	int MaxSigleTransferSize = 4096;
		int nTotalBytes = 0, nBytesToUpdate = (int)fw_length;

		/* Check Parameters */
		Log.d(TAG, "Check parameters...");
		// A null image, a null serial number or one that is blank after trimming gives 3. So does
		// a length above 0x2000, which is 8192 bytes.
		if ((pFW == null) || (pSN == null) || (new String(pSN).trim().isEmpty()))
			return 3;
		if (fw_length > 0x2000)
			return 3;

		/* Check connected device's PID */
		Log.d(TAG, "Check connected device's PID...");
		USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
        // A failed descriptor read returns its own code, which is 2.
        if ((ErrorCode = getDeviceDescriptor(deviceDescriptor)) != 0)
        	return ErrorCode;
		// The attached reader's product ID must be 0x22BA or the U20 PID. Any other gives 61.
		if ((deviceDescriptor.idProduct != 0x22BA) && (deviceDescriptor.idProduct != VALDATOR_U20_PID) )
			return 61;

		/* Check PID & FW Ver */
		Log.d(TAG, "Check PID & FW Ver...");
		ErrorCode = 3;
		// The image header holds a little-endian PID at bytes 185–186 and a firmware version at
		// 187–188. For example, pFW[185]=0x00 and pFW[186]=0x22 give 0x2200. The image must
		// therefore be at least 189 bytes, and a PID or version outside the accepted pairs gives
		// 3.
		int comparePID = (((pFW[186] & 0xFF) << 8) | (pFW[185] & 0xFF));
		int compareFWVer = (((pFW[188] & 0xFF) << 8) | (pFW[187] & 0xFF));
		Log.d(TAG, " --- PID:"+ comparePID + ", FW Ver: " + compareFWVer);
		if (((comparePID == 0x22BA) ||
			 (comparePID == VALDATOR_U20_PID)) &&
			((compareFWVer == 0x2206) || 
			 (compareFWVer == 0x2207)))
		{
			ErrorCode = 0;
		}
		if (ErrorCode != 0)
			return ErrorCode;

		/* Check serial number */
		Log.d(TAG, "Check serial number...");
	    byte stored_sn[] = new byte[15];
        // The stored serial number must be non-blank and equal to the input after both are
        // trimmed, or the result is 61. A failed read returns its code, which is 2.
        if ((ErrorCode = vxdReadSerialNum(stored_sn)) == 0)
        {
        	Log.d(TAG, "device SN: " +  new String(stored_sn).trim() + ", input SN: " + new String(pSN).trim());
        	if ((new String(stored_sn).trim().isEmpty()) ||
        		(new String(stored_sn).trim().equals(new String(pSN).trim()) == false))
        	{
        		return 61;
        	}
        }
       	else        	
        	return ErrorCode;
 
		/* Update f/w */
		Log.d(TAG, "Update firmware...");
	    byte[] SingleTransferBuffer = new byte[MaxSigleTransferSize];
	    int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    	// Sends the image in chunks of up to 4096 bytes with vendor request 0x08, passing the byte
    	// offset as wIndex. For example, 6000 bytes go as 4096 at offset 0, then 1904 at offset
    	// 4096. A failed chunk returns 2 at once; earlier chunks stay written and the serial
    	// number is not rewritten.
    	while (nBytesToUpdate > 0)
    	{
    		if (nBytesToUpdate < MaxSigleTransferSize)
    			MaxSigleTransferSize = nBytesToUpdate;

    		System.arraycopy(pFW, nTotalBytes, SingleTransferBuffer, 0, MaxSigleTransferSize);
          	if( getSGUsbInterface().fduUSBControlMessage( requestType, 0x08, 0x00, nTotalBytes, SingleTransferBuffer, MaxSigleTransferSize) != 0 )
        	{
        		return 2;
        	}
    		nTotalBytes += MaxSigleTransferSize;
    		nBytesToUpdate -= MaxSigleTransferSize;
    	}
		
	    /* Re-apply serial number */
		Log.d(TAG, "Rewrite serial number...");
    	// Writes back the serial number read before the update. If that fails, it tries once more
    	// and returns the second attempt's result.
    	if (vxdWriteSerialNum(stored_sn) != 0)
    	{
        	return vxdWriteSerialNum(stored_sn);
    	}

		return 0;
    }
    
    /**
     * Exposure is packed big-endian into 4 bytes and sent with vendor request 0x40. For example,
     * 0x01020304 goes as 01 02 03 04. Failure gives 51, which is returned but not stored in
     * m_ErrorCode.
     */
    protected long vxdSetExposureByCommand(long Exposure) 
	{
    	long dwStatus = 0;
		byte Data[] = new byte[4];
        						
		Data[0] = (byte)((Exposure&0xFF000000)>>24);
        Data[1] = (byte)((Exposure&0xFF0000)>>16);
        Data[2] = (byte)((Exposure&0xFF00)>>8);
        Data[3] = (byte)(Exposure&0xFF);            
        int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        if(getSGUsbInterface().fduUSBControlMessage(requestType, 0x40, 0, 0, Data, 4)!= 0){
        	dwStatus = 51;	
        	
        }			
        return dwStatus;        
    }
	  protected int vxdGetFakeDetectionLevel() {        
		  int iFakeDetectionLevel = FAKE_DETECTION_LEVEL_1;
	        //If IR LED not populated, return the default level
	        if(m_bIRLedPopulated == false) return iFakeDetectionLevel; 

	        byte Data[] = new byte[4];
	        
	        Data[0] = (byte)((0x0)&0xFF);
	        Data[1] = (byte)((0x0)&0xFF);
	        Data[2] = (byte)((0x0)&0xFF);
	        Data[3] = (byte)(0x0&0xFF);
	        
	        int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
	        // Reads one byte with vendor request 0x31, so only Data[0] is filled. The byte is
	        // returned as a signed value, and a failed read falls back to level 1.
	        if(getSGUsbInterface().fduUSBControlMessage(requestType, 0x31, 0, 0, Data, 1) != 0)
	        {
	        	iFakeDetectionLevel = FAKE_DETECTION_LEVEL_1;      
	        }
	        else
	        {
	        	iFakeDetectionLevel = Data[0];	        	
	        }
	                
	        return iFakeDetectionLevel;	  
	  }
	  
}
