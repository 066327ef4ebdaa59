/*
 * Runs a camera screen over a filtered preview view, with three capture pages held in a
 * ViewFlipper: video (child 0), full-frame photo (child 1) and square photo (child 2). onCreate
 * wires every listener. Horizontal flings pass through dispatchTouchEvent to a GestureDetector,
 * and taps on the mode labels reach the same showVideoMode, showPhotoMode and showSquareMode
 * methods, which choose which buttons are visible. A photo capture locks the controls, runs a
 * countdown and then posts captureTask, which saves the filtered picture and unlocks the controls.
 * RecordClickListener toggles recording and drives a count-up timer. The static galleryButton and
 * appContext let the static refreshGalleryThumbnail show the latest media file after each save,
 * mode change or resume.
 */
package banana.apps.perfectselficamera.applecamera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import banana.apps.perfectselficamera.applecamera.view.CameraRecordGLSurfaceView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.AppSession;
import unnamed.BaseActivity;
import unnamed.CameraCallbacks;
import unnamed.FilterConfigs;
import unnamed.ImageSaver;
import unnamed.StorageHelper;
import unnamed.ToastHelper;

/**
 * Suppresses deprecation warnings, since the class relies on android.hardware.Camera constants and
 * the single-argument GestureDetector constructor.
 */
@SuppressWarnings("deprecation")
public class CameraDemoActivity1 extends BaseActivity implements
		PopupMenu.OnMenuItemClickListener {

	/**
	 * Static so that the static refreshGalleryThumbnail can set its image. initViews reassigns it
	 * in each onCreate, so it refers to the button of the most recently created activity.
	 */
	static ImageButton galleryButton;        //gallery :ImageButton
	ImageButton menuButton;            //menu:ImageButton
	ImageButton timerButton;        //timerButton:ImageButton
	ImageButton flashButton;
	/**
	 * Holds the label that the running countdown writes to; startCountdown sets it on every step,
	 * and the recursive call reuses it.
	 */
	TextView countdownLabel = null;    //label values for timer
	ImageView gridImage;            //display grid on camera view
	/**
	 * A new fade is created for each countdown step, so this field always holds the step that is
	 * currently running.
	 */
	Animation fadeAnimation;        //Countdown animation
	ImageButton videoShotButton;
	TextView videoLabel;
	TextView squareLabel;
	TextView rectangleLabel;
	TextView timeSetLabel;
	TextView videoTimer;
	ImageButton hideButton;
	ImageButton filterButton;
	RelativeLayout videoLayout;
	RelativeLayout squareLayout;
	RelativeLayout rectangleLayout;
	GridView filterGrid;
	LinearLayout filterLayout;
	LinearLayout hideLayout;
	RelativeLayout bottomLayout;
	ImageButton switchCameraButton, captureButton, recordButton;
	/**
	 * Static context that refreshGalleryThumbnail uses to open photo files through the content
	 * resolver. It is set in onCreate and again in onResume, so it tracks the activity that is
	 * currently showing.
	 */
	public static Context appContext;

	/**
	 * Points at this activity from onCreate onward, after the button listeners have been wired.
	 */
	public static CameraDemoActivity1 instance = null;
	/**
	 * The file under the storage root into which StorageHelper.saveText writes the path of each
	 * recording that starts successfully.
	 */
	public static String lastVideoPath = StorageHelper.getRootDir() + "/lastVideoPath.txt";

	/**
	 * timerMode cycles 0, 1, 2 on each tap of the timer button, and timerSeconds follows it as 0,
	 * 3, 5; the capture delay and the countdown both read timerSeconds.
	 */
	private int timerMode = 0;
	private int timerSeconds = 0;
	private String currentFilter;
	/**
	 * 0 is auto, 1 is on and 2 is off. The value changes only on devices that report a camera
	 * flash, and it is read before every capture and at the start of each recording.
	 */
	private int flashMode = 0;
	private boolean flashSupported;
	/**
	 * 1 while disableControls is in effect; dispatchTouchEvent then withholds events from the
	 * gesture detector, so pages can't be flung mid-capture or while the filter grid is open.
	 */
	private int touchLocked = 0;
	private int countdownValue = 0;
	/**
	 * Counted up once per recordTimer tick and reset to 0 whenever recording stops or fails to
	 * start.
	 */
	private int recordSeconds = 0;
	private ViewFlipper viewFlipper = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Start at 1, the photo page that onCreate opens on; each holds the flipper child index after
	 * the last fling in its direction.
	 */
	int previousPage = 1;
	int nextPage = 1;
	/**
	 * A new Handler is created on every capture tap and used only to post captureTask after the
	 * timer delay.
	 */
	Handler handler;
	private CameraRecordGLSurfaceView cameraView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Count-up timer for the video label, created in onCreate and started only when recording
	 * actually begins.
	 */
	CountDownTimer recordTimer;
	/**
	 * Re-read from preferences on every shot, so a change made in the settings screen applies to
	 * the next capture.
	 */
	Boolean soundEnabled;

	/******************* 	Created Filters *******************/

	Integer[] filterThumbs = {
		R.drawable.thumb_filter_1, R.drawable.thumb_filter_2, R.drawable.thumb_filter_9, R.drawable.thumb_filter_10, R.drawable.thumb_filter_11,
		R.drawable.thumb_filter_12, R.drawable.thumb_filter_13, R.drawable.thumb_filter_14, R.drawable.thumb_filter_19,
		R.drawable.thumb_filter_20, R.drawable.thumb_filter_21, R.drawable.thumb_filter_22, R.drawable.thumb_filter_23, R.drawable.thumb_filter_24,
		R.drawable.thumb_filter_25, R.drawable.thumb_filter_26, R.drawable.thumb_filter_27, R.drawable.thumb_filter_28, R.drawable.thumb_filter_29,
		R.drawable.thumb_filter_30, R.drawable.thumb_filter_31, R.drawable.thumb_filter_32, R.drawable.thumb_filter_33, R.drawable.thumb_filter_34,
		R.drawable.thumb_filter_35, R.drawable.thumb_filter_36, R.drawable.thumb_filter_37, R.drawable.thumb_filter_38, R.drawable.thumb_filter_39,
		R.drawable.thumb_filter_40, R.drawable.thumb_filter_41, R.drawable.thumb_filter_42, R.drawable.thumb_filter_43, R.drawable.thumb_filter_44, R.drawable.thumb_filter_45,
		R.drawable.thumb_filter_46, R.drawable.thumb_filter_47, R.drawable.thumb_filter_48, R.drawable.thumb_filter_49, R.drawable.thumb_filter_50, R.drawable.thumb_filter_51,
		R.drawable.thumb_filter_52, R.drawable.thumb_filter_53, R.drawable.thumb_filter_54, R.drawable.thumb_filter_55, R.drawable.thumb_filter_56, R.drawable.thumb_filter_57,
		R.drawable.thumb_filter_58, R.drawable.thumb_filter_59, R.drawable.thumb_filter_60, R.drawable.thumb_filter_61, R.drawable.thumb_filter_62, R.drawable.thumb_filter_63,
		R.drawable.thumb_filter_64, R.drawable.thumb_filter_65, R.drawable.thumb_filter_66, R.drawable.thumb_filter_67, R.drawable.thumb_filter_68, R.drawable.thumb_filter_69,
		R.drawable.thumb_filter_70, R.drawable.thumb_filter_71, R.drawable.thumb_filter_72, R.drawable.thumb_filter_73, R.drawable.thumb_filter_74,
		R.drawable.thumb_filter_75, R.drawable.thumb_filter_76, R.drawable.thumb_filter_77, R.drawable.thumb_filter_78, R.drawable.thumb_filter_79,
		R.drawable.thumb_filter_80, R.drawable.thumb_filter_81, R.drawable.thumb_filter_82, R.drawable.thumb_filter_83, R.drawable.thumb_filter_84, R.drawable.thumb_filter_85,
		R.drawable.thumb_filter_86, R.drawable.thumb_filter_87, R.drawable.thumb_filter_88, R.drawable.thumb_filter_89, R.drawable.thumb_filter_90, R.drawable.thumb_filter_91,
		R.drawable.thumb_filter_92, R.drawable.thumb_filter_93, R.drawable.thumb_filter_94, R.drawable.thumb_filter_95, R.drawable.thumb_filter_96, R.drawable.thumb_filter_97,
		R.drawable.thumb_filter_98, R.drawable.thumb_filter_99, R.drawable.thumb_filter_100, R.drawable.thumb_filter_101, R.drawable.thumb_filter_102, R.drawable.thumb_filter_103,
		R.drawable.thumb_filter_104};

	/**
	 * View.post runs the toast on the main thread, so camera callbacks can call this whatever
	 * thread they arrive on.
	 */
	private void showToast(final String message) {
		cameraView.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.show(CameraDemoActivity1.this, message);
			}
		});
	}

	/**
	 * Maps each grid position to a thumbnail drawable. The same position also indexes
	 * FilterConfigs.configs, so the thumbnail order must match the config order, and configs needs
	 * at least as many entries as thumbIds.
	 */
	public class FilterAdapter extends BaseAdapter {

		private final Integer[] thumbIds;

		public FilterAdapter(Integer[] thumbIds) {
			this.thumbIds = thumbIds;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Recycled cells are reused; a new cell is inflated only when the grid passes none.
			if (convertView == null) {
				convertView = ViewGroup.inflate(parent.getContext(), R.layout.item_image, null);
			}

			ImageView imageView = convertView.findViewById(R.id.img_thumb);
			imageView.setImageResource(thumbAt(position));

			// The click listener is replaced on every bind, so a recycled cell picks up its new
			// position instead of the one it was first built for.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Applies the filter to the live preview and keeps its config string so that
					// captureTask passes the same filter to takePicture. showCaptureControls then
					// closes the grid.
					cameraView.setFilterWithConfig(FilterConfigs.configs[position]);
					currentFilter = FilterConfigs.configs[position];
					showCaptureControls();
				}
			});

			return convertView;
		}

		private int thumbAt(int index) {
			return thumbIds[index];
		}

		@Override
		public int getCount() {
			// The thumbnail count sets the grid size; configs beyond this count are never
			// reachable.
			return thumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return thumbIds[position];

		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Replaced by a freshly loading ad each time one is closed, because every onAdClosed handler
	 * calls loadInterstitialAd.
	 */
	InterstitialAd interstitialAd;

	/**
	 * Creates a new ad and starts loading it. Until loading completes, isLoaded stays false and
	 * the gated buttons perform their action straight away.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.inst_placement));
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
		interstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Order matters: the layout is set before initViews looks up views, and appContext is set
	 * before refreshGalleryThumbnail uses it to open photo files.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main1);

		prefs = getSharedPreferences("MyPREFERENCES", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		appContext = this;

		loadInterstitialAd();

		initViews();

		refreshGalleryThumbnail();

		// Opens on the photo page, flipper child 1, matching the initial previousPage and nextPage
		// values.
		showPhotoMode();

		// 		Setup the grid view
		final FilterAdapter imageAdapter = new FilterAdapter(filterThumbs);
		filterGrid.setAdapter(imageAdapter);

		// Create a timer for video recording
		recordTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {

			// With a Long.MAX_VALUE duration the timer does not finish in practice, so ticks keep
			// counting up until cancel is called; each tick adds one second.
			public void onTick(long millisUntilFinished) {
				recordSeconds++;

				int minutes = recordSeconds / 60;
				int hours = minutes / 60;
				minutes = minutes % 60;

				// The label reads hours:minutes:seconds. For example, 3725 s gives 62 minutes,
				// which makes 1 hour and 2 minutes, plus 5 seconds, so the label reads "1:02:05".
				videoTimer.setText(String.format("%d:%02d:%02d", hours, minutes, recordSeconds % 60));
			}

			// cancel() does not trigger onFinish, so the stop and failure paths reset the counter
			// and the label themselves.
			public void onFinish() {
				videoTimer.setText("00:00");
				recordSeconds = 0;
			}
		};

		/************* Timer Initialization  ************/

		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cycles off, 3 s, 5 s, then back to off, updating the button icon to match.
				if (timerMode == 0) {
					timerMode++;
					timerSeconds = 3;
					timerButton.setImageResource(R.drawable.camera_selector_time_3s);
				} else if (timerMode == 1) {
					timerMode++;
					timerSeconds = 5;
					timerButton.setImageResource(R.drawable.camera_selector_time_5s);
				} else {
					timerMode = 0;
					timerSeconds = 0;
					timerButton.setImageResource(R.drawable.camera_selector_time_none);
				}
			}
		});

		/*********** Flash Mode initialization *************/

		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flash feature is checked on every tap. Without a flash the tap does nothing
				// and flashMode stays 0, so captures use auto flash.
				flashSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

				if (flashSupported) {
					// Cycles auto, on, off, then back to auto.
					if (flashMode == 0) {
						flashMode = 1;
						flashButton.setImageResource(R.drawable.camera_selector_flash_light_on);
					} else if (flashMode == 1) {
						flashMode = 2;
						flashButton.setImageResource(R.drawable.camera_selector_flash_light_off);
					} else {
						flashMode = 0;
						flashButton.setImageResource(R.drawable.camera_selector_flash_light_auto);
					}
				}
			}
		});

		/*************** Popup Menu Initialization *************/

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopup(view);
			}
		});

		/*************** filterButton Initialisation *******************/

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When an ad is ready, the grid opens only after the ad is closed, and that close
				// also loads the next ad. Otherwise the grid opens at once.
				if (interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						public void onAdClosed() {
							super.onAdClosed();
							loadInterstitialAd();
							showFilterGrid();
						}
					});
					interstitialAd.show();
				} else {
					showFilterGrid();
				}

			}
		});

		/*************** hideButton Initialisation *******************/

		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same ad gating as the filter button, but returns to the capture
				// controls.
				if (interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						public void onAdClosed() {
							super.onAdClosed();
							loadInterstitialAd();
							showCaptureControls();
						}
					});
					interstitialAd.show();
				} else {
					showCaptureControls();
				}

			}
		});

		instance = this;

		/*************** switchCameraButton Initialization *****************/

		switchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the same ad gating; the camera switches only after a shown ad is closed.
				if (interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						public void onAdClosed() {
							super.onAdClosed();
							loadInterstitialAd();
							cameraView.switchCamera();
						}
					});
					interstitialAd.show();
				} else {
					cameraView.switchCamera();
				}
			}
		});

		// Sets the recording size to 480x640. The still picture size is set separately at the end
		// of onCreate.
		cameraView.setRecordingSize(480, 640);
		// Keeping the surface below the window but marking it as a media overlay lets the window's
		// buttons draw above the preview.
		cameraView.setZOrderOnTop(false);
		cameraView.setZOrderMediaOverlay(true);
		// The creation result is only logged; a failure does not change the UI.
		cameraView.setOnCreateCallback(new CameraCallbacks.CreateCallback() {
			@Override
			public void onCreated(boolean success) {
				if (success) {
					Log.i("camera==>", "view success");
				} else {
					Log.e("camera==>", "view unsuccess");
				}
			}
		});


		/************** Take Picture ***************/

		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("Taking Picture...");
				// Locks touches and most buttons; only captureTask's callback unlocks them,
				// whether the capture succeeds or fails.
				disableControls();
				soundEnabled = prefs.getBoolean("sound_enable", false);

				if (soundEnabled) {
					new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
				}

				// Maps flashMode to the camera's flash constant: 1 is on, 2 is off and anything
				// else is auto.
				if (flashMode == 1) {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_ON);
				} else if (flashMode == 2) {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_OFF);
				} else {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_AUTO);
				}

				// The visual countdown uses the same timerSeconds as the delay below, one second
				// per step, so the label clears at about the moment captureTask runs.
				startCountdown(timeSetLabel, timerSeconds);

				handler = new Handler();
				// Delay is timerSeconds times 1000, so 5 seconds gives 5000 ms, and 0 posts the
				// task to run at once.
				handler.postDelayed(captureTask, timerSeconds * 1000);
			}
		});

		/************** Record Video ***************/

		recordButton.setOnClickListener(new RecordClickListener());

		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVideoMode();
			}
		});

		squareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSquareMode();
			}
		});

		rectangleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoMode();
			}
		});

		/*************** Display Thumbnail ****************/

		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the gallery screen; CLEAR_TOP reuses an existing instance in the task
				// rather than stacking another one.
				Intent galleryIntent = new Intent(CameraDemoActivity1.this, CustomGallaryView.class);
				galleryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(galleryIntent);
			}
		});

		/************** Video Take Shot *********************/

		videoShotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A still frame taken from video mode. Unlike the photo capture it neither locks
				// the controls nor waits for a timer.
				showToast("Taking Shot...");

				soundEnabled = prefs.getBoolean("sound_enable", false);

				if (soundEnabled) {
					new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
				}

				if (flashMode == 1) {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_ON);
				} else if (flashMode == 2) {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_OFF);
				} else {
					cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_AUTO);
				}

				cameraView.takeShot(new CameraCallbacks.PictureCallback() {
					@Override
					public void onPictureTaken(final Bitmap bmp) {
						// The save and the thumbnail refresh are moved to the UI thread because
						// refreshGalleryThumbnail updates a view; the success toast is posted
						// right away, not after the save.
						if (bmp != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageSaver.saveBitmap(bmp, CameraDemoActivity1.this);
									refreshGalleryThumbnail();
								}
							});
							showToast("Take Shot success!");
						} else {
							showToast("Take Shot failed!");
						}
					}
				}, false);
			}
		});

		cameraView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN starts focusing. Returning true consumes every event so the
				// view keeps receiving the gesture.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						Log.i("camera==>", String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
						// Tap coordinates are normalised to 0 to 1 across the view; for example, a
						// tap at (540, 960) on a 1080x1920 view gives (0.5, 0.5).
						final float pointX = event.getX() / cameraView.getWidth();
						final float pointY = event.getY() / cameraView.getHeight();
						cameraView.focusAtPoint(pointX, pointY, new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								if (success) {
									Log.e("camera==>", String.format("Focus OK, pos: %g, %g", pointX, pointY));
								} else {
									Log.e("camera==>", String.format("Focus failed, pos: %g, %g", pointX, pointY));
									// After a failed tap-to-focus the camera falls back to
									// continuous video focus.
									cameraView.getCameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
								}
							}
						});
					}
					break;
					case MotionEvent.ACTION_UP:
						break;
				}
				return true;
			}
		});

		cameraView.setPictureSize(600, 800, true);
	}

	/**
	 * Opens the privacy policy page in a viewer app through ACTION_VIEW.
	 */
	public void privacy_policy(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW,
			Uri.parse("http://apps.example/privacy-policy.html")));
	}

	/**
	 * The camera view's state listener is cleared before the view is paused; onResume resumes the
	 * view but does not set a listener again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		AppSession.getInstance().pause();
		Log.i("camera==>", "activity onPause...");

		cameraView.setCameraStateListener(null);
		cameraView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-points the static context at this activity and refreshes the thumbnail, so media
		// saved or removed while the screen was away is reflected.
		appContext = this;
		cameraView.onResume();
		refreshGalleryThumbnail();
	}

	/******************** Popup Menu Creation *********************/

	public void showPopup(View v) {
		// Reads the private mPopup field of the PopupMenu and calls setForceShowIcon(true) on the
		// helper it holds, so the grid toggle's icon is shown. Any exception is only printed, and
		// the menu still opens.
		PopupMenu popup = new PopupMenu(this, v);
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MenuInflater inflater = popup.getMenuInflater();
		popup.setOnMenuItemClickListener(this);
		inflater.inflate(R.menu.setting, popup.getMenu());
		// Assumes item 0 of the settings menu is the grid toggle; its icon reflects whether the
		// grid overlay is currently visible.
		if (gridImage.getVisibility() == RelativeLayout.VISIBLE)
			popup.getMenu().getItem(0).setIcon(R.drawable.carema_index_menu_dialog_btn_switch_on);
		else
			popup.getMenu().getItem(0).setIcon(R.drawable.carema_index_menu_dialog_btn_switch_off);

		popup.show();
	}

	/**
	 * A fling changes pages when vertical drift is at most 250 px, horizontal travel exceeds 120
	 * px and horizontal speed exceeds 200 px/s. For example, moving from x=600 to x=400 with 50 px
	 * of drift at -900 px/s goes to the next page. Any exception is logged and the gesture
	 * ignored, and false is always returned.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) <= 250) {
					if ((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200) {
						// The child index is read after showNext(), and that index is what is
						// passed to showPageAt.
						viewFlipper.setInAnimation(slideInFromRightAnimation());
						viewFlipper.setOutAnimation(slideOutToLeftAnimation());
						// ViewFlipper wraps around, so a next-fling from the square page (2) lands
						// on video (0) and a previous-fling from video lands on square.
						viewFlipper.showNext();
						nextPage = viewFlipper.getDisplayedChild();
						showPageAt(nextPage);

					} else if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
						viewFlipper.setInAnimation(slideInFromLeftAnimation());
						viewFlipper.setOutAnimation(slideOutToRightAnimation());
						viewFlipper.showPrevious();
						previousPage = viewFlipper.getDisplayedChild();
						// Uses the same index-to-mode mapping as showPageAt; the mode methods set
						// the flipper to that child again.
						onFlipperPageShownRight(previousPage);
					}
				}
			} catch (Exception e) {
				Log.w("TAG", FlingListener.class.getSimpleName() + ": onFling(): unexpected exception, gesture ignored: ", e);
			}
			return false;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The grid item toggles the overlay in place; more_settings opens the settings screen,
		// where the sound preference read before each capture is stored.
		switch (item.getItemId()) {
			case R.id.grid:
				toggleGrid(item);
				return true;
			case R.id.more_settings:
				Intent intent = new Intent(CameraDemoActivity1.this, CameraSetting.class);
				startActivity(intent);
				return true;
			default:
				return false;
		}

	}

	public void toggleGrid(MenuItem item) {
		Log.i("5==>", "" + gridImage.getVisibility());
		// Keeps the menu icon and the grid overlay in step, the same state that showPopup reads
		// when it sets the icon.
		if (gridImage.getVisibility() == RelativeLayout.VISIBLE) {
			item.setIcon(R.drawable.carema_index_menu_dialog_btn_switch_off);
			gridImage.setVisibility(RelativeLayout.GONE);
		} else {
			item.setIcon(R.drawable.carema_index_menu_dialog_btn_switch_on);
			gridImage.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/******************** Display Timer for 3 sec and 5 sec mode ***************/

	private void startCountdown(TextView label, final int seconds) {
		// Each step shows the number, fades it out over 1000 ms and then recurses with one less.
		// With 3 the label shows 3, 2, 1, and the call with 0 clears it, about 3 s in all.
		countdownLabel = label;

		if (seconds == 0) {
			countdownLabel.setText("");
		} else {
			countdownLabel.setText(String.valueOf(seconds));
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(1000);
			countdownValue = seconds;
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					startCountdown(countdownLabel, seconds - 1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			countdownLabel.startAnimation(fadeAnimation);
		}
	}

	/**
	 * Index 0 is video, 1 is photo and 2 is square; any other value changes nothing.
	 */
	public void onFlipperPageShownRight(final int pageID) {
		if (pageID == 0) {
			Log.i("flipper==>", pageID + " --right0");
			showVideoMode();
		} else if (pageID == 1) {
			Log.i("flipper==>", pageID + " --right1");
			showPhotoMode();
		} else if (pageID == 2) {
			Log.i("flipper==>", pageID + " --right2");
			showSquareMode();
		}
	}

	public void showPageAt(int screenPosition) {

		// Uses the same mapping, called after a next-fling; it also lets a caller jump straight to
		// a page.
		if (screenPosition == 0) {
			showVideoMode();
		} else if (screenPosition == 1) {
			showPhotoMode();
		} else if (screenPosition == 2) {
			showSquareMode();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first, so child views receive every touch. The returned value comes only from
		// the gesture detector, and only while controls are unlocked.
		super.dispatchTouchEvent(ev);
		if (touchLocked == 0) {
			return gestureDetector.onTouchEvent(ev);
		}
		return false;
	}

	/**
	 * RELATIVE_TO_PARENT values are fractions of the parent's size. Here the view starts one full
	 * width to the right and slides to 0 over 500 ms, speeding up.
	 */
	private Animation slideInFromRightAnimation() {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	private Animation slideOutToLeftAnimation() {
		// Moves the outgoing page from 0 to one full width to the left; it pairs with the slide in
		// from the right for a next-fling.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	private Animation slideInFromLeftAnimation() {
		// Starts one full width to the left and slides to 0; it pairs with the slide out to the
		// right for a previous-fling.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	private Animation slideOutToRightAnimation() {
		// Moves the outgoing page from 0 to one full width to the right.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	/***************************************************************/
	/* 				View Switch for Photo/Video/Square				*/
	/***************************************************************/

	public void showVideoMode() {
		// Setting the child here keeps the flipper in line when the mode is chosen by tapping a
		// label instead of flinging. Video mode hides the timer, the menu and the capture button,
		// and shows the record and video-shot buttons and the elapsed-time label.
		viewFlipper.setDisplayedChild(0);
		videoTimer.setVisibility(View.VISIBLE);
		timerButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);
		captureButton.setVisibility(View.GONE);
		recordButton.setVisibility(View.VISIBLE);
		videoShotButton.setVisibility(View.VISIBLE);
		cameraView.setFitFullView(true);
		videoLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.carema_video_icon_point_red, 0, 0);
		rectangleLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		squareLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		videoLabel.setTextColor(Color.parseColor("#ec8566"));
		rectangleLabel.setTextColor(Color.WHITE);
		squareLabel.setTextColor(Color.WHITE);
		refreshGalleryThumbnail();
	}

	public void showPhotoMode() {
		// Photo mode shows the timer, menu and capture buttons; its label gets the red point and
		// the accent colour.
		viewFlipper.setDisplayedChild(1);
		videoTimer.setVisibility(View.GONE);
		timerButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.GONE);
		captureButton.setVisibility(View.VISIBLE);
		videoShotButton.setVisibility(View.GONE);
		cameraView.setFitFullView(true);
		rectangleLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.carema_video_icon_point_red, 0, 0);
		squareLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		videoLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		videoLabel.setTextColor(Color.WHITE);
		rectangleLabel.setTextColor(Color.parseColor("#ec8566"));
		squareLabel.setTextColor(Color.WHITE);
		refreshGalleryThumbnail();
	}

	public void showSquareMode() {
		viewFlipper.setDisplayedChild(2);
		videoTimer.setVisibility(View.GONE);
		timerButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.GONE);
		captureButton.setVisibility(View.VISIBLE);
		videoShotButton.setVisibility(View.GONE);
		// The square page is the only mode that turns fit-full-view off.
		cameraView.setFitFullView(false);

		squareLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.carema_video_icon_point_red, 0, 0);
		rectangleLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		videoLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_selector_filter_page_point, 0, 0);
		videoLabel.setTextColor(Color.WHITE);
		rectangleLabel.setTextColor(Color.WHITE);
		squareLabel.setTextColor(Color.parseColor("#ec8566"));

		refreshGalleryThumbnail();
	}

	public void showFilterGrid() {
		// disableControls also sets touchLocked, so the pages can't be flung while the filter grid
		// covers the mode labels and the bottom bar.
		disableControls();
		videoLayout.setVisibility(View.GONE);
		squareLayout.setVisibility(View.GONE);
		rectangleLayout.setVisibility(View.GONE);
		filterGrid.setVisibility(View.VISIBLE);
		filterLayout.setVisibility(View.VISIBLE);
		hideLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
	}

	public void showCaptureControls() {
		// Reverses showFilterGrid step for step and unlocks the controls again.
		enableControls();
		videoLayout.setVisibility(View.VISIBLE);
		squareLayout.setVisibility(View.VISIBLE);
		rectangleLayout.setVisibility(View.VISIBLE);
		filterGrid.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		hideLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	public static Bitmap videoThumbnail(String path) {
		// Produces a small micro-kind frame from the video; this comes back null if no frame can
		// be extracted, and the button then shows no image.
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
	}

	private static Bitmap loadUriThumbnail(Uri uri, Context context) {
		Bitmap bitmap = null;
		ParcelFileDescriptor parcelFileDescriptor = null;

		try {
			// Opens the URI read-only through the content resolver. The finally block closes the
			// descriptor whether decoding succeeds, fails or runs out of memory.
			parcelFileDescriptor =
				context
					.getContentResolver()
					.openFileDescriptor(uri, "r");

			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			// Thumbnails are forced to 100x100 regardless of aspect ratio. The full image is
			// decoded first, which is why OutOfMemoryError is caught below. A file that
			// doesn't decode stays null.
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
			bitmap = null;
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Static so that callbacks can refresh the thumbnail; it depends on galleryButton and
	 * appContext having been set by the latest onCreate or onResume.
	 */
	public static void refreshGalleryThumbnail() {
		File f = null;
		String path;
		File file = new File(ImageSaver.getMediaDir());
		File[] files = file.listFiles();
		Log.i("1==>", "" + files.length);
		// Only the last listed entry is considered. If its name does not end in mp4, jpg or jpeg
		// (case-insensitive), the second-to-last entry is used instead, if there is one. An empty
		// directory, or a single entry of another kind, leaves the button image unchanged.
		if (files.length > 0) {
			f = files[files.length - 1];
			path = f.getPath();
			Log.i("2==>", "" + path);
			if ((files.length > 1) && (!path.substring(path.length() - 3, path.length()).equalsIgnoreCase("mp4")) && (!path.substring(path.length() - 3, path.length()).equalsIgnoreCase("jpg")) && (!path.substring(path.length() - 4, path.length()).equalsIgnoreCase("jpeg"))) {
				f = files[files.length - 2];
				path = f.getPath();
			}
			Log.i("3==>", "" + path);
			// The extension decides the loader: for example, a recorder file ending in .mp4 gets a
			// video frame, while .jpg or .jpeg goes through loadUriThumbnail.
			if (path.substring(path.length() - 3, path.length()).equalsIgnoreCase("mp4")) {
				galleryButton.setImageBitmap(videoThumbnail(path));
			} else if ((path.substring(path.length() - 3, path.length()).equalsIgnoreCase("jpg")) || (path.substring(path.length() - 4, path.length()).equalsIgnoreCase("jpeg"))) {
				// Photos go through loadUriThumbnail, which returns null on I/O failure, an
				// undecodable file or out of memory. setImageBitmap(null) then clears the button image.
				galleryButton.setImageBitmap(loadUriThumbnail(Uri.parse("file://" + path), appContext));
			}

			Log.i("1==>", "" + f.getName());
		}

	}

	/**
	 * Must run after setContentView. It also builds the gesture detector that dispatchTouchEvent
	 * relies on.
	 */
	private void initViews() {
		videoTimer = findViewById(R.id.videotimer);
		captureButton = findViewById(R.id.button_capture);
		recordButton = findViewById(R.id.button_record);
		switchCameraButton = findViewById(R.id.img_switch_camera);
		galleryButton = findViewById(R.id.gallery);
		gridImage = findViewById(R.id.gridimg);
		filterGrid = findViewById(R.id.menuLinearLayout);
		filterLayout = findViewById(R.id.fil_layout);
		hideLayout = findViewById(R.id.hide_layout);
		bottomLayout = findViewById(R.id.bottom);
		filterButton = findViewById(R.id.filter);
		hideButton = findViewById(R.id.hide);
		flashButton = findViewById(R.id.flash);
		videoShotButton = findViewById(R.id.video_tack_shot);
		timerButton = findViewById(R.id.timer);
		menuButton = findViewById(R.id.menu);
		squareLayout = findViewById(R.id.Square);
		rectangleLayout = findViewById(R.id.Rectangle);
		videoLayout = findViewById(R.id.video);
		videoLabel = findViewById(R.id.txtvideo);
		squareLabel = findViewById(R.id.txtSquare);
		rectangleLabel = findViewById(R.id.txtRectangle);
		timeSetLabel = findViewById(R.id.time_set);
		viewFlipper = findViewById(R.id.flipper);
		gestureDetector = new GestureDetector(new FlingListener());
		cameraView = findViewById(R.id.myGLSurfaceView);
		cameraView.presetCameraForward(false);

	}

	/**
	 * The record, flash, hide and video-shot buttons stay enabled, so a recording in progress can
	 * still be stopped with a second tap.
	 */
	public void disableControls() {
		touchLocked = 1;
		switchCameraButton.setEnabled(false);
		captureButton.setEnabled(false);
		timerButton.setEnabled(false);
		filterButton.setEnabled(false);
		galleryButton.setEnabled(false);
		menuButton.setEnabled(false);
		videoLayout.setEnabled(false);
		squareLayout.setEnabled(false);
		rectangleLayout.setEnabled(false);
	}

	public void enableControls() {
		// Clearing touchLocked lets flings change pages again.
		touchLocked = 0;
		switchCameraButton.setEnabled(true);
		captureButton.setEnabled(true);
		timerButton.setEnabled(true);
		filterButton.setEnabled(true);
		galleryButton.setEnabled(true);
		menuButton.setEnabled(true);
		videoLayout.setEnabled(true);
		squareLayout.setEnabled(true);
		rectangleLayout.setEnabled(true);
	}

	public void onBackPressed() {
		// Back first closes the filter grid. Otherwise it starts the exit screen in a new, cleared
		// task kept out of recents, without calling super or finish.
		if (filterGrid.getVisibility() == View.VISIBLE) {
			showCaptureControls();
		} else {
			startActivity(new Intent(this, ExitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}

	/**
	 * Runs after the timer delay and passes currentFilter, which is null until a filter is picked.
	 * enableControls runs on both outcomes, so a failed capture still unlocks the screen.
	 */
	private Runnable captureTask = new Runnable() {
		@Override
		public void run() {
			cameraView.takePicture(new CameraCallbacks.PictureCallback() {
				@Override
				public void onPictureTaken(Bitmap bmp) {
					if (bmp != null) {
						ImageSaver.saveBitmap(bmp, CameraDemoActivity1.this);
						refreshGalleryThumbnail();
					} else {
						showToast("Take picture failed!");
					}
					enableControls();
				}
			}, null, currentFilter, 1.0f, true);
		}
	};

	/**
	 * One instance serves the record button, and its recording flag flips on every click: the
	 * first tap starts a recording and the next stops it.
	 */
	class RecordClickListener implements View.OnClickListener {
		boolean recording = false;
		String recordPath;

		@Override
		public void onClick(View v) {
			// Controls are locked on both start and stop taps. A stop unlocks them again at once,
			// while a successful start leaves them locked for the whole recording.
			disableControls();

			recording = !recording;

			if (recording) {
				Log.i("camera==>", "Start recording...");
				// A translucent red clear colour marks the preview while recording; the stop
				// branch resets it to fully transparent.
				cameraView.setClearColor(1, 0, 0, 0.3f);
				// The file name is rec_ followed by the current epoch milliseconds, in the same
				// media folder that refreshGalleryThumbnail scans.
				recordPath = ImageSaver.getMediaDir() + "/rec_" + System.currentTimeMillis() + ".mp4";
				cameraView.startRecording(recordPath, new CameraRecordGLSurfaceView.RecordStartCallback() {
					@Override
					public void onRecordStarted(final boolean success) {

						if (success) {
							// The elapsed-time counter starts only once recording is confirmed, so
							// a failed start never shows a running time.
							recordTimer.start();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if (flashMode == 1) {
										cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_ON);
									} else if (flashMode == 2) {
										cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_OFF);
									} else {
										cameraView.setFlashLightMode(Camera.Parameters.FLASH_MODE_AUTO);
									}

									recordButton.setImageResource(R.drawable.camera_selector_video_recording);
								}
							});

							// Records the new file's path in the lastVideoPath file.
							StorageHelper.saveText(recordPath, lastVideoPath);

						} else {
							// Clearing the flag lets the next tap try to start again instead of
							// running the stop branch.
							recording = false;
							enableControls();
							recordSeconds = 0;
							recordTimer.cancel();
							videoTimer.setText("00:00");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									recordButton.setImageResource(R.drawable.camera_selector_video_normal);
								}
							});
							showToast("Error");
						}
					}
				});
			} else {
				enableControls();

				recordSeconds = 0;
				recordTimer.cancel();
				videoTimer.setText("00:00");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recordButton.setImageResource(R.drawable.camera_selector_video_normal);
					}
				});

				// The toast uses recordPath from the start branch and is shown before endRecording
				// completes.
				showToast("Recording is complete and stored as " + recordPath);
				Log.i("camera==>", "End recording...");
				cameraView.setClearColor(0, 0, 0, 0);
				cameraView.endRecording(new CameraRecordGLSurfaceView.RecordEndCallback() {
					@Override
					public void onRecordEnded() {
						Log.i("camera==>", "End recording OK");
					}
				});
			}
		}
	}
}
