/*
 * Keeps the camera focusing in a loop: start sets the active flag and asks for focus, each
 * onAutoFocus callback asks again while the flag holds, and stop clears the flag before
 * cancelling, so a callback that arrives after stop does not start focus again.
 */
package net.belroria.simcpux.camapi;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

/**
 * Once started, asks the camera to focus, and again after each focus, until stopped.
 */
final class AutoFocusManager implements Camera.AutoFocusCallback {
	private static final String TAG = "AutoFocusManager";
	private final Camera camera;
	private boolean active;

	AutoFocusManager(Context context, Camera camera) {
		this.camera = camera;
	}

	void start() {
		active = true;
		focus();
	}

	void stop() {
		active = false;
		try {
			camera.cancelAutoFocus();
		} catch (RuntimeException re) {
			Log.w(TAG, "can not cancel focus", re);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera cam) {
		if (active) {
			focus();
		}
	}

	private void focus() {
		try {
			camera.autoFocus(this);
		} catch (RuntimeException re) {
			Log.w(TAG, "can not focus", re);
		}
	}
}
