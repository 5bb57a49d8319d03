/*
 * Robolectric tests of the scan mode's handler loop, built on the shared open and until helpers.
 * They check that scan mode starts the decode thread and the focus timer, that frames reach the
 * decoder and a readable code finishes the activity, and that pause tears the loop down while
 * resume builds a new one. The decode thread is read out of the handler by reflection.
 */
package net.belroria.simcpux.camapi;

import static net.belroria.simcpux.camapi.CamTestActivityTest.open;
import static net.belroria.simcpux.camapi.CamTestActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CamActivityHandlerTest {
	static DecodeThread decodeThread(CamActivityHandler handler) throws Exception {
		// The field is private to CamActivityHandler, so it is read by reflection; renaming it
		// breaks these tests.
		Field field = CamActivityHandler.class.getDeclaredField("decodeThread");
		field.setAccessible(true);
		return (DecodeThread) field.get(handler);
	}

	@Test
	public void scanModeStartsDecoding() throws Exception {
		CamTestActivity activity = open(1, true).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewfinder_view).getVisibility());
		assertTrue(decodeThread(activity.handler).isAlive());
		// TimerTask.cancel returns true only when it stops a pending run, so true shows the task
		// was scheduled; it also keeps the timer from firing later in the test.
		assertTrue("focus timer scheduled", activity.focusTask.cancel());
	}

	@Test
	public void framesReachTheDecoderAndTheTextTheHost() throws Exception {
		ShadowLog.clear();
		CamTestActivity activity = open(1, true).get();
		ShadowCamera camera = shadowOf(activity.camera);
		// Frames are fed only after the first focus request has been seen.
		until(camera::hasRequestedAutoFocus);
		// Sized for a 640 x 480 YUV 4:2:0 frame: 307200 luminance bytes plus half that again,
		// 460800 in all; left all zero, the blank frame holds no code.
		byte[] blank = new byte[640 * 480 * 3 / 2];
		byte[] code = new byte[640 * 480 * 3 / 2];
		BitMatrix matrix = new QRCodeWriter().encode("hello host", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// The 300-pixel matrix is centred: x from 170, which is (640 - 300) / 2, and y
				// from 90, which is (480 - 300) / 2; dark modules become 0 and everything else
				// 255.
				boolean dark = x >= 170 && x < 470 && y >= 90 && y < 390 && matrix.get(x - 170, y - 90);
				code[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		}
		// PreviewCallback passes on one frame and then clears its handler, so the blank frame is
		// decoded and fails, and the code frame that follows with no request pending is dropped.
		camera.invokePreviewCallback(blank);
		camera.invokePreviewCallback(code);
		until(() -> ShadowLog.getLogsForTag("CamActivityHandler").stream()
				.anyMatch(log -> log.msg.equals("decode failed message")));
		// Posting a latch to the decode looper and waiting on it flushes any decode still queued
		// there, so the check below cannot race a late success.
		CountDownLatch decoded = new CountDownLatch(1);
		decodeThread(activity.handler).getHandler().post(decoded::countDown);
		decoded.await();
		// Runs any reply the decode thread has posted to the main looper before the check.
		ShadowLooper.idleMainLooper();
		assertFalse("a frame with no request goes nowhere", activity.isFinishing());
		// Sent after the failure has been handled, this copy of the code frame is expected to be
		// decoded and to finish the activity.
		camera.invokePreviewCallback(code);
		until(activity::isFinishing);
	}

	@Test
	public void pauseStopsScanningAndResumeRestartsIt() throws Exception {
		ActivityController<CamTestActivity> controller = open(1, true);
		CamTestActivity activity = controller.get();
		Camera camera = activity.camera;
		Thread thread = decodeThread(activity.handler);
		CamTestActivity$FocusTimertask task = activity.focusTask;
		// Runs the timer task once by hand, so pause follows a fired focus task and not only a
		// scheduled one.
		task.run();
		controller.pause();
		// Drains the main looper so work posted during pause runs before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(thread.isAlive());
		assertNull(activity.handler);
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		// Resume must open a fresh camera and schedule a fresh focus task instead of reusing the
		// released ones.
		assertNotSame(camera, activity.camera);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertNotNull(activity.handler);
		assertNotSame(task, activity.focusTask);
		assertTrue(activity.focusTask.cancel());
	}
}
