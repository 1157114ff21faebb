/*
 * Opens a camera facing the requested way, attaches a tiny SurfaceView to the activity as its
 * preview target, and passes each NV21 preview frame to native code. Preview starts only once
 * StartFrameFeed has set m_bStartPreview and surfaceChanged has bound the surface; whichever of
 * the two runs second starts it. Frames arrive in one reusable buffer that
 * ConfigureCameraResolution allocates and onPreviewFrame re-queues, so a resolution must be
 * configured before frames flow. When the surface is destroyed or Cleanup is called, the feed
 * stops and the camera is released.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class Cross_JavaVideoCapture implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/**
	 * Throws RuntimeException when the package manager reports no camera feature, or, through
	 * DoCameraInit, when no camera faces the requested way.
	 */
	public Cross_JavaVideoCapture(Activity pActivity, boolean bUseBackCamera)
	{
		PackageManager oPackMan= pActivity.getPackageManager();
		if(!oPackMan.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			throw new RuntimeException("Cannot initialize, device lacks camera");

		DoCameraInit(pActivity, bUseBackCamera);
	}

	@Override
	public void surfaceChanged(SurfaceHolder pHolder, int iFormat, int iWidth, int iHeight)
	{
		Cross_JavaLog.Debug(k_strTag, "surfaceChanged");

		try
		{
			// If binding fails with IOException, the surface stays marked not ready, so
			// StartFrameFeed will not start preview on it.
			m_pCamera.setPreviewDisplay(pHolder);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		m_bSurfaceReady = true;

		// Covers the case where StartFrameFeed ran before the surface was bound.
		if(m_bStartPreview)
			m_pCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder pHolder)
	{
		Cross_JavaLog.Debug(k_strTag, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder pHolder)
	{
		Cross_JavaLog.Debug(k_strTag, "surfaceDestroyed");
		DoCleanup();
	}

	@Override
	public void onPreviewFrame(byte[] cpData, Camera pCamera)
	{
		// Frames that arrive after StopFrameFeed are dropped, and their buffer is not handed back
		// to the camera.
		if(m_bStartPreview)
		{
			onPreviewFrame_native(cpData);
			// With setPreviewCallbackWithBuffer the camera fills only buffers it has been given,
			// so re-adding the same array keeps frames coming; native code must be finished with
			// cpData before it returns, because the array is reused.
			m_pCamera.addCallbackBuffer(m_cpBuffer);
		}
	}


	public void ReInitCamera(Activity pActivity, boolean bUseBackCamera)
	{
		DoCameraInit(pActivity, bUseBackCamera);
	}

	private void DoCameraInit(Activity pActivity, boolean bUseBackCamera)
	{
		Cross_JavaLog.Debug(k_strTag, "DoCameraInit");

		// A live surface view means a camera is already open; only the preview callback is
		// re-registered, and bUseBackCamera is ignored on this path.
		if(m_pSurfaceView != null)
		{
			Cross_JavaLog.Debug(k_strTag, "    Surface still alive, no need to re-init");

			m_pCamera.setPreviewCallbackWithBuffer(null);
			m_pCamera.setPreviewCallbackWithBuffer(this);
		}
		else
		{
			// find a camera that satisfies our needs
			if(bUseBackCamera)
				m_iCameraID = FindCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
			else
				m_iCameraID = FindCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

			if(m_iCameraID < 0)
				throw new RuntimeException("Cannot initialize, no suitable camera found");

			// create the SurfaceView to handle receiving the frames
			m_pSurfaceView = new SurfaceView(pActivity);
			SurfaceHolder pHolder = m_pSurfaceView.getHolder(); // always returns non-null
	        pHolder.addCallback(this); // we want to know when this surface is ready

	        // these settings are necessary for Android 2.x.x
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	        	pHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        			
			// An 8x8 view placed at (-8,-8) lies just outside the top-left of the content area, so
			// the camera has a surface while the preview stays effectively out of sight.
			AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(8, 8, -8, -8); //cause camera to take up only 8x8 for now
			pActivity.addContentView(m_pSurfaceView, alp);
	
			m_pCamera = Camera.open(m_iCameraID);

			m_pCamera.setPreviewCallbackWithBuffer(this);

			Debug_PrintInfo();
			ConfigureCameraDefaults();
		}
	}

	public void Cleanup() { DoCleanup(); }

	private void DoCleanup()
	{
		Cross_JavaLog.Debug(k_strTag, "DoCleanup");
		
		// Preview is stopped first because StopFrameFeed calls stopPreview on m_pCamera, which is
		// nulled just below.
		if(m_bStartPreview)
			StopFrameFeed();

		if(m_pCamera != null)
		{
			m_pCamera.setPreviewCallbackWithBuffer(null);
			m_pCamera.release();
			m_pCamera = null;
		}

		if(m_pSurfaceView != null)
		{
			// Only the reference is dropped; after this, DoCameraInit takes the branch that opens
			// a camera and creates a new view.
			m_pSurfaceView = null;
			m_bSurfaceReady = false;
		}
	}

	public void StartFrameFeed()
	{
		Cross_JavaLog.Debug(k_strTag, "StartFrameFeed");

		m_bStartPreview = true;

		// If the surface is not bound yet, surfaceChanged starts the preview when it arrives.
		if(m_bSurfaceReady)
			m_pCamera.startPreview();
	}

	public void StopFrameFeed()
	{
		Cross_JavaLog.Debug(k_strTag, "StopFrameFeed");

		m_bStartPreview = false;
		m_pCamera.stopPreview();
	}

	//The auto exposure lock methods are looked up through reflection since they may be missing
	public boolean SetAutoExposure(boolean bNewValue)
	{
		try
		{
			// Both Method lookups are cached in fields, so reflection runs once per instance; a
			// failed lookup makes this return false.
			if(m_metIsAutoExposureLockSupported == null)
				m_metIsAutoExposureLockSupported = Camera.Parameters.class.getMethod("isAutoExposureLockSupported");
			
			if(m_metSetAutoExposureLock == null)
				m_metSetAutoExposureLock = Camera.Parameters.class.getMethod("setAutoExposureLock", new Class[] {boolean.class});
		}
		catch (SecurityException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
			return false;
		}
		catch (NoSuchMethodException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
			return false;
		}

		boolean bSuccess = false;
		Camera.Parameters oParameters = m_pCamera.getParameters();
		
		try
		{
			if(m_oAutoExposureLockSupported == null)
			{
				// Support is probed on the first successful call only, and later calls reuse the
				// cached answer.
				m_oAutoExposureLockSupported = (Boolean)m_metIsAutoExposureLockSupported.invoke(oParameters, (Object[])null);
			}
			
			// When the lock is unsupported, parameters are left untouched and false is returned.
			if(m_oAutoExposureLockSupported.booleanValue() == true)
			{
				m_metSetAutoExposureLock.invoke(oParameters, bNewValue);
				m_pCamera.setParameters(oParameters);
				bSuccess = true;
			}
		}
		catch(IllegalArgumentException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
		}
		catch(IllegalAccessException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
		}
		catch(InvocationTargetException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
		}
		
		return bSuccess;
	}

	private int FindCamera(int eOrientation)
	{
		if(eOrientation != Camera.CameraInfo.CAMERA_FACING_BACK && eOrientation != Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			Cross_JavaLog.Error(k_strTag, "Unknown orientation specified: " + eOrientation);
			return -1;
		}

		Cross_JavaLog.Debug(k_strTag, "Looking for a camera with orientation: " + eOrientation);

		int iCameraID = -1;
		// Returns the first index whose facing matches, or -1 when none does, including when there
		// are zero cameras.
		int iCameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo pCamInfo = new Camera.CameraInfo();
		for(int i=0; i<iCameraCount; i++)
		{
			Camera.getCameraInfo(i, pCamInfo);
			if(pCamInfo.facing == eOrientation)
			{
				iCameraID = i;
				break;
			}
		}

		Cross_JavaLog.Debug(k_strTag, iCameraID != -1 ? "    camera found" : "    camera not found");

		return iCameraID;
	}

	public int[] GetSupportedResolutions()
	{
		Camera.Parameters oParameters = m_pCamera.getParameters();
		List<Camera.Size> oPreviewSizes = oParameters.getSupportedPreviewSizes();

		int retVal[] = new int[oPreviewSizes.size()];
		int i=0;

		for(Camera.Size size: oPreviewSizes)
		{
			int packedSize=0;

			// Height goes in the upper 16 bits and width in the lower 16; for 640x480 the value is
			// (480<<16)|640 = 31457920.
			packedSize =  size.height << 16;
			packedSize |= (size.width & 0x0000FFFF);

			retVal[i++] = packedSize;
		}

		return retVal;
	}
	
	public boolean ConfigureCameraResolution(int iX, int iY)
	{
		Cross_JavaLog.Debug(k_strTag, "ConfigureCameraResolution: " + iX + " " + iY);

		Camera.Parameters oParameters = m_pCamera.getParameters();
		
		oParameters.setPreviewSize(iX, iY);
		
		try
		{
			// If the driver rejects the size, setParameters throws and no buffer is allocated, so
			// no frames are delivered.
			m_pCamera.setParameters(oParameters);
		}
		catch(RuntimeException e)
		{
			Cross_JavaLog.Error(k_strTag, e.getMessage());
			return false;
		}

		// NV21 reports 12 bits per pixel, making bpp/8.0f equal to 1.5; a 640x480 preview needs
		// 640*480*1.5 = 460800 bytes. Each call allocates and queues a fresh buffer.
		int bpp = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
		int iBufSize = (int) (iX * iY * (bpp/8.0f));
		m_cpBuffer = new byte[iBufSize];

		m_pCamera.addCallbackBuffer(m_cpBuffer);
		return true;
	}
	
	private void ConfigureCameraDefaults()
	{
		Camera.Parameters oParameters = m_pCamera.getParameters();

		oParameters.setPreviewFormat(ImageFormat.NV21);

		List<int[]> oPreviewFpsRange = oParameters.getSupportedPreviewFpsRange();
		// Fps values are scaled by 1000, so 30000 means 30 fps; the last supported range is taken,
		// as the log line shows.
		int[] ipRange = oPreviewFpsRange.get(oPreviewFpsRange.size()-1); //index 0 is least, we want most(which should be last)
		oParameters.setPreviewFpsRange(ipRange[0], ipRange[1]);

		Cross_JavaLog.Debug(k_strTag,"ConfigureCameraDefaults, format: NV21, fps: " + (ipRange[0]/1000) + "-" + (ipRange[1]/1000));

		m_pCamera.setParameters(oParameters);
	}

	private void Debug_PrintInfo()
	{
	}

	private void Debug_DumpFrame(byte[] cpData)
	{
	}

	private native void onPreviewFrame_native(byte[] cpData);

	private static final String k_strTag = "Cross_JavaVideoCapture";

	private int m_iCameraID = -1;
	private Camera m_pCamera = null;
	private boolean m_bStartPreview = false;
	private byte[] m_cpBuffer = null;

	private SurfaceView m_pSurfaceView = null;
	private boolean m_bSurfaceReady = false;
	private int m_iFrameCounter = 0;
	
	/**
	 * Null means support has not been probed yet; otherwise the field holds the cached result.
	 */
	private Boolean m_oAutoExposureLockSupported = null;
	private Method m_metSetAutoExposureLock = null;
	private Method m_metIsAutoExposureLockSupported = null;
}
