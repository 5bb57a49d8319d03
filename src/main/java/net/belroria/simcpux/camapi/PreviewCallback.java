package net.belroria.simcpux.camapi;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

/**
 * Sends one preview frame, as message (what, width, height, data), to the handler last set; the
 * handler is then cleared, so a frame that comes with none set goes nowhere.
 */
final class PreviewCallback implements Camera.PreviewCallback {
	private static final String TAG = "PreviewCallback";
	private final Preview preview;
	private Handler handler;
	private int what;

	PreviewCallback(Preview preview) {
		this.preview = preview;
	}

	void setHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = preview.previewSize;
		if (handler == null || size == null) {
			Log.d(TAG, "preview frame, but no handler for it");
			return;
		}
		// Width goes in arg1 and height in arg2, the order DecodeThread reads them.
		handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
		// One frame per setHandler call; later frames are dropped until the handler is set again.
		handler = null;
	}
}
