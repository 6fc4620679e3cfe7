package com.aldevex.homespotter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Shows what the back camera sees. The preview runs while the surface exists; the listener is
 * asked for the camera permission when it is missing, told the viewing angles of the screen's
 * height and width once the camera is open, and told when the camera can't be used.
 */
public class HomeSpotterPreview extends SurfaceView implements SurfaceHolder.Callback
{
	public interface PreviewListener
	{
		void requestCameraPermission();

		void showError(String error);

		void setViewingAngles(float verticalAngle, float horizontalAngle);
	}

	private PreviewListener listener;
	private Camera camera;
	private int cameraId = -1;
	private int displayOrientation;
	private boolean surfaceReady;

	public HomeSpotterPreview(Context context)
	{
		this(context, null);
	}

	public HomeSpotterPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setHomeSpotterPreviewListener(PreviewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Opens the back camera if needed and starts the preview on the surface. Without a surface
	 * yet, the preview starts when the surface is created.
	 */
	public void startPreview()
	{
		if(!surfaceReady)
			return;

		if(camera == null && !openCamera())
			return;

		try
		{
			camera.setPreviewDisplay(getHolder());
			camera.setDisplayOrientation(displayOrientation);
			camera.startPreview();
		}
		catch(IOException | RuntimeException e)
		{
			release();
			reportError("The camera preview could not be started.");
		}
	}

	public void stopPreview()
	{
		if(camera != null)
			camera.stopPreview();
	}

	/**
	 * Stops the preview and gives the camera back to the system.
	 */
	public void release()
	{
		if(camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if(camera != null)
		{
			stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
		release();
	}

	private boolean openCamera()
	{
		if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			if(listener != null)
				listener.requestCameraPermission();
			return false;
		}

		cameraId = findBackCamera();

		if(cameraId == -1)
		{
			reportError("This device has no camera facing away from the screen.");
			return false;
		}

		try
		{
			camera = Camera.open(cameraId);
		}
		catch(RuntimeException e)
		{
			camera = null;
		}

		if(camera == null)
		{
			reportError("The camera is in use by another app.");
			return false;
		}

		Camera.Parameters parameters = camera.getParameters();
		Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());

		if(previewSize != null)
		{
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
		}

		float verticalAngle;
		float horizontalAngle;

		try
		{
			verticalAngle = parameters.getVerticalViewAngle();
			horizontalAngle = parameters.getHorizontalViewAngle();
		}
		catch(RuntimeException e)
		{
			release();
			reportError("The camera does not report its viewing angles.");
			return false;
		}

		// The camera's angles belong to its landscape image, which is shown turned on its side
		// when the display orientation is 90 or 270
		displayOrientation = getDisplayOrientation();
		boolean turned = displayOrientation == 90 || displayOrientation == 270;

		if(listener != null)
			listener.setViewingAngles(turned ? horizontalAngle : verticalAngle, turned ? verticalAngle : horizontalAngle);

		return true;
	}

	private int findBackCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();

		for(int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);

			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		}

		return -1;
	}

	/**
	 * The supported size whose aspect ratio is nearest the view's, the larger one on a tie.
	 * The camera's sizes are landscape, so a portrait view is compared turned on its side.
	 */
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes)
	{
		if(sizes == null || sizes.isEmpty() || getWidth() == 0 || getHeight() == 0)
			return null;

		double viewRatio = (double)Math.max(getWidth(), getHeight()) / Math.min(getWidth(), getHeight());
		Camera.Size best = null;
		double bestDifference = Double.MAX_VALUE;

		for(Camera.Size size : sizes)
		{
			double difference = Math.abs((double)size.width / size.height - viewRatio);

			if(best == null || difference < bestDifference
					|| (difference == bestDifference && size.width * size.height > best.width * best.height))
			{
				best = size;
				bestDifference = difference;
			}
		}

		return best;
	}

	/**
	 * Degrees to turn the back camera's image so it stands upright on the current display.
	 */
	private int getDisplayOrientation()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;

		switch(windowManager.getDefaultDisplay().getRotation())
		{
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		return (info.orientation - degrees + 360) % 360;
	}

	private void reportError(String error)
	{
		if(listener != null)
			listener.showError(error);
	}
}
