/*
 * Tests Cross_JavaVideoCapture on Robolectric's camera shadow, with the camera feature on, a back
 * camera at id 0 and a front camera at id 1. The constructor's boolean picks the camera: false
 * opens the front one and true the back one. Preview starts only when StartFrameFeed has been
 * called and the preview surface has reported a size, in either order. Each frame goes to the
 * engine as onPreviewFrame_native, and its buffer is queued back to the camera for reuse.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cyrano.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Cross_JavaVideoCaptureTest
{
	private Activity mAct;

	@Before
	public void setUp()
	{
		NativeEngine.clear();
		mAct = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(mAct.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static void addCamera(int id, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static Camera camera(Cross_JavaVideoCapture cap)
	{
		// Reads the Camera the capture object holds, through its field m_pCamera.
		return ReflectionHelpers.getField(cap, "m_pCamera");
	}

	// the surface becomes ready
	private void surfaceReady()
	{
		ViewGroup root = mAct.findViewById(android.R.id.content);
		// The capture's SurfaceView is the first child of the content view. Emitting an 8x8 change
		// is what marks the surface as ready.
		shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 8, 8);
	}

	private static int frames()
	{
		return NativeEngine.calls("onPreviewFrame_native").size();
	}

	@Test
	public void frontCameraFeedsFramesToEngine()
	{
		Cross_JavaVideoCapture cap = new Cross_JavaVideoCapture(mAct, false);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera cam = camera(cap);
		ShadowCamera sc = shadowOf(cam);
		// Each size is packed with the height in the high 16 bits and the width in the low 16
		// bits, so 240 << 16 | 320 means 320x240.
		assertArrayEquals(new int[] {240 << 16 | 320, 480 << 16 | 640}, cap.GetSupportedResolutions());
		assertTrue(cap.ConfigureCameraResolution(320, 240));
		assertEquals("320x240", cam.getParameters().get("preview-size"));
		byte[] buf = sc.getAddedCallbackBuffers().get(0);
		// One buffer at 12 bits per pixel: 320 * 240 * 3 / 2 = 115200 bytes.
		assertEquals(320 * 240 * 3 / 2, buf.length);
		surfaceReady();
		// A ready surface alone does not start the preview; the feed must also be requested.
		assertFalse(sc.isPreviewing());
		cap.StartFrameFeed();
		assertTrue(sc.isPreviewing());
		sc.invokePreviewCallback(buf);
		assertSame(buf, NativeEngine.calls("onPreviewFrame_native").get(0).args[0]);
		// After the frame, the same buffer is queued again, so one buffer keeps circulating.
		assertSame(buf, sc.getAddedCallbackBuffers().get(1));
		cap.StopFrameFeed();
		assertFalse(sc.isPreviewing());
		cap.Cleanup();
		assertTrue(sc.isReleased());
	}

	@Test
	public void openTakesFacingCameraOrThrows()
	{
		new Cross_JavaVideoCapture(mAct, true);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// With no front camera left, asking for one throws. With the camera feature off, even the
		// back camera throws.
		assertThrows(RuntimeException.class, () -> new Cross_JavaVideoCapture(mAct, false));
		shadowOf(mAct.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertThrows(RuntimeException.class, () -> new Cross_JavaVideoCapture(mAct, true));
	}

	@Test
	public void feedStartsWhenAskedAndReadyAndStopDropsFrames()
	{
		Cross_JavaVideoCapture cap = new Cross_JavaVideoCapture(mAct, true);
		ShadowCamera sc = shadowOf(camera(cap));
		cap.StartFrameFeed();
		assertFalse(sc.isPreviewing());
		surfaceReady();
		assertTrue(sc.isPreviewing());
		cap.StopFrameFeed();
		// After StopFrameFeed, a late frame is neither passed to the engine nor queued again.
		sc.invokePreviewCallback(new byte[1]);
		assertEquals(0, frames());
		assertTrue(sc.getAddedCallbackBuffers().isEmpty());
	}

	@Test
	public void autoExposureLockSetWhereSupported()
	{
		Cross_JavaVideoCapture cap = new Cross_JavaVideoCapture(mAct, true);
		// The lock is set only when the parameters report support. The front camera's parameters
		// lack that flag here, so its call returns false.
		camera(cap).getParameters().set("auto-exposure-lock-supported", "true");
		assertTrue(cap.SetAutoExposure(true));
		assertEquals("true", camera(cap).getParameters().get("auto-exposure-lock"));
		assertFalse(new Cross_JavaVideoCapture(mAct, false).SetAutoExposure(true));
	}

	@Test
	public void reInitKeepsLiveCameraAndReopensAfterCleanup()
	{
		Cross_JavaVideoCapture cap = new Cross_JavaVideoCapture(mAct, false);
		Camera cam = camera(cap);
		surfaceReady();
		cap.ReInitCamera(mAct, true);
		// On a live camera, ReInitCamera keeps the same Camera object, and the earlier surface
		// still counts as ready.
		assertSame(cam, camera(cap));
		cap.StartFrameFeed();
		shadowOf(cam).invokePreviewCallback(new byte[1]);
		assertEquals(1, frames());
		cap.Cleanup();
		cap.ReInitCamera(mAct, true);
		// After Cleanup, ReInitCamera with true opens camera 0, the back one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// the new camera's surface is not ready yet
		cap.StartFrameFeed();
		assertFalse(shadowOf(camera(cap)).isPreviewing());
	}
}
