/*
 * Drives CameraDemoActivity1 under Robolectric the way a user would, by clicks, swipes, menu items
 * and back presses, then checks the views, the shadow camera and recorder, the saved media and the
 * toasts. Each test registers a back and a front camera first; JpegCamera and FailingRecorder
 * replace the stock shadows only in tests that name them. Helpers reach the camera view's private
 * fields by reflection and idle the main looper so posted work has run. Saved files are counted in
 * the media folder, so the counting tests expect it empty at the start.
 */
package banana.apps.perfectselficamera.applecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import banana.apps.perfectselficamera.applecamera.view.CameraRecordGLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ImageSaver;
import unnamed.StorageHelper;

/** The camera screen's jobs, as a user starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraDemoActivity1Test {

	/** A camera whose pictures are a JPEG of the test's own bitmap (Robolectric's is empty). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set by cameraGivesPicture before start; every takePicture answers with it.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
			// Answers at once on the calling thread, ignoring the shutter and raw callbacks, so
			// the whole picture flow finishes inside the click.
			callback.onPictureTaken(jpeg, null);
		}
	}

	/** A recorder that can't start. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Throws after prepare, sending startRecording down its failure path.
			throw new IllegalStateException("start failed");
		}
	}

	private ActivityController<CameraDemoActivity1> controller;
	private CameraDemoActivity1 activity;

	@Before
	public void addCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	private void start() {
		controller = Robolectric.buildActivity(CameraDemoActivity1.class).setup();
		activity = controller.get();
	}

	/**
	 * Idling the main looper runs whatever the click posted before the test checks.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean highlighted(int id) {
		// A mode label counts as chosen when its text has this colour.
		return ((TextView) activity.findViewById(id)).getCurrentTextColor() == Color.parseColor("#ec8566");
	}

	private int imageOf(int id) {
		// The resource the button's drawable came from, which tells the flash, timer and record
		// states apart.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private CameraRecordGLSurfaceView cameraView() {
		return activity.findViewById(R.id.myGLSurfaceView);
	}

	private Camera camera() {
		// The view's private camera field, read by reflection; it changes on every reopen, so
		// tests fetch it again after a switch or resume.
		return ReflectionHelpers.getField(cameraView(), "camera");
	}

	private static boolean released(Camera camera) {
		return ((ShadowCamera) Shadow.extract(camera)).isReleased();
	}

	private void menuItem(int id) {
		click(R.id.menu);
		// Opens the popup and runs the item as if it were tapped.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
	}

	private static View content(Activity screen) {
		// The first child of the content frame is the view a screen passed to setContentView, here
		// the settings switch or the gallery grid.
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A 40x30 picture, its top 10 rows red and the rest blue, as the camera's JPEG. */
	private static void cameraGivesPicture() {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// x runs 0..399: x % 40 is the column and x / 40 the row, 0..9, so exactly the top 10 rows
		// turn red.
		for (int x = 0; x < 40 * 10; x++) {
			picture.setPixel(x % 40, x / 40, Color.RED);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps colours near enough for the checks' thresholds.
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		JpegCamera.jpeg = out.toByteArray();
	}

	private static void savePhoto(String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(ImageSaver.getMediaDir(), name))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static File[] mediaFiles() {
		return new File(ImageSaver.getMediaDir()).listFiles();
	}

	private static Bitmap onlyPhoto() {
		assertEquals(1, mediaFiles().length);
		return BitmapFactory.decodeFile(mediaFiles()[0].getPath());
	}

	private static boolean isGray(int color) {
		// JPEG shifts channels a little, so a grey pixel may differ by up to 9 per pair.
		return Math.abs(Color.red(color) - Color.green(color)) < 10 && Math.abs(Color.green(color) - Color.blue(color)) < 10;
	}

	private static String lastVideoPath() throws IOException {
		// The activity keeps the last video's path as the text of a file.
		return new String(Files.readAllBytes(new File(CameraDemoActivity1.lastVideoPath).toPath()));
	}

	private void chooseFilter(int position) {
		click(R.id.filter);
		GridView grid = activity.findViewById(R.id.menuLinearLayout);
		assertTrue(grid.isShown());
		// A fresh cell from the adapter; clicking its thumbnail picks the filter at that position.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.img_thumb).performClick();
		idle();
		assertFalse(grid.isShown());
	}

	private void swipe(float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		// A horizontal drag at height 300 over 40 ms, with one move halfway.
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void startsInPhotoModeWithBackCameraAndGalleryThumbnail() throws IOException {
		savePhoto("saved.jpg");
		start();
		assertTrue(visible(R.id.button_capture));
		assertFalse(visible(R.id.button_record));
		assertTrue(highlighted(R.id.txtRectangle));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(released(camera()));
		assertNotNull(((ImageButton) activity.findViewById(R.id.gallery)).getDrawable());
	}

	@Test
	public void galleryThumbnailSkipsAnOtherFileAndClearsForAnUnreadablePhoto() throws IOException {
		// Written before start, this non-image is skipped; the broken JPEG written after start is
		// read on the refresh the video tap triggers, and decoding it yields no bitmap.
		Files.write(new File(ImageSaver.getMediaDir(), "notes.txt").toPath(), new byte[]{1});
		start();
		Files.write(new File(ImageSaver.getMediaDir(), "broken.jpg").toPath(), new byte[]{1});
		click(R.id.video);
		assertNull(((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.gallery)).getDrawable()).getBitmap());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItAgain() {
		start();
		Camera open = camera();
		controller.pause();
		assertTrue(released(open));
		// Pause released the old camera; resume opens a new one, which camera() fetches afresh.
		controller.resume();
		assertFalse(released(camera()));
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void timerCyclesAndDelaysThePicture() {
		ShadowChoreographer.setPaused(true); // the countdown's frames must not move the clock on
		cameraGivesPicture();
		start();
		click(R.id.timer);
		assertEquals(R.drawable.camera_selector_time_3s, imageOf(R.id.timer));
		activity.findViewById(R.id.button_capture).performClick();
		assertEquals("3", text(R.id.time_set));
		// At 2.9 s nothing is saved; the last 100 ms completes the three-second countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, mediaFiles().length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, mediaFiles().length);
		click(R.id.timer);
		assertEquals(R.drawable.camera_selector_time_5s, imageOf(R.id.timer));
		click(R.id.timer);
		assertEquals(R.drawable.camera_selector_time_none, imageOf(R.id.timer));
	}

	@Test
	public void flashCyclesAndReachesTheCameraAtCapture() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		start();
		click(R.id.flash);
		assertEquals(R.drawable.camera_selector_flash_light_on, imageOf(R.id.flash));
		click(R.id.button_capture);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
		click(R.id.flash);
		assertEquals(R.drawable.camera_selector_flash_light_off, imageOf(R.id.flash));
		click(R.id.flash);
		assertEquals(R.drawable.camera_selector_flash_light_auto, imageOf(R.id.flash));
	}

	@Test
	public void tapsAndSwipesSwitchModes() {
		start();
		click(R.id.video);
		assertTrue(visible(R.id.button_record));
		assertFalse(visible(R.id.button_capture));
		click(R.id.Square);
		assertTrue(highlighted(R.id.txtSquare));
		click(R.id.Rectangle);
		// A leftward swipe from rectangle selects square; two rightward swipes from square reach
		// video.
		swipe(300, 50);
		assertTrue(highlighted(R.id.txtSquare));
		swipe(50, 300);
		swipe(50, 300);
		assertTrue(highlighted(R.id.txtvideo));
		assertTrue(visible(R.id.button_record));
	}

	@Test
	public void switchCameraOpensTheOtherCamera() {
		start();
		Camera back = camera();
		click(R.id.img_switch_camera);
		assertTrue(released(back));
		// Ids come from addCameras: 1 is the front camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(R.id.img_switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void tapFocusesThereAndFailedFocusFallsBackToContinuousVideo() {
		start();
		ShadowCamera.ShadowParameters params = Shadow.extract(camera().getParameters());
		// One focus area and both modes let focusAtPoint set its area and auto mode.
		params.setMaxNumFocusAreas(1);
		params.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		CameraRecordGLSurfaceView view = cameraView();
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, view.getHeight() / 2f, 0));
		ShadowCamera camera = Shadow.extract(camera());
		assertTrue(camera.hasRequestedAutoFocus());
		// The back sensor is turned 90 degrees: a quarter across the view is a quarter down the sensor.
		Rect area = camera().getParameters().getFocusAreas().get(0).rect;
		// x 0.25, y 0.5 turn once into 0.5, 0.75, which map to 0 and 500 on the -1000..1000 scale.
		assertEquals(0, area.centerX());
		assertEquals(500, area.centerY());
		// A failed focus reports false, which the activity answers with continuous-video focus.
		camera.invokeAutoFocusCallback(false, camera());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera().getParameters().getFocusMode());
	}

	@Test
	public void menuTogglesTheGridOverlay() {
		start();
		menuItem(R.id.grid);
		assertTrue(visible(R.id.gridimg));
		menuItem(R.id.grid);
		assertFalse(visible(R.id.gridimg));
	}

	@Test
	public void filterAndHideButtonsActThroughTheAd() {
		start();
		click(R.id.filter);
		assertTrue(visible(R.id.fil_layout));
		// Capture stays disabled while the filter grid is open.
		assertFalse(enabled(R.id.button_capture));
		click(R.id.hide);
		assertFalse(visible(R.id.fil_layout));
		assertTrue(enabled(R.id.button_capture));
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void photoIsSavedUprightWithTheChosenFilterAndShownInTheGallery() {
		cameraGivesPicture();
		start();
		chooseFilter(1); // saturation 0
		click(R.id.button_capture);
		Bitmap photo = onlyPhoto();
		// The 40x30 JPEG turned by the back camera's 90 comes out 30x40.
		assertEquals(30, photo.getWidth());
		assertEquals(40, photo.getHeight());
		// Pixel (25, 20) lies in the band the red rows turned into, (3, 20) in the blue; both are
		// grey under saturation 0.
		assertTrue(isGray(photo.getPixel(3, 20)));
		assertTrue(isGray(photo.getPixel(25, 20)));
		assertTrue(enabled(R.id.button_capture));
		assertNotNull(((ImageButton) activity.findViewById(R.id.gallery)).getDrawable());
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void frontCameraPhotoIsMirrored() {
		cameraGivesPicture();
		start();
		click(R.id.img_switch_camera);
		click(R.id.button_capture);
		Bitmap photo = onlyPhoto();
		// Turned by 270 degrees the red top rows become the left columns; mirrored, the right ones.
		assertTrue(Color.red(photo.getPixel(25, 20)) > 200);
		assertTrue(Color.blue(photo.getPixel(5, 20)) > 200);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void squareModeSavesASquarePhoto() {
		cameraGivesPicture();
		start();
		click(R.id.Square);
		click(R.id.button_capture);
		// The centred 30x30 crop of the 40x30 picture stays 30x30 after turning.
		assertEquals(30, onlyPhoto().getWidth());
		assertEquals(30, onlyPhoto().getHeight());
	}

	@Test
	public void emptyPictureSaysTakePictureFailedAndGivesControlsBack() {
		start();
		// Without JpegCamera the shadow camera hands back no usable picture, so the view's
		// callback gets null.
		click(R.id.button_capture);
		assertEquals("Take picture failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mediaFiles().length);
		assertTrue(enabled(R.id.button_capture));
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void videoShotSavesAFilteredPhoto() {
		cameraGivesPicture();
		start();
		click(R.id.video);
		chooseFilter(1); // saturation 0
		// The shot uses the filter chosen in the grid, without a shutter.
		click(R.id.video_tack_shot);
		assertEquals("Take Shot success!", ShadowToast.getTextOfLatestToast());
		assertTrue(isGray(onlyPhoto().getPixel(25, 20)));
	}

	@Test
	public void recordButtonRecordsIntoTheMediaFolder() throws IOException {
		start();
		click(R.id.video);
		click(R.id.button_record);
		ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(cameraView(), "recorder"));
		// The view's recorder field holds the live recorder while recording.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String path = recorder.getOutputPath();
		// Saved as rec_ plus digits in the media folder.
		assertTrue(path, path.matches(ImageSaver.getMediaDir() + "/rec_\\d+\\.mp4"));
		assertEquals(R.drawable.camera_selector_video_recording, imageOf(R.id.button_record));
		assertEquals(path, lastVideoPath());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:00:03", text(R.id.videotimer));

		click(R.id.button_record);
		// Stopping releases the recorder, so its shadow reports the released state.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("Recording is complete and stored as " + path, ShadowToast.getTextOfLatestToast());
		assertTrue(enabled(R.id.img_switch_camera));
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void recorderThatCantStartSaysErrorAndKeepsTheLastPath() throws IOException {
		// A known earlier path, so the test can see that a failed start leaves it in place.
		StorageHelper.saveText("earlier.mp4", CameraDemoActivity1.lastVideoPath);
		start();
		click(R.id.video);
		click(R.id.button_record);
		// A failed start shows Error and leaves the timer at 00:00.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals("00:00", text(R.id.videotimer));
		assertEquals("earlier.mp4", lastVideoPath());
		click(R.id.button_record); // a new try, not a stop
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreSettingsSwitchesTheShutterSound() {
		start();
		menuItem(R.id.more_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraSetting.class.getName(), settings.getComponent().getClassName());
		View soundSwitch = content(Robolectric.buildActivity(CameraSetting.class, settings).setup().get());
		// Turning sound on makes the next capture play the shutter click once; turning it off
		// leaves the count at 1.
		soundSwitch.performClick();
		click(R.id.button_capture);
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
		soundSwitch.performClick();
		click(R.id.button_capture);
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
	}

	@Test
	public void galleryShowsOneCellPerSavedPhotoOrVideo() throws IOException {
		start();
		click(R.id.gallery);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		// The gallery reads the folder only when built, so the same intent is built again after
		// the files are added.
		assertEquals(0, ((GridView) content(Robolectric.buildActivity(CustomGallaryView.class, gallery).setup().get())).getCount());
		savePhoto("a.jpg");
		savePhoto("b.jpg");
		new File(ImageSaver.getMediaDir(), "rec_1.mp4").createNewFile();
		assertEquals(3, ((GridView) content(Robolectric.buildActivity(CustomGallaryView.class, gallery).setup().get())).getCount());
	}

	@Test
	public void backClosesTheFilterGridThenExits() {
		start();
		click(R.id.filter);
		// The first back only closes the filter grid and starts nothing; the second starts
		// ExitActivity.
		activity.onBackPressed();
		assertFalse(visible(R.id.fil_layout));
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onBackPressed();
		Intent exit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
		// Building it runs onCreate, where ExitActivity finishes itself.
		assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
	}

	@Test
	public void privacyViewOpensThePolicyPage() {
		start();
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
		// The first view whose text matches is the privacy link.
		views.get(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.example/privacy-policy.html", intent.getDataString());
	}
}
