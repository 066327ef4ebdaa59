/*
 * Groups the listener types CameraRecordGLSurfaceView reports through: picture results, the
 * outcome of every camera open attempt, and each open or close.
 */
package unnamed;

import android.graphics.Bitmap;

/** Callbacks of the camera view. */
public interface CameraCallbacks {

	interface PictureCallback {
		/** The picture, or null when the camera gave none. */
		void onPictureTaken(Bitmap bmp);
	}

	interface CreateCallback {
		/** Told once the view has opened its camera, or failed to. */
		void onCreated(boolean success);
	}

	interface CameraStateListener {
		/** Told when the view's camera opens (true) or closes (false). */
		void onCameraStateChanged(boolean opened);
	}
}
