package net.belroria.simcpux.camapi;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * A clear view over the SurfaceView that takes the taps; it shows the camera's preview on the
 * SurfaceView's holder and keeps the preview size of the camera it was given.
 */
public class Preview extends View implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";
	private final SurfaceHolder holder;
	private Camera camera;
	Camera.Size previewSize;

	public Preview(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void setCamera(Camera cam) {
		// Setting null detaches the old camera from the holder before its reference is dropped.
		if (cam == null && camera != null) {
			display(camera, null);
		}
		camera = cam;
		if (cam != null) {
			// Read once here, and kept rather than cleared when the camera goes to null.
			previewSize = cam.getParameters().getPreviewSize();
			display(cam, holder);
		}
	}

	private static void display(Camera cam, SurfaceHolder surface) {
		try {
			cam.setPreviewDisplay(surface);
		} catch (IOException e) {
			Log.e(TAG, "can not set preview display", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surface) {
		// Attaches a camera that was set before the surface existed, or again when the surface is
		// recreated.
		if (camera != null) {
			display(camera, surface);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surface) {
	}
}
