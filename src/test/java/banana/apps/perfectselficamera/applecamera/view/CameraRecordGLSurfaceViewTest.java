/*
 * Checks how CameraRecordGLSurfaceView.filterMatrix turns a config string into a color matrix, and
 * how the view picks a camera picture size. The matrix tests cover four things: each step fills
 * its own entries, steps apply in order, intensity blends the result with no filter, and an
 * unknown step throws IllegalArgumentException. The size test sets a request, reopens the camera
 * through onPause and onResume, and reads the applied size from the view's private camera field.
 */
package banana.apps.perfectselficamera.applecamera.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ColorMatrix;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the filter configs and of the picture size. */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordGLSurfaceViewTest {

	/**
	 * ColorMatrix starts as the identity, 20 floats in rows of five, where indices 4, 9 and 14
	 * hold the red, green and blue offsets.
	 */
	private static final float[] IDENTITY = new ColorMatrix().getArray();

	private static float[] matrix(String config, float intensity) {
		return CameraRecordGLSurfaceView.filterMatrix(config, intensity).getArray();
	}

	@Test
	public void eachStepSetsItsPartOfTheMatrix() {
		float[] gray = matrix("saturation 0", 1);
		// Saturation 0 puts the luminance weights in every color row, so the green row at indices
		// 5 to 7 is one sample.
		assertArrayEquals(new float[]{0.213f, 0.715f, 0.072f}, new float[]{gray[5], gray[6], gray[7]}, 1e-6f);
		float[] scale = matrix("scale 2 1 0.5", 1);
		assertArrayEquals(new float[]{2, 1, 0.5f}, new float[]{scale[0], scale[6], scale[12]}, 0);
		float[] rotate = matrix("rotate 0 90", 1);
		// Rotating about axis 0 (red) by 90 degrees leaves red alone and mixes green and blue,
		// giving cos 0 and ±sin 1 at indices 6, 7, 11 and 12.
		assertArrayEquals(new float[]{1, 0, 1, -1, 0}, new float[]{rotate[0], rotate[6], rotate[7], rotate[11], rotate[12]}, 1e-6f);
		float[] offset = matrix("offset 10 -20 30", 1);
		assertArrayEquals(new float[]{10, -20, 30}, new float[]{offset[4], offset[9], offset[14]}, 0);
	}

	@Test
	public void stepsApplyInOrder() {
		// A later step acts on the output of earlier ones: an offset added after scaling stays 10,
		// while an offset scaled afterwards becomes 2 × 10 = 20.
		assertEquals(10, matrix("scale 2 2 2; offset 10 10 10", 1)[4], 0);
		assertEquals(20, matrix("offset 10 10 10; scale 2 2 2", 1)[4], 0);
	}

	@Test
	public void intensityMixesWithNoFilterAndEmptyIsNoFilter() {
		// Intensity blends linearly with the identity: 1 + 0.5 × (3 − 1) = 2.
		assertEquals(2, matrix("scale 3 3 3", 0.5f)[0], 0);
		assertArrayEquals(IDENTITY, matrix("scale 3 3 3; offset 9 9 9", 0), 0);
		assertArrayEquals(IDENTITY, matrix("", 1), 0);
		assertArrayEquals(IDENTITY, matrix(null, 1), 0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownStepIsRefused() {
		matrix("blur 3", 1);
	}

	@Test
	public void pictureSizeIsTheNearestAndNotSmallerWhenAsked() {
		// Registers camera 0 so the view has a camera to open in onResume.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraRecordGLSurfaceView view = new CameraRecordGLSurfaceView(RuntimeEnvironment.getApplication(), null);
		// The third argument asks for a size not smaller than the request; with the shadow
		// camera's sizes, nearest gives width 640 and not smaller gives 800.
		view.setPictureSize(500, 650, false);
		view.onResume();
		Camera.Size size = ReflectionHelpers.<Camera>getField(view, "camera").getParameters().getPictureSize();
		assertEquals(640, size.width);
		// Pausing first lets the next onResume open the camera again with the new request.
		view.onPause();
		view.setPictureSize(500, 650, true);
		view.onResume();
		size = ReflectionHelpers.<Camera>getField(view, "camera").getParameters().getPictureSize();
		assertEquals(800, size.width);
	}
}
