/*
 * Robolectric tests of CamTestActivity's photo mode, camera choice and buttons, together with the
 * helpers that the handler tests share. open sets up the camera list and the mode before each
 * launch, photo drives a full capture from a known scene, and until polls the main looper for work
 * that other threads finish. Several tests depend on static state in the activity and in the
 * camera shadow, so inUse is put back in a finally block and flashState is reset before use.
 */
package net.belroria.simcpux.camapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CamTestActivityTest {
	/** Does the host's part: a front camera at 0, a back one at 1 when asked, the mode, then opens the activity. */
	static ActivityController<CamTestActivity> open(int type, boolean back) {
		System.loadLibrary("camhost");
		// Camera info is static, so it is cleared first; otherwise entries would pile up when one
		// test opens the activity more than once, as the loops below do.
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < (back ? 2 : 1); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(i, info);
		}
		// The mode is static on the activity, so it has to be set before setup creates, starts and
		// resumes it.
		CamTestActivity.setcamtype(type);
		return Robolectric.buildActivity(CamTestActivity.class).setup();
	}

	/** Idles the main looper until done, for at most ten seconds of real time. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each sleep, so one that already holds returns at once
		// without any idling.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling after each sleep runs the replies that other threads have posted to the main
			// looper in the meantime.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Takes a photo of a 200 x 100 blue scene with a red top-left corner. */
	static CamTestActivity photo() throws InterruptedException {
		Bitmap scene = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.BLUE);
		// The red 20 x 20 block marks the top-left corner, so the tests can tell which way the
		// photo was turned.
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				scene.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// These bytes are what the camera hands to the jpeg callback when a picture is taken.
		ShadowSceneCamera.setScene(jpeg.toByteArray());
		CamTestActivity activity = open(0, true).get();
		// In photo mode a tap followed by a successful focus callback takes the picture, and the
		// result panel becoming visible marks the photo as ready.
		activity.preview.performClick();
		shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
		until(() -> activity.resultLayout.getVisibility() == View.VISIBLE);
		return activity;
	}

	static Bitmap shown(CamTestActivity activity) {
		return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
	}

	@Test
	public void photoModeOpensTheBackCamera() {
		CamTestActivity activity = open(0, true).get();
		ShadowCamera camera = shadowOf(activity.camera);
		// With a front camera at 0 and a back camera at 1, photo mode has to pick id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(((SurfaceView) activity.findViewById(R.id.surface_view)).getHolder(), camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());
		assertEquals(View.GONE, activity.findViewById(R.id.viewfinder_view).getVisibility());
		assertEquals(activity.getString(R.string.camera_hard_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noBackCameraOpensNothing() {
		// Both modes, 0 and 1, are checked; each run has only a front camera, so no back camera
		// index is found and camera stays null.
		for (int type = 0; type < 2; type++) {
			ShadowLog.clear();
			CamTestActivity activity = open(type, false).get();
			assertNull(activity.camera);
			assertTrue(ShadowLog.getLogsForTag(CamTestActivity.TAG).stream()
					.anyMatch(log -> log.msg.equals("can not get camera idx")));
		}
	}

	@Test
	public void cameraInUseIsNotUsed() {
		// While inUse is set the shadow's open throws, so each mode must show the error toast and
		// build no handler, and the taps after that must not throw on the missing camera.
		ShadowSceneCamera.inUse = true;
		try {
			for (int type = 0; type < 2; type++) {
				CamTestActivity activity = open(type, true).get();
				assertTrue(ShadowToast.showedToast(activity.getString(R.string.can_not_act_camera)));
				assertNull(activity.handler);
				activity.preview.performClick();
				activity.findViewById(R.id.flashbutton).performClick();
			}
		} finally {
			ShadowSceneCamera.inUse = false;
		}
	}

	@Test
	public void focusTakesTheTurnedPhoto() throws InterruptedException {
		CamTestActivity activity = photo();
		Bitmap shown = shown(activity);
		// The 200 x 100 scene comes back 100 wide and 200 tall, so the picture has been turned a
		// quarter turn.
		assertEquals(100, shown.getWidth());
		assertEquals(200, shown.getHeight());
		// Turning clockwise maps the original (x, y) to (99 - y, x), so the red block lands at x
		// 80 to 99 and y 0 to 19, which holds (95, 5); the colour limits leave room for JPEG loss.
		int corner = shown.getPixel(95, 5);
		assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
		assertTrue(shadowOf(activity.camera).isPreviewing());

		// A failed focus after a second tap must take no picture, so the count has to stay the
		// same.
		int pictures = ShadowSceneCamera.pictures;
		activity.preview.performClick();
		shadowOf(activity.camera).invokeAutoFocusCallback(false, activity.camera);
		assertEquals(pictures, ShadowSceneCamera.pictures);
	}

	@Test
	public void saveWritesAWholeJpeg() throws Exception {
		CamTestActivity activity = photo();
		activity.findViewById(R.id.savebutton).performClick();
		// The toast text is the saved file's path; waiting for the .jpg suffix skips the earlier
		// toasts.
		until(() -> ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
		File saved = new File(ShadowToast.getTextOfLatestToast());
		assertEquals("violink", saved.getParentFile().getName());
		byte[] bytes = Files.readAllBytes(saved.toPath());
		// A complete JPEG ends with the end-of-image marker, whose last byte is 0xd9, so a cut-off
		// write fails here.
		assertEquals((byte) 0xd9, bytes[bytes.length - 1]);
		Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(100, decoded.getWidth());
		assertEquals(200, decoded.getHeight());
		// The first broadcast has to ask the media scanner to index exactly the saved file.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}

	@Test
	public void hostProcessesThePhoto() throws InterruptedException {
		CamTestActivity activity = photo();
		activity.imageView.performClick();
		Bitmap shown = shown(activity);
		assertEquals(100, shown.getWidth());
		assertEquals(200, shown.getHeight());
		int corner = shown.getPixel(95, 5);
		// After the host has processed the photo, the corner must have equal red, green and blue
		// with red above 40, which means grey rather than black or still red.
		assertTrue(Color.red(corner) > 40 && Color.red(corner) == Color.blue(corner));
		assertEquals(Color.green(corner), Color.blue(corner));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sendHandsThePhotoToTheHost() throws InterruptedException {
		CamTestActivity activity = photo();
		activity.findViewById(R.id.camautobutton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backHidesTheResultAndCloseFinishes() throws InterruptedException {
		CamTestActivity activity = photo();
		// The cancel button only hides the result panel, and the activity keeps running until the
		// close button is pressed.
		activity.findViewById(R.id.result_cancel).performClick();
		assertEquals(View.GONE, activity.resultLayout.getVisibility());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.closebutton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flashTogglesTheTorch() {
		CamTestActivity activity = open(0, true).get();
		// flashState is static, so it is reset to 0; from 0 the first tap must give torch mode and
		// the second tap off.
		CamTestActivity.flashState = 0;
		View flash = activity.findViewById(R.id.flashbutton);
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
	}
}
