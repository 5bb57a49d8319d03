package net.belroria.simcpux.camapi;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera's picture: ShadowCamera, but takePicture hands the jpeg callback the
 * JPEG set as the scene instead of an empty array, and stops the preview first, as a camera does.
 * While a test sets inUse, open fails as it does when another app holds the camera.
 */
@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
	private static byte[] scene = new byte[0];
	static int pictures;
	static boolean inUse;
	@RealObject
	private Camera camera;

	public static void setScene(byte[] jpeg) {
		scene = jpeg;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (inUse) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		pictures++;
		stopPreview();
		super.takePicture(shutter, raw, null);
		if (jpeg != null) {
			// Calls jpeg at once inside takePicture; Android's Camera calls it later.
			jpeg.onPictureTaken(scene, camera);
		}
	}
}
