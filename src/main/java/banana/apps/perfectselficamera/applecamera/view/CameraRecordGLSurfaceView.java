/*
 * Opens the camera on resume and releases it on pause, while the GL thread makes the
 * SurfaceTexture the preview feeds; the preview starts only once both exist, so each side calls
 * startPreview. Every new frame requests a render, and onDrawFrame samples the external texture
 * through a matrix that undoes the sensor's turn and the front mirror, then applies the current
 * filter's colour matrix. Pictures take the camera's JPEG and turn, mirror, crop and filter it on
 * the CPU with the same config parsing. Recording lends the unlocked camera to a MediaRecorder
 * until endRecording locks it back.
 */
package banana.apps.perfectselficamera.applecamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.CameraCallbacks;

/**
 * The camera screen's preview. It owns the camera, draws its preview through the current filter
 * with OpenGL ES 2, takes pictures and shots, and records video.
 */
@SuppressWarnings("deprecation")
public class CameraRecordGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener {

	public interface RecordStartCallback {
		void onRecordStarted(boolean success);
	}

	public interface RecordEndCallback {
		void onRecordEnded();
	}

	/**
	 * Maps the quad's -1..1 corners to 0..1 and passes them through uTex, which onDrawFrame builds
	 * to carry a view point to a point of the camera frame.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 aPos;\n"
		+ "uniform mat4 uTex;\n"
		+ "varying vec2 vTex;\n"
		+ "void main() {\n"
		+ "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
		+ "  vTex = (uTex * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
		+ "}\n";
	/**
	 * Multiplies the RGBA sample by uColor, adds uOffset and clamps each channel to 0..1; both
	 * uniforms come from the 20 floats glFilter lays out.
	 */
	private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
		+ "precision mediump float;\n"
		+ "uniform samplerExternalOES uSampler;\n"
		+ "uniform mat4 uColor;\n"
		+ "uniform vec4 uOffset;\n"
		+ "varying vec2 vTex;\n"
		+ "void main() {\n"
		+ "  gl_FragColor = clamp(uColor * texture2D(uSampler, vTex) + uOffset, 0.0, 1.0);\n"
		+ "}\n";
	/**
	 * Eight floats in native order, as GL needs for client arrays, laid out in strip order so two
	 * triangles cover the viewport; put leaves the position at 8, so onDrawFrame rewinds it before
	 * use.
	 */
	private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
		.asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

	private Camera camera;
	/**
	 * The loop in openCamera stops at the first id that opens, so afterwards this describes the
	 * open camera, whose orientation focusing, pictures, recording and drawing use.
	 */
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private boolean cameraForward;
	private int previewWidth, previewHeight;
	private boolean fitFullView = true;
	private final float[] clearColor = new float[4];
	private int recordWidth, recordHeight;
	private int pictureWidth, pictureHeight;
	private boolean pictureBigger;
	private String filterConfig;
	/**
	 * Replaced whole on the UI thread and read once per frame on the GL thread, never edited in
	 * place, so no frame mixes two filters.
	 */
	private volatile float[] glFilter = glFilter(filterMatrix(null, 1f));
	private MediaRecorder recorder;
	private CameraCallbacks.CreateCallback createCallback;
	private CameraCallbacks.CameraStateListener stateListener;

	// Made and drawn on the GL thread.
	private volatile SurfaceTexture surfaceTexture;
	private int program;
	private int viewWidth, viewHeight;
	private final float[] stMatrix = new float[16], viewMatrix = new float[16], texMatrix = new float[16];

	public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The client version must be set before setRenderer; WHEN_DIRTY draws only when
		// requestRender is called.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void presetCameraForward(boolean forward) {
		cameraForward = forward;
	}

	public void setFitFullView(boolean fit) {
		fitFullView = fit;
		requestRender();
	}

	public void setClearColor(float r, float g, float b, float a) {
		clearColor[0] = r;
		clearColor[1] = g;
		clearColor[2] = b;
		clearColor[3] = a;
		requestRender();
	}

	public void setRecordingSize(int width, int height) {
		recordWidth = width;
		recordHeight = height;
	}

	/** The picture size to ask the camera for when it opens: the nearest it has, not smaller when bigger is set. */
	public void setPictureSize(int width, int height, boolean bigger) {
		pictureWidth = width;
		pictureHeight = height;
		pictureBigger = bigger;
	}

	public void setOnCreateCallback(CameraCallbacks.CreateCallback callback) {
		createCallback = callback;
	}

	public void setCameraStateListener(CameraCallbacks.CameraStateListener listener) {
		stateListener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void onPause() {
		// The camera is released before the GL thread pauses, so nothing feeds the texture
		// released just after; the next onSurfaceCreated makes a new one.
		closeCamera();
		super.onPause();
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	public void switchCamera() {
		cameraForward = !cameraForward;
		// Closing first is required: openCamera only tries ids while camera is null, so the old
		// camera would otherwise stay open.
		closeCamera();
		openCamera();
	}

	private void openCamera() {
		int facing = cameraForward ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// Tries ids with the wanted facing until one opens; one that throws, for example because
		// it is busy, is logged and the next is tried.
		for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
			Camera.getCameraInfo(id, cameraInfo);
			if (cameraInfo.facing == facing) {
				try {
					camera = Camera.open(id);
				} catch (RuntimeException e) {
					Log.e("camera==>", "Camera " + id + " failed to open", e);
				}
			}
		}
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			// Null when no picture size was set or none is listed, leaving the camera's default.
			Camera.Size size = nearestPictureSize(params.getSupportedPictureSizes());
			if (size != null) {
				params.setPictureSize(size.width, size.height);
			}
			camera.setParameters(params);
			// The preview size is left at the camera's default; onDrawFrame reads it to size the
			// square crop.
			previewWidth = params.getPreviewSize().width;
			previewHeight = params.getPreviewSize().height;
			// Does nothing until the GL thread has made the surface texture, in which case
			// onSurfaceCreated starts it later.
			startPreview();
			if (stateListener != null) {
				stateListener.onCameraStateChanged(true);
			}
		}
		if (createCallback != null) {
			createCallback.onCreated(camera != null);
		}
	}

	/**
	 * Compares long and short sides, so orientation doesn't matter, scoring the sum of both
	 * differences and keeping the earliest lowest. For a wish of 1280x720 with bigger set,
	 * 1920x1080 scores 640+360 = 1000 while 1024x768 scores 256+48 = 304 plus the penalty, so
	 * 1920x1080 wins; without bigger, 1024x768 wins.
	 */
	private Camera.Size nearestPictureSize(List<Camera.Size> sizes) {
		int longSide = Math.max(pictureWidth, pictureHeight), shortSide = Math.min(pictureWidth, pictureHeight);
		Camera.Size best = null;
		int bestScore = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int sizeLong = Math.max(size.width, size.height), sizeShort = Math.min(size.width, size.height);
			int score = Math.abs(sizeLong - longSide) + Math.abs(sizeShort - shortSide);
			if (pictureBigger && (sizeLong < longSide || sizeShort < shortSide)) {
				// The 1<<20 penalty puts every size smaller in either side behind all that are big
				// enough, while the differences stay below 1<<20.
				score += 1 << 20;
			}
			if (longSide > 0 && score < bestScore) {
				best = size;
				bestScore = score;
			}
		}
		return best;
	}

	private void startPreview() {
		if (camera != null && surfaceTexture != null) {
			try {
				camera.setPreviewTexture(surfaceTexture);
				camera.startPreview();
			} catch (IOException e) {
				Log.e("camera==>", "Preview failed to start", e);
			}
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			if (stateListener != null) {
				stateListener.onCameraStateChanged(false);
			}
		}
	}

	public void setFlashLightMode(String mode) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		if (modes != null && modes.contains(mode)) {
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
	}

	public CameraInstance getCameraInstance() {
		return new CameraInstance();
	}

	/** The settings of the open camera that the screen changes directly. */
	public class CameraInstance {
		public void setFocusMode(String mode) {
			Camera.Parameters params = camera.getParameters();
			if (params.getSupportedFocusModes().contains(mode)) {
				params.setFocusMode(mode);
				camera.setParameters(params);
			}
		}
	}

	/** Focuses at the view's point (x, y from 0 to 1), then tells the callback. */
	public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
		if (camera == null) {
			return;
		}
		// The preview shows the sensor's image turned by its orientation, and mirrored for the
		// front camera: undo both to find the point on the sensor, whose areas run from -1000 to 1000.
		if (cameraForward) {
			x = 1 - x;
		}
		// Each 90 degrees of orientation turns the point once. For the back camera at 90, a tap at
		// (0.25, 0.5) becomes (0.5, 0.75), giving the area centre (0, 500).
		for (int turn = 0; turn < cameraInfo.orientation; turn += 90) {
			float t = x;
			x = y;
			y = 1 - t;
		}
		int cx = Math.round(x * 2000 - 1000), cy = Math.round(y * 2000 - 1000);
		// A 200-unit square round the point, clipped to the sensor's -1000..1000 bounds, so it
		// shrinks near an edge.
		Rect area = new Rect(Math.max(cx - 100, -1000), Math.max(cy - 100, -1000), Math.min(cx + 100, 1000), Math.min(cy + 100, 1000));
		Camera.Parameters params = camera.getParameters();
		if (params.getMaxNumFocusAreas() > 0) {
			params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
		}
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(params);
		// Cancelling first drops any focus still running, so the new area and callback take over.
		camera.cancelAutoFocus();
		camera.autoFocus(callback);
	}

	/**
	 * The colour matrix of a filter config: its steps, separated by ";", applied in order, then
	 * mixed with the identity by intensity (0 no filter, 1 the whole filter). Null or "" is no filter.
	 */
	public static ColorMatrix filterMatrix(String config, float intensity) {
		ColorMatrix matrix = new ColorMatrix();
		if (config != null && !config.trim().isEmpty()) {
			// postConcat puts each step after those before it, so steps apply left to right; an
			// unknown name throws IllegalArgumentException, and a missing or malformed number
			// throws from the index or the parse.
			for (String step : config.split(";")) {
				String[] args = step.trim().split("\\s+");
				ColorMatrix next = new ColorMatrix();
				switch (args[0]) {
					case "saturation":
						next.setSaturation(Float.parseFloat(args[1]));
						break;
					case "scale":
						next.setScale(Float.parseFloat(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]), 1);
						break;
					case "rotate":
						next.setRotate(Integer.parseInt(args[1]), Float.parseFloat(args[2]));
						break;
					case "offset":
						next.set(new float[]{
							1, 0, 0, 0, Float.parseFloat(args[1]),
							0, 1, 0, 0, Float.parseFloat(args[2]),
							0, 0, 1, 0, Float.parseFloat(args[3]),
							0, 0, 0, 1, 0});
						break;
					default:
						throw new IllegalArgumentException("Unknown filter step: " + step);
				}
				matrix.postConcat(next);
			}
		}
		// getArray hands back the matrix's own array, so the blend below changes matrix itself.
		// With intensity 0.5, offset 40 becomes 0 + (40 - 0) * 0.5 = 20 and a diagonal 1.2 becomes
		// 1.1.
		float[] values = matrix.getArray();
		float[] identity = new ColorMatrix().getArray();
		for (int i = 0; i < values.length; i++) {
			values[i] = identity[i] + (values[i] - identity[i]) * intensity;
		}
		return matrix;
	}

	/** The colour matrix as the shader takes it: a column-major mat4, then the offsets from 0 to 1. */
	private static float[] glFilter(ColorMatrix matrix) {
		// ColorMatrix is 4 rows of 5, row-major, while GL takes a column-major mat4, so entry
		// (row, col) goes to col*4+row; the fifth column's offsets go to 16..19, scaled from
		// 0..255 to 0..1, so 51 becomes 0.2.
		float[] values = matrix.getArray(), gl = new float[20];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				gl[col * 4 + row] = values[row * 5 + col];
			}
			gl[16 + row] = values[row * 5 + 4] / 255f;
		}
		return gl;
	}

	public void setFilterWithConfig(String config) {
		// Parsing comes first, so a bad config throws and leaves the old filter and config in
		// place; the config is kept for takeShot.
		glFilter = glFilter(filterMatrix(config, 1f));
		filterConfig = config;
		requestRender();
	}

	/**
	 * Takes a picture: the camera's JPEG, upright, mirrored when asked and the front camera is on,
	 * cropped to a centred square when full-view fitting is off, and filtered. The callback gets
	 * null when the camera gave no picture.
	 */
	public void takePicture(final CameraCallbacks.PictureCallback callback, Camera.ShutterCallback shutter,
			final String config, final float intensity, final boolean mirror) {
		if (camera == null) {
			callback.onPictureTaken(null);
			return;
		}
		camera.takePicture(shutter, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// The camera stops its preview to take a picture; restarting before the slower
				// processing keeps the view live.
				camera.startPreview();
				callback.onPictureTaken(picture == null ? null : processPicture(picture, config, intensity, mirror));
			}
		});
	}

	/** Takes a picture with the current filter and no shutter. */
	public void takeShot(CameraCallbacks.PictureCallback callback, boolean mirror) {
		takePicture(callback, null, filterConfig, 1f, mirror);
	}

	private Bitmap processPicture(Bitmap picture, String config, float intensity, boolean mirror) {
		android.graphics.Matrix transform = new android.graphics.Matrix();
		// Rotation comes first, then the mirror flips the upright image left to right; a 40x30
		// JPEG turned 90 becomes 30x40.
		transform.postRotate(cameraInfo.orientation);
		if (mirror && cameraForward) {
			transform.postScale(-1, 1);
		}
		int width = picture.getWidth(), height = picture.getHeight(), side = Math.min(width, height);
		Bitmap upright = fitFullView
			? Bitmap.createBitmap(picture, 0, 0, width, height, transform, true)
			: Bitmap.createBitmap(picture, (width - side) / 2, (height - side) / 2, side, side, transform, true);
		// The filter applies only while drawing, so it draws into a new mutable ARGB_8888 bitmap.
		Bitmap result = Bitmap.createBitmap(upright.getWidth(), upright.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix(config, intensity)));
		new Canvas(result).drawBitmap(upright, 0, 0, paint);
		return result;
	}

	/** Records video and audio from the camera into path, as MPEG-4 at the recording size. */
	public void startRecording(String path, RecordStartCallback callback) {
		// Calls keep the order MediaRecorder needs, sources before format, encoders after it, then
		// prepare; unlock must precede setCamera.
		recorder = new MediaRecorder();
		try {
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The recording size is upright; the sensor's frames are turned by its orientation.
			if (cameraInfo.orientation % 180 == 0) {
				recorder.setVideoSize(recordWidth, recordHeight);
			} else {
				recorder.setVideoSize(recordHeight, recordWidth);
			}
			recorder.setOrientationHint(cameraInfo.orientation);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e("camera==>", "Recording failed to start", e);
			// Any failure releases the recorder and locks the camera back so the preview keeps
			// working, and the callback gets false.
			recorder.release();
			recorder = null;
			camera.lock();
			callback.onRecordStarted(false);
			return;
		}
		callback.onRecordStarted(true);
	}

	public void endRecording(RecordEndCallback callback) {
		try {
			// stop throws when no data has come yet; the exception is logged and cleanup still
			// runs.
			recorder.stop();
		} catch (RuntimeException e) {
			Log.e("camera==>", "Recording stopped before any data came", e);
		}
		recorder.release();
		recorder = null;
		camera.lock();
		camera.startPreview();
		callback.onRecordEnded();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		surfaceTexture = new SurfaceTexture(texture[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
		// Camera calls stay on the UI thread, where openCamera runs, so the preview start is
		// posted there.
		post(new Runnable() {
			@Override
			public void run() {
				startPreview();
			}
		});
	}

	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture texture) {
		requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		SurfaceTexture texture = surfaceTexture;
		if (texture == null) {
			return;
		}
		texture.updateTexImage();
		texture.getTransformMatrix(stMatrix);
		// From the view's point to the sensor's: crop to a centred square of the upright frame when
		// fitting is off, undo the front camera's mirror, then turn by the sensor's orientation.
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(viewMatrix, 0, 0.5f, 0.5f, 0);
		Matrix.rotateM(viewMatrix, 0, cameraInfo.orientation, 0, 0, 1);
		Matrix.scaleM(viewMatrix, 0, cameraForward ? -1 : 1, 1, 1);
		if (!fitFullView) {
			int side = Math.min(viewWidth, viewHeight);
			GLES20.glViewport((viewWidth - side) / 2, (viewHeight - side) / 2, side, side);
			boolean turned = cameraInfo.orientation % 180 != 0;
			float uprightWidth = turned ? previewHeight : previewWidth, uprightHeight = turned ? previewWidth : previewHeight;
			// For a 1920x1080 preview on a sensor turned 90, the upright frame is 1080x1920, so x
			// keeps 1 and y scales by 1080/1920 = 0.5625, sampling the centred 1080x1080 square.
			Matrix.scaleM(viewMatrix, 0, Math.min(1, uprightHeight / uprightWidth), Math.min(1, uprightWidth / uprightHeight), 1);
		}
		Matrix.translateM(viewMatrix, 0, -0.5f, -0.5f, 0);
		Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, viewMatrix, 0);
		// One read, so both uniforms come from the same filter.
		float[] filter = glFilter;
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, false, filter, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uOffset"), 1, filter, 16);
		int position = GLES20.glGetAttribLocation(program, "aPos");
		QUAD.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
