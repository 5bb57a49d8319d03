package net.belroria.simcpux.camapi;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;

/**
 * Runs on the thread that created it and drives scanning: state 0 keeps requesting frames, state 1
 * (set by quit) stops new requests.
 */
public final class CamActivityHandler extends Handler {
	int state;
	Camera camera;
	private final CamTestActivity activity;
	private final DecodeThread decodeThread;
	private AutoFocusManager autoFocusManager;
	private PreviewCallback previewCallback;
	private static final String TAG = CamActivityHandler.class.getSimpleName();


	CamActivityHandler(CamTestActivity activity, Preview preview,Camera cam) {
		this.activity = activity;
		this.camera = cam;
		state = 0;
		previewCallback = new PreviewCallback(preview);
		decodeThread = new DecodeThread(activity, null, null, null, null);
		decodeThread.start();
		autoFocusManager = new AutoFocusManager(activity, cam);
	}

	// Hands the next preview frame to the decode thread while still scanning
	private void requestDecode() {
		if(state == 0){
		// The callback must be pointed at the decode thread before the one-shot callback is armed,
		// so the frame goes to the decode thread's handler.
		previewCallback.setHandler(decodeThread.getHandler(), R.id.decodethread);
		camera.setOneShotPreviewCallback(previewCallback);
		}
	}
	
	public void quit(){
		autoFocusManager.stop();
		autoFocusManager = null;
		// Setting state to 1 before the quit message keeps decode results that are still in flight
		// from re-arming the preview callback.
		state = 1;
		Message.obtain(decodeThread.getHandler(), R.id.decodequit) .sendToTarget();
		try {
			// Wait at most half a second for the decode thread
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Clearing the target after the join means a late preview frame has nowhere to be sent.
		previewCallback.setHandler(null, 0);
	}

	@Override
	public void handleMessage(Message message) {
		int what = message.what;
		if(what == R.id.decodefailed) {
			requestDecode();
			Log.d(TAG, "decode failed message");
		} else if (what == R.id.decodesuccess) {
			Log.d(TAG, "decode success message");
			Result result = (Result) message.obj;
			String text = result.getText();
			int ret = -1;
			// The native side returns 0 once it has taken the scanned text
			if(text != null){
				// Text is handed over only when it is non-null; otherwise ret stays -1 and
				// scanning continues.
				ret = CamTestActivity.acamapidatachange(text);
			}
			if(ret == 0){
				Log.d(TAG, "capture done ,will return");
				activity.finish();
			}else{
				requestDecode();
			}
		} else if (what == R.id.autofocus && state == 0) {
			// An autofocus message that arrives after quit is dropped, as autoFocusManager is null.
			requestDecode();
			autoFocusManager.start();
		}
	}

}
