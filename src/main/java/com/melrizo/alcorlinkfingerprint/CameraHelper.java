/*
 * Opens a camera, starts its video stream and turns frames into preview bitmaps or raw files.
 * startCamera opens the device through the shared manager. It picks the first stream config whose
 * format equals DEFAULT_IMAGE_FORMAT and starts video, setting mAKImage and mPreviewCfg. getImage,
 * YUV2Bitmap and YUVGray2Bitmap depend on those fields, so they need a successful startCamera
 * first. doExit stops the stream, closes the device and clears that state.
 */
package com.melrizo.alcorlinkfingerprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.melrizo.camera.AKAVImage;
import com.melrizo.camera.AKXU;
import com.melrizo.camera.AlCameraDevice;
import com.melrizo.camera.AlDevManager;
import com.melrizo.camera.AlFrame;
import com.melrizo.camera.CameraException;
import com.melrizo.camera.StreamConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class CameraHelper {
	private AlCameraDevice mDev;
	private boolean isFilterRegistered = false;
	private Context mAppCtx;
	private AlDevManager  mManager;
	private  AKAVImage mAKImage;
	private StreamConfig mPreviewCfg;
	private ByteBuffer mRgbBuffer;
	private Bitmap mPreviewBitmap;
	/**
	 * Timeout handed to getVideo on every frame request.
	 */
	private int TIMEOUT_MICROSECOND = 100;
	private final int DEFAULT_IMAGE_FORMAT = 4;
	private AKXU mXu;
	private static final String tag = CameraHelper.class.getName();
	public CameraHelper(Context ctx)
	{
		Log.d(tag,"CameraHelper Create");
		mAppCtx = ctx;
		UsbManager usbMan = (UsbManager) mAppCtx.getSystemService(Context.USB_SERVICE);
		mManager = AlDevManager.getInstance(usbMan,mAppCtx);
		
	}
	
          
    
	/**
	 * If no config is set yet, it is looked up from mAKImage, which therefore must already exist;
	 * the frame is sized from the chosen config.
	 */
	public AlFrame allocateRequiredFrame()
	{
		if(mPreviewCfg == null)
		{
			Log.e(tag, "==================mPreviewCfg is null============================");
			mPreviewCfg = getDefaultCfg(DEFAULT_IMAGE_FORMAT,mAKImage);
		}
		return new  AlFrame(mPreviewCfg);
		
	}
	private void allocateRgbBuffer(int BufferSize)
	{
		mRgbBuffer = ByteBuffer.allocateDirect(BufferSize  );
	}
	

	
	private void createBitMap(int width,int height)
	{
		mPreviewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
	}
	/**
	 * A CameraException from videoStop is ignored, so closing the device and clearing the fields
	 * always proceed.
	 */
	public void doExit(AlCameraDevice dev)
	{
		if(mAKImage != null)
		{
			
			try {
				
				mAKImage.videoStop(mPreviewCfg);
			} catch (CameraException e) {
			
			}
			
			
		}
		mManager.closeAlCameraDevice(dev);
		mDev = null;
		mAKImage = null;
		mPreviewCfg = null;
	}
	public boolean getImage(AlFrame aFrame) throws CameraException {
		int ret = 0;
 
		// Resetting position and length before the read keeps a length left from an earlier frame
		// from counting as a new image.
		aFrame.getFrameByteBuffer().rewind();
		aFrame.validBufferLength = 0;
	
		ret = mAKImage.getVideo(aFrame,TIMEOUT_MICROSECOND);
		aFrame.getFrameByteBuffer().rewind();
		// Success needs both a zero return and a non-empty buffer; either alone gives false.
		if(aFrame.validBufferLength >0 && ret==0)
		{
			
			Log.d(tag,"image size "+aFrame.validBufferLength);
			
			return true;
		}
		else
			return false;
	   
	   
   }
	public AKXU getAKXU()
	{
		return mXu;
	}
	
	
	/**
	 * Linear scan that returns the first config in iterator order with a matching format, or null.
	 * For example, with formats 2, 4, 4 and a request for 4, the second entry is returned.
	 */
	public StreamConfig getDefaultCfg(int format,AKAVImage img)
	{
		Log.d(tag,"getDefaultCfg -");
		
		Iterator<StreamConfig> it;
		StreamConfig cfg = null;
		it = img.getStreamConfigList();
		
		 while(it.hasNext())
		 {

			 cfg = it.next();
			 Log.d(tag,"streamId-"+cfg.streamId+ " --format "+ cfg.format+" config res="+cfg.width+"x"+cfg.height);
			 if(cfg.format == format)
				 return cfg;

		 }
		 
		return null;
	
	}
	



	private void initXuCtrl() throws CameraException
	{
		mXu = mManager.getAKXU(mDev);
		if(mXu==null){}
			
	}
	
	/**
	 * The order is open, get the image handle, choose a config, then start video. A -1 return
	 * happens before videoStart, leaving the device open.
	 */
	private int initCamera() throws CameraException
	{
		Log.d(tag,"initCamera");
		mManager.openAlCameraDevice(mDev, mAppCtx);
		mAKImage =  mManager.getAKAVImage(mDev);
		mPreviewCfg = getDefaultCfg(DEFAULT_IMAGE_FORMAT,mAKImage);
		if(mPreviewCfg == null)
			return -1;
		Log.e(tag, "==================Get Defualt Cfg============================");
		Log.d(tag,"streamId-"+mPreviewCfg.streamId+ " --format "+ mPreviewCfg.format+" config res="+mPreviewCfg.width+"x"+mPreviewCfg.height);
		mAKImage.videoStart(mPreviewCfg);
			
		return 0;
		
	}
	static final int WIDTH = 1;
	static final int HEIGHT = 0;
	/**
	 * A 32:9 ratio that getFitHeight applies to the fit width.
	 */
	static final int RATIO_WIDTH = 32;
	static final int RATIOHEIGHT = 9;
	
	/**
	 * Returns 0 on success, -1 when the camera offers no stream in DEFAULT_IMAGE_FORMAT, or the
	 * CameraException error code. mDev stays set even on failure.
	 */
	public int startCamera(AlCameraDevice dev)
	{	
	
		Log.d(tag,"CameraHelper startCamera");
		mDev= dev;
		
		try
		{
			int ret = initCamera();
			Log.d(tag,"CameraHelper startCamera init ret = "+ret);
			if(ret != 0)
				return ret;
			initXuCtrl();
			   return 0;
		}
		catch (CameraException e) {
			Log.d(tag,"startCamera fail get Exception"+e.toString());
			 return e.getErrorCode();
		}
		
	}

	
	/**
	 * A Type of HEIGHT (0) gives heightPixels, WIDTH (1) gives widthPixels, and any other value
	 * gives 0.
	 */
	private int getWindowsSize(int Type){

	    int ret = 0;
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager windowManager = (WindowManager)mAppCtx.getSystemService(Context.WINDOW_SERVICE);
	  
	    windowManager.getDefaultDisplay().getMetrics(dm);

	    switch (Type) {
	        case HEIGHT:

	            ret = dm.heightPixels;
	            
	            break;
	        case WIDTH:

	            ret = dm.widthPixels;
	            break;
	    }

	    return ret;

	}
	
	private int getFitWidth(){

	    // One third of the display width, for example 1080 / 3 = 360 pixels.
	    return getWindowsSize(WIDTH)/3;

	}

	 

	private int getFitHeight(){

	    // Height is derived from the fit width, not the window height. Integer math truncates, for
	    // example 360*9/32 = 101.
	    return getFitWidth()*RATIOHEIGHT/RATIO_WIDTH ;

	}
	
	public  Bitmap YUV2Bitmap(ByteBuffer  src)
	{
	    int width = mPreviewCfg.width;
	    int height = mPreviewCfg.height;

	   

	    int OutputHeight = getFitHeight();

	    int OutputWidth = getFitWidth();

	  	    
	  	   
	    Log.d(tag,"outputWidth="+OutputWidth+" outputHeight="+OutputHeight);
		
		// The buffer only grows and is reused while its capacity covers four bytes per ARGB_8888
		// pixel; 640x480 needs 1,228,800 bytes.
		if( (mRgbBuffer == null) ||( mRgbBuffer.capacity() < (width*height*4) ))
		{
			allocateRgbBuffer(width*height*4);
			
		}
		
		mRgbBuffer.rewind();
		src.rewind();
   
	
		Yuyv422toABGRY.yuyv422toABGRY(src, mRgbBuffer, width, height);
		
		// The bitmap is created once at the current preview size and reused on later calls without
		// rechecking its size.
		if(mPreviewBitmap == null)
		{

			createBitMap(width,height);
		}
		mPreviewBitmap.copyPixelsFromBuffer(mRgbBuffer);

		// Returns a scaled copy, so the cached full-size bitmap stays in place for the next frame.
		return Bitmap.createScaledBitmap(mPreviewBitmap, OutputWidth, OutputHeight, true);
	}

	public  Bitmap YUVGray2Bitmap(ByteBuffer  src)
	{
	    int width = mPreviewCfg.width;
	    int height = mPreviewCfg.height;

	    int OutputHeight = getFitHeight();
	    int OutputWidth = getFitWidth();
	  	
	  	    
	  	   
	    Log.d(tag,"outputWidth="+OutputWidth+" outputHeight="+OutputHeight);
		
		// Unlike YUV2Bitmap, this allocates a new buffer and a new bitmap on every call.
		ByteBuffer rgb = ByteBuffer.allocateDirect(width*height*4);
		
		rgb.rewind();
		src.rewind();
   
		YuyvGraytoABGR.yuyv422toABGRY(src, rgb, width, height);
		Bitmap grayBm =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		grayBm.copyPixelsFromBuffer(rgb);

		return Bitmap.createScaledBitmap(grayBm, OutputWidth, OutputHeight, true);
		
	}

	/**
	 * Returns false when the file cannot be opened or written.
	 */
	public boolean saveImage(ByteBuffer b,int length)
	{
		long dataTake = System.currentTimeMillis();
		// The name carries a millisecond timestamp, so two saves in the same millisecond write to
		// the same file.
		String filename = "AlcorCamera-"+dataTake+".raw";
		b.rewind();
		OutputStream stream =null;
		String savePath = "/sdcard/DCIM/Camera/";
		File folder = new File(savePath);
		if(!folder.exists()){
			// mkdir creates only the last directory, and its result is not checked; if the folder
			// is still missing, opening the stream throws FileNotFoundException and the method
			// returns false.
			folder.mkdir();
		}
		
			Log.d(tag,"=====saving Path="+savePath+"==========");
			try (FileOutputStream fout = new FileOutputStream(savePath + filename)) {
			
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				
				// Writes length bytes from the backing array starting at arrayOffset, ignoring the
				// buffer's position, so b must be array-backed.
				bos.write(b.array(),b.arrayOffset(),length);
				
				bos.flush();
				
				bos.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return false;
	}


}
