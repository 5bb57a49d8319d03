package net.belroria.simcpux.camapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: does the native host's part (its stand-in library, the mode from -Dcamtype, a back
 * camera), opens CamTestActivity, prints its toast and writes target/camtest.png of its window.
 */
@RunWith(RobolectricTestRunner.class)
public class CamHostExample {
	@Test
	public void open() throws Exception {
		System.loadLibrary("camhost");
		// Integer.getInteger reads the system property, giving 0 when it is unset or not a number.
		CamTestActivity.setcamtype(Integer.getInteger("camtype", 0));
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		CamTestActivity activity = Robolectric.buildActivity(CamTestActivity.class).setup().get();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		View window = activity.getWindow().getDecorView();
		// Needs the laid-out window; a zero width or height makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The target folder must already exist; FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream("target/camtest.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
