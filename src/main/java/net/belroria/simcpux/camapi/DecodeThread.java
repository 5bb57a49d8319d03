/*
 * Runs a ZXing decoder on a thread of its own: the constructor builds the hints once, run sets up
 * a looper and a handler, and getHandler blocks callers until that handler exists. Each frame
 * message is decoded on this thread and answered on the activity's handler, so a caller never
 * decodes on its own thread.
 */
package net.belroria.simcpux.camapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper: a decodethread message (width, height, YUV data) gives
 * decodesuccess with the Result, or decodefailed, to the activity's handler; decodequit ends it.
 */
final class DecodeThread extends Thread {
	private static final String TAG = "DecodeThread";
	private final CamTestActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Counted down in run only after the handler is assigned, so a caller that asks before the
	 * thread has started waits instead of reading an unset handler.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CamTestActivity activity, Collection<BarcodeFormat> formats,
			Map<DecodeHintType, ?> baseHints, String characterSet, ResultPointCallback callback) {
		this.activity = activity;
		// Starts from a copy of the base hints; the formats, character set and point callback,
		// when given, replace any base hint under the same key.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (formats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		if (callback != null) {
			hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
		}
		reader.setHints(hints);
	}

	Handler getHandler() {
		try {
			ready.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// The looper has to exist before the Handler below is built, since a Handler made with no
		// arguments binds to the current thread's looper.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decodethread) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.decodequit) {
					// Quitting makes Looper.loop return, which ends run and so the thread.
					Looper.myLooper().quit();
				}
			}
		};
		ready.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			PlanarYUVLuminanceSource source =
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			// decodeWithState keeps the hints set in the constructor instead of setting them again
			// for every frame.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// no code in this frame
		} finally {
			// Reset after every attempt, found or not, so nothing from this frame carries into the
			// next one.
			reader.reset();
		}
		Log.d(TAG, "decoded: " + (result != null));
		if (result != null) {
			// Every frame gets exactly one reply: success with the Result as obj, or failure with
			// no obj.
			Message.obtain(activity.getHandler(), R.id.decodesuccess, result).sendToTarget();
		} else {
			Message.obtain(activity.getHandler(), R.id.decodefailed).sendToTarget();
		}
	}
}
