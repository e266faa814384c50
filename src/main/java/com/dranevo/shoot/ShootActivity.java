/*
 * Runs the camera screen. onCreate finds the views, builds the CameraController, the override list
 * and the preset list, and wires the controls through setUpControls. onResume starts a background
 * handler thread and connects the camera once permission and the preview surface are both there.
 * onPause ends any recording, releases the camera and quits that thread. Overrides flow from the
 * details controls through addOverride into OverridesAdapter and OverrideManager, and presets copy
 * whole override lists and restore them. The static helpers take the activity as an argument and
 * post view changes through runOnUiThread where they need to.
 */
package com.dranevo.shoot;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.CameraController;
import app.capture.CameraOverrideException;
import app.capture.ClearPreviewImageTask;
import app.capture.ExposureHintRunnable;
import app.capture.GalleryThumbnailRunnable;
import app.capture.HideViewTask;
import app.capture.MediaStoreHelper;
import app.capture.OverrideManager;
import app.capture.OverridesAdapter;
import app.capture.PeriodicUpdateRunnable;
import app.capture.PresetAdapter;
import app.capture.PresetManager;
import app.capture.RefreshViewsTask;
import app.capture.RevealRunnable;
import app.capture.SetBitmapTask;
import app.capture.ShootActivityTask;
import app.capture.ShowIndicatorsRunnable;
import app.capture.ZoomGestureListener;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranevo.shoot.le.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera screen: preview, shutter, overrides, presets, capture review and the camera menu.
 */
public class ShootActivity extends Activity {
	public static final String TAG = "ShootActivity";
	public static final byte[] SALT = {-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

	/**
	 * Read from the "stealthmode" preference in onResume, before the camera connects, and again in
	 * refreshUi.
	 */
	public static boolean stealthMode;
	public static boolean active;
	/** The UI orientation in degrees, 0, 90, 180 or 270. */
	public static int uiOrientation;
	/**
	 * Set by updatePreviewTransforms to the display rotation in degrees: 0, 90, 180 or 270.
	 */
	public static int previewRotation;
	/**
	 * The tapped preview point as fractions of the preview's width and height, from 0 to 1,
	 * starting at the centre. The field is final, so each tap changes this one object in place.
	 */
	public static final PointF aimPoint = new PointF(0.5f, 0.5f);
	/**
	 * Taken once from the night bits of the configuration's uiMode; while it is true, refreshUi
	 * keeps the preview grid hidden.
	 */
	public static boolean isDarkModeOn;
	/**
	 * True when the activity was started by an image or video capture intent. In that case the
	 * intent's action sets the video mode, and outputUri holds the output extra.
	 */
	public static boolean captureIntentMode;
	public static boolean bracketActive;
	public static boolean isRecording;
	/**
	 * True for any package name other than the full edition's; every analytics bundle carries it.
	 */
	public static boolean limitedEdition;
	/** Counts the connection retries. */
	public static int connectionRetries;
	/**
	 * Mirrors whether an "exposurecompensation" override exists; it is recomputed after each added
	 * override and after each applied preset.
	 */
	public static boolean exposureCompensationActive;
	/**
	 * Flipped by toggleMeteringLock only when all of that branch's camera calls succeed.
	 */
	public static boolean autoMeteringLocked;
	/** 1 while a capture runs. */
	public static int captureMode;

	/** The override menu buttons; each one's tag is its key. */
	public static final int[] OVERRIDE_MENU_IDS = {R.id.override_flash, R.id.override_focus, R.id.override_white_balance,
			R.id.override_timer, R.id.override_burst, R.id.override_output, R.id.override_exposure_compensation,
			R.id.override_shutter_speed, R.id.override_iso};
	/** The details controls of each override, in OVERRIDE_MENU_IDS order. */
	public static final int[][] OVERRIDE_DETAILS_IDS = {
			{R.id.override_flash_on, R.id.override_flash_off, R.id.override_flash_torch, R.id.override_flash_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_focus_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_white_balance_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_timer_delete},
			{R.id.override_burst_on, R.id.override_burst_delete},
			{R.id.override_output_low_processing_on, R.id.override_output_raw_on, R.id.override_output_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_exposure_compensation_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_shutter_speed_delete},
			{R.id.override_details_seekbar_max, R.id.override_details_seekbar, R.id.override_details_seekbar_min, R.id.override_details_iso_delete}};

	public AutoFitTextureView previewTexture;
	public View overlayLayout, previewFrame, captureReview, controlsLayout, cameraMenuContentReveal, bottomBar2, captureProgress,
			captureReviewMarker, captureReviewCrop, detailsPane;
	public RecyclerView overrideList, presetList;
	public TextView statusText, infoText, captureReviewDetails;
	public ImageView histogramView, captureThumbnail, videoIcon, cameraOverlay, captureReviewImage, aimExposureRing, cameraSwitchIcon, previewGrid;
	public ProgressBar progressBar;
	public SeekBar detailsSeekBar;

	public SharedPreferences preferences;
	/**
	 * The OverrideManager that holds the current overrides. Its prefKey also names the preset list
	 * loaded in toggleCameraMenu and counted in buildAnalyticsBundle.
	 */
	public OverrideManager settings;
	public OverridesAdapter overrideAdapter;
	public PresetManager presetManager;
	public PresetAdapter presetAdapter;
	public CameraController cameraController;
	public CameraCallbackHandler callbackHandler;
	public Handler mainHandler;
	/**
	 * Exists only between onResume and onPause; onPause sets it to null after quitting its thread,
	 * so shutter must be called while the activity is resumed.
	 */
	public Handler backgroundHandler;
	public HandlerThread backgroundThread;
	public SoundPool soundPool;
	public int shutterSoundId;
	public int ringerMode;
	/**
	 * The last saved capture. The thumbnail's viewer and saveRequestedCapture read its uri.
	 */
	public MediaStoreHelper.CapturedMedia latestCapture;
	public Bitmap captureBitmap, previewBitmap, histogramBitmap;
	public Animator overlayAnimator;
	public Float focusDistance;
	public Exception lastError;
	/**
	 * The uri a capture intent asked the result to be written to; it is null outside capture
	 * intent mode.
	 */
	public Uri outputUri;
	public LicenseChecker licenseChecker;
	public FirebaseAnalytics analytics;
	public Size previewSize;
	public long recordingStartTime;
	/** The key of the override whose details show, or null. */
	public String currentMenu;
	/** True while the shutter button is held down, so burst keeps capturing. */
	public boolean shutterHeld;
	/**
	 * Enabled in onResume and disabled in onPause, so orientation changes arrive only while the
	 * activity is resumed.
	 */
	public OrientationEventListener orientationListener;

	/**
	 * Both steps go through runOnUiThread, so any thread may run this; the review is hidden before
	 * HideViewTask runs.
	 */
	public final Runnable hideReviewRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					captureReview.setVisibility(View.GONE);
				}
			});
			runOnUiThread(new HideViewTask(ShootActivity.this));
		}
	};

	/** Closes the camera menu. */
	public final Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Made INVISIBLE, not GONE, so the menu keeps the measured size that
					// toggleCameraMenu reads for its reveal radius; the second bottom bar shows
					// again.
					controlsLayout.setVisibility(View.INVISIBLE);
					bottomBar2.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	/**
	 * Builds everything that lives as long as the activity; the camera itself connects only in
	 * onResume, after permission is checked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoot);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		limitedEdition = !getPackageName().equals("com.dranevo.shoot");
		analytics = FirebaseAnalytics.getInstance(this);
		mainHandler = new Handler(getMainLooper());
		// Night mode is read only here, so refreshUi's grid rule follows the configuration the
		// activity was created with.
		isDarkModeOn = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

		String action = getIntent().getAction();
		captureIntentMode = MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
		// The output uri is read only for capture intents; otherwise it stays null.
		outputUri = captureIntentMode ? (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;

		previewTexture = findViewById(R.id.camera_preview);
		overlayLayout = findViewById(R.id.overlay_layout);
		previewFrame = findViewById(R.id.preview_frame);
		captureReview = findViewById(R.id.capture_review);
		controlsLayout = findViewById(R.id.camera_menu);
		cameraMenuContentReveal = findViewById(R.id.camera_menu_reveal);
		bottomBar2 = findViewById(R.id.bottom_bar2);
		captureProgress = findViewById(R.id.capture_progress);
		captureReviewMarker = findViewById(R.id.capture_review_marker);
		captureReviewCrop = findViewById(R.id.capture_review_crop);
		captureReviewDetails = findViewById(R.id.capture_review_details);
		captureReviewImage = findViewById(R.id.capture_review_image);
		detailsPane = findViewById(R.id.details_pane);
		overrideList = findViewById(R.id.override_list);
		presetList = findViewById(R.id.camera_menu_presets);
		statusText = findViewById(R.id.status_text);
		infoText = findViewById(R.id.info_text);
		histogramView = findViewById(R.id.thumbnail);
		captureThumbnail = findViewById(R.id.aim_view);
		videoIcon = findViewById(R.id.flash_icon);
		cameraOverlay = findViewById(R.id.camera_overlay);
		aimExposureRing = findViewById(R.id.aim_exposure_ring);
		cameraSwitchIcon = findViewById(R.id.camera_switch);
		previewGrid = findViewById(R.id.preview_grid);
		progressBar = findViewById(R.id.aim_focus_ring);
		detailsSeekBar = findViewById(R.id.override_details_seekbar);

		// The camera id persists in the "cameraid" preference, which switchCamera writes; "0" is
		// used when none has been saved yet.
		CameraController.currentCameraId = preferences.getString("cameraid", "0");
		callbackHandler = new CameraCallbackHandler(this);
		cameraController = new CameraController(this, callbackHandler);
		// In capture intent mode the intent decides: a video capture means video mode and an image
		// capture means photo mode. Otherwise the saved "videomode" choice applies.
		cameraController.setVideoMode(captureIntentMode ? MediaStore.ACTION_VIDEO_CAPTURE.equals(action) : preferences.getBoolean("videomode", false));

		// The overrides of the current mode and camera are loaded once the camera connects.
		settings = new OverrideManager(this, preferences, "", cameraController);
		overrideAdapter = new OverridesAdapter(settings);
		overrideList.setLayoutManager(new LinearLayoutManager(this));
		overrideList.setItemAnimator(new ShootItemAnimator(this));
		overrideList.setAdapter(overrideAdapter);
		presetManager = new PresetManager(preferences, "presets");
		// The subclass adds a click on each preset row that applies the preset at that position,
		// fetched from the store when the row is bound.
		presetAdapter = new PresetAdapter(presetManager) {
			@Override
			public void onBindViewHolder(PresetViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				final PresetManager.Preset preset = store.getPreset(position);
				holder.itemView.setOnClickListener(v -> applyPreset(preset));
			}
		};
		presetList.setLayoutManager(new LinearLayoutManager(this));
		presetList.setAdapter(presetAdapter);

		soundPool = new SoundPool.Builder().build();
		// SoundPool loads the sound asynchronously, so the id exists at once but the sound may not
		// be ready yet.
		shutterSoundId = soundPool.load(this, R.raw.shutter, 1);
		// Created with no target; it fades alpha from 0 to 1 over 200 ms on whatever target it is
		// given.
		overlayAnimator = ObjectAnimator.ofFloat(null, "alpha", 0f, 1f).setDuration(200);
		// Starts as a blank 64×48 bitmap, the same size that updatePreviewBitmaps draws.
		histogramBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

		setUpControls();
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN comes when the device lies flat; the last orientation is
				// kept then.
				if (orientation == ORIENTATION_UNKNOWN) return;
				// The turn away from the landscape display: the device angle plus the display's rotation.
				int degrees = ((orientation + 45) / 90 * 90 + getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
				// Only a change of quarter turn refreshes the views. Example: 100° with display
				// rotation 1 gives (145/90)*90 + 90 = 180, and 330° with rotation 0 gives 360,
				// which %360 turns into 0.
				if (degrees != uiOrientation) {
					uiOrientation = degrees;
					applyOrientation(ShootActivity.this, true);
				}
			}
		};
	}

	/**
	 * Wires every control once; the listeners read currentMenu and settings when they fire, not
	 * when they are set.
	 */
	public void setUpControls() {
		final View.OnClickListener showDetails = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button's tag is the override key, so showOverrideDetails toggles the
				// details of that override.
				showOverrideDetails((String) v.getTag());
			}
		};
		for (int id : OVERRIDE_MENU_IDS) {
			findViewById(id).setOnClickListener(showDetails);
		}
		// Flash, burst and output take their button's text as the value.
		final int[][] valueButtons = {{R.id.override_flash, R.id.override_flash_on, R.id.override_flash_off, R.id.override_flash_torch},
				{R.id.override_burst, R.id.override_burst_on},
				{R.id.override_output, R.id.override_output_low_processing_on, R.id.override_output_raw_on}};
		for (final int[] buttons : valueButtons) {
			// Index 0 of each row is the menu button whose tag gives the key; the remaining ids
			// are value buttons, so the loop starts at 1.
			for (int i = 1; i < buttons.length; i++) {
				findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addOverride(buttons[0], ((Button) v).getText());
					}
				});
			}
		}
		for (int[] details : OVERRIDE_DETAILS_IDS) {
			// The last id of each details row is that override's delete button.
			findViewById(details[details.length - 1]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the override whose details show when the click happens. Calling
					// showOverrideDetails with that same key, which equals currentMenu, then
					// closes the details.
					overrideAdapter.removeOverride(currentMenu);
					showOverrideDetails(currentMenu);
					runOnUiThread(new FocusRingUpdater(ShootActivity.this, true));
				}
			});
		}
		detailsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. The setProgress calls in setUpSeekBar arrive with
				// fromUser false, so opening the details adds no override.
				if (fromUser && currentMenu != null) {
					// menuIndex maps the key back to its menu button, and addOverride reads the
					// key again from that button's tag.
					addOverride(OVERRIDE_MENU_IDS[menuIndex(currentMenu)], seekBarValue(currentMenu, progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		View shutter = findViewById(R.id.shutter_button);
		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shutter();
			}
		});
		shutter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// A press fires the shutter at once; shutterHeld stays true until the finger
					// lifts or the gesture is cancelled.
					shutterHeld = true;
					shutter();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					shutterHeld = false;
				}
				return true;
			}
		});
		cameraSwitchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCameraMenu();
			}
		});
		findViewById(R.id.camera_menu_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShootActivity.this, SettingsActivity.class));
			}
		});
		CompoundButton videoSwitch = findViewById(R.id.camera_menu_video);
		videoSwitch.setChecked(cameraController.inVideoMode());
		videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is saved so the next start restores it; reconnect reopens the camera
				// after the mode changes.
				preferences.edit().putBoolean("videomode", isChecked).apply();
				cameraController.setVideoMode(isChecked);
				reconnect();
			}
		});
		findViewById(R.id.camera_menu_save_preset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askPresetName();
			}
		});
		aimExposureRing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainHandler.post(new ExposureHintRunnable(ShootActivity.this));
			}
		});
		histogramView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the saved "histogram" setting and passes the new state to
				// HistogramHideAction straight away.
				boolean histogram = !preferences.getBoolean("histogram", false);
				preferences.edit().putBoolean("histogram", histogram).apply();
				new HistogramHideAction(ShootActivity.this, false, histogram).run();
			}
		});
		captureReviewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new ShowIndicatorsRunnable(ShootActivity.this));
			}
		});
		findViewById(R.id.capture_review_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideReviewRunnable.run();
			}
		});

		// Both detectors see every touch on the preview: the scale detector zooms, and the gesture
		// detector's result decides whether the touch is consumed.
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener(previewTexture));
		final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is needed for GestureDetector to report the tap or
				// long press that follows.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap position as a share of the view's size: a tap at (540, 480) on a
				// 1080×1920 preview gives (0.5, 0.25).
				aimPoint.set(e.getX() / previewTexture.getWidth(), e.getY() / previewTexture.getHeight());
				try {
					cameraController.setAimPoint(aimPoint);
				} catch (CameraOverrideException ex) {
					Log.w(TAG, "Unable to set the aim point", ex);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				toggleMeteringLock();
			}
		});
		previewTexture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a new thread, because onPause quits the old one.
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
		ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
		// Read before connecting, so the overrides loaded on connection are those of the stealth mode now set.
		stealthMode = preferences.getBoolean("stealthmode", false);
		orientationListener.enable();
		// Without camera permission, the connection waits for onRequestPermissionsResult; the
		// tasks below are posted in either case.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asks for the camera and the microphone together, under request code 1.
			requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
		} else {
			runOnUiThread(new ClearPreviewImageTask(this));
			connectCamera();
		}
		mainHandler.post(new ShootActivityTask(this));
		backgroundHandler.post(new GalleryThumbnailRunnable(this));
		backgroundHandler.post(new PeriodicUpdateRunnable(this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result, the camera's, decides whether to connect; a refused microphone
		// does not stop the connection.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			connectCamera();
		}
	}

	@Override
	protected void onPause() {
		// Undoes onResume: stops listening, ends any recording before the camera is released, then
		// quits the background thread.
		orientationListener.disable();
		if (cameraController.isRecording()) {
			cameraController.stopRecording();
		}
		cameraController.release();
		// quitSafely runs messages that are already due but drops delayed ones, so a timer shot
		// still waiting is dropped when the screen pauses.
		backgroundThread.quitSafely();
		backgroundHandler = null;
		super.onPause();
	}

	/**
	 * Connects once the preview surface is there.
	 */
	public void connectCamera() {
		// If the surface already exists, the camera connects now; otherwise the listener connects
		// it as soon as the surface becomes available.
		if (previewTexture.isAvailable()) {
			cameraController.connect();
		} else {
			previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					cameraController.connect();
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
					// The rotation matrix pivots on the view's centre, so it is rebuilt when the
					// size changes.
					updatePreviewTransforms();
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
			});
		}
	}

	public void reconnect() {
		// Used after a change of mode or camera: the camera is released first, then connected
		// again as on resume.
		cameraController.release();
		connectCamera();
	}

	public void shutter() {
		// In video mode the shutter starts or stops recording; in photo mode it takes a picture on
		// the background thread.
		if (cameraController.inVideoMode()) {
			if (cameraController.isRecording()) {
				cameraController.stopRecording();
			} else {
				cameraController.startRecording();
			}
			return;
		}
		// The timer override holds whole seconds as text, so "3" gives a delay of 3000 ms; with no
		// override the picture is posted without delay.
		String timer = settings.getValue("timer");
		backgroundHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cameraController.takePicture();
			}
		}, timer != null ? Integer.parseInt(timer) * 1000L : 0L);
	}

	public void switchCamera() {
		try {
			String[] ids = ((CameraManager) getSystemService(CAMERA_SERVICE)).getCameraIdList();
			// Steps to the next id in the system's list, wrapping at the end. With ids
			// {"0","1","2"} and current "2", (2+1)%3 = 0 gives "0". An unknown current id has
			// index -1 and so gives the first id.
			String next = ids[(Arrays.asList(ids).indexOf(CameraController.currentCameraId) + 1) % ids.length];
			CameraController.currentCameraId = next;
			preferences.edit().putString("cameraid", next).apply();
			reconnect();
		} catch (CameraAccessException e) {
			showCaptureError(e);
		}
	}

	public void toggleCameraMenu() {
		// A visible menu is closed. Otherwise the presets of the current override prefix are
		// reloaded and the menu is revealed.
		if (controlsLayout.getVisibility() == View.VISIBLE) {
			hideControlsTask.run();
			return;
		}
		// Presets are stored under the override manager's prefix, so each prefix keeps its own
		// list.
		presetManager.load(settings.prefKey + "presets");
		presetAdapter.notifyDataSetChanged();
		// The reveal grows from the bottom centre, starting at radius 0, out to the larger of the
		// menu's sides.
		int radius = Math.max(controlsLayout.getWidth(), controlsLayout.getHeight());
		runOnUiThread(new RevealRunnable(this, ViewAnimationUtils.createCircularReveal(cameraMenuContentReveal,
				controlsLayout.getWidth() / 2, controlsLayout.getHeight(), 0, radius)));
	}

	public void askPresetName() {
		final EditText name = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.camera_menu_save_preset).setView(name)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					ArrayList<OverrideManager.Override> overrides = new ArrayList<>();
					// Each override is copied, so the preset holds Override objects of its own.
					for (OverrideManager.Override override : settings.overrides) {
						overrides.add(new OverrideManager.Override(override.key, override.value));
					}
					// The name is not checked: an empty or repeated name is saved like any other.
					presetManager.presets.add(new PresetManager.Preset(name.getText().toString(), overrides));
					presetManager.savePresets();
					presetAdapter.notifyDataSetChanged();
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Makes the preset's overrides the current ones, as if set and removed by hand, and closes the camera menu.
	 */
	public void applyPreset(PresetManager.Preset preset) {
		// The preset's keys, used below to remove the current overrides that the preset lacks.
		ArrayList<String> keys = new ArrayList<>();
		for (OverrideManager.Override override : preset.overrides) {
			keys.add(override.key);
		}
		// A copy is iterated, so removals made through the adapter cannot disturb the loop.
		for (OverrideManager.Override override : new ArrayList<>(settings.overrides)) {
			if (!keys.contains(override.key)) overrideAdapter.removeOverride(override.key);
		}
		// Keys the preset shares with the current list are set again, each with the preset's value
		// and a fresh Override object.
		for (OverrideManager.Override override : preset.overrides) {
			overrideAdapter.addOverride(new OverrideManager.Override(override.key, override.value));
		}
		exposureCompensationActive = settings.hasOverride("exposurecompensation");
		// Runs directly rather than posted, since applyPreset is called from a preset row's click.
		new FocusRingUpdater(this, true).run();
		hideControlsTask.run();
	}

	/**
	 * Locks AE, AF and AWB, or unlocks them when they are locked.
	 */
	public void toggleMeteringLock() {
		try {
			// Unlocking cancels autofocus instead of making an AF unlock call; locking locks AE,
			// then AF, then AWB.
			if (autoMeteringLocked) {
				cameraController.unlockAe();
				cameraController.unlockAwb();
				cameraController.cancelAutoFocus();
			} else {
				cameraController.lockAe();
				cameraController.lockAf();
				cameraController.lockAwb();
			}
			// Reached only when every call above has succeeded, so a refused call leaves the flag
			// unchanged.
			autoMeteringLocked = !autoMeteringLocked;
		} catch (CameraOverrideException e) {
			Log.w(TAG, "Unable to change the metering lock", e);
		}
		// The focus ring is refreshed whether or not the lock changed.
		runOnUiThread(new FocusRingUpdater(this, true));
	}

	/**
	 * The position in OVERRIDE_MENU_IDS of the menu button tagged with the key, or -1.
	 */
	public int menuIndex(String key) {
		// Keys live in the layout's tags and are looked up on each call; every menu button needs a
		// tag, because getTag() is dereferenced.
		for (int i = 0; i < OVERRIDE_MENU_IDS.length; i++) {
			if (findViewById(OVERRIDE_MENU_IDS[i]).getTag().equals(key)) return i;
		}
		return -1;
	}

	/**
	 * Shows the details controls of the override, or closes them when they show already.
	 */
	public void showOverrideDetails(String key) {
		// Every details control is hidden first. The rows share the seekbar ids, so the chosen
		// row's controls are shown only afterwards.
		for (int[] details : OVERRIDE_DETAILS_IDS) {
			for (int id : details) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
		int index = menuIndex(key);
		// The same key again, or a key with no menu button, closes the pane and clears
		// currentMenu.
		if (key.equals(currentMenu) || index < 0) {
			currentMenu = null;
			detailsPane.setVisibility(View.GONE);
			return;
		}
		currentMenu = key;
		for (int id : OVERRIDE_DETAILS_IDS[index]) {
			findViewById(id).setVisibility(View.VISIBLE);
		}
		detailsPane.setVisibility(View.VISIBLE);
		CameraCharacteristics characteristics = CameraController.getCurrentCharacteristics();
		// Only the rows for focus, white balance, timer, exposure compensation, shutter speed and
		// ISO contain the seekbar. Flash, burst and output skip this step, as does a camera with
		// no characteristics.
		if (characteristics != null && detailsSeekBar.getVisibility() == View.VISIBLE) {
			setUpSeekBar(key, characteristics, settings.getValue(key));
		}
		applyOrientation(this, false);
	}

	/**
	 * Sets the seekbar's range and labels from the camera's ranges, and its position from the value.
	 */
	public void setUpSeekBar(String key, CameraCharacteristics c, String value) {
		TextView min = findViewById(R.id.override_details_seekbar_min);
		TextView max = findViewById(R.id.override_details_seekbar_max);
		switch (key) {
			case "focus":
				// Focus is set in diopters scaled by 1000 and reversed, so the nearest distance
				// sits at the left. Example: a minimum distance of 10 diopters gives max 10000, a
				// value of "2.5" gives progress 7500, and the near label reads 100/10 = 10 cm.
				float minimumDistance = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
				detailsSeekBar.setMax(Math.round(minimumDistance * 1000f));
				detailsSeekBar.setProgress(value == null ? 0 : detailsSeekBar.getMax() - Math.round(Float.parseFloat(value) * 1000f));
				// A fixed-focus camera (minimum distance 0) has no near limit to show.
				min.setText(minimumDistance > 0f ? Math.round(100f / minimumDistance) + " cm" : "∞");
				max.setText("∞");
				break;
			case "whitebalance":
				// White balance 2 to 8 maps to progress 0 to 6, so the value "5" gives 3.
				detailsSeekBar.setMax(6);
				detailsSeekBar.setProgress(value == null ? 0 : Integer.parseInt(value) - 2);
				min.setText("2");
				max.setText("8");
				break;
			case "timer":
				// The timer's 1 to 10 s map to progress 0 to 9.
				detailsSeekBar.setMax(9);
				detailsSeekBar.setProgress(value == null ? 0 : Integer.parseInt(value) - 1);
				min.setText("1 s");
				max.setText("10 s");
				break;
			case "exposurecompensation":
				// Counted in steps above the camera's lowest. With range -12..12 and step 1/3, max
				// is 24; the value "2/3" gives round(0.667/0.333) = 2 steps, so progress is 14.
				// With no override the thumb sits at 12, the zero point.
				Range<Integer> steps = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
				Rational step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
				detailsSeekBar.setMax(steps.getUpper() - steps.getLower());
				detailsSeekBar.setProgress(value == null ? -steps.getLower()
						: Math.round(Rational.parseRational(value).floatValue() / step.floatValue()) - steps.getLower());
				min.setText(String.valueOf(steps.getLower() * step.floatValue()));
				max.setText("+" + steps.getUpper() * step.floatValue());
				break;
			case "shutterspeed":
				Range<Long> times = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
				detailsSeekBar.setMax(100);
				// A log scale over 0..100: progress = 100·ln(t/min)/ln(max/min). With exposure
				// times 1e5..1e9 ns, 1e7 ns gives 100·ln(100)/ln(10000) = 50, the same position
				// used when no override exists. The labels then read 1/10000 and 1.0 s.
				detailsSeekBar.setProgress(value == null ? 50 : (int) Math.round(100 * Math.log(Long.parseLong(value) / (double) times.getLower())
						/ Math.log(times.getUpper() / (double) times.getLower())));
				min.setText("1/" + Math.round(1e9 / times.getLower()));
				max.setText(Math.round(times.getUpper() / 1e8) / 10f + " s");
				break;
			case "iso":
				Range<Integer> isos = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
				detailsSeekBar.setMax(isos.getUpper() - isos.getLower());
				// ISO is linear: progress is the value minus the lowest ISO.
				detailsSeekBar.setProgress(value == null ? 0 : Integer.parseInt(value) - isos.getLower());
				min.setText(String.valueOf(isos.getLower()));
				max.setText(String.valueOf(isos.getUpper()));
				break;
		}
	}

	/**
	 * The override value that a seekbar position stands for.
	 */
	public Object seekBarValue(String key, int progress) {
		// Inverts the mappings of setUpSeekBar, with each case turning a progress back into the
		// value that setUpSeekBar would place there.
		CameraCharacteristics c = CameraController.getCurrentCharacteristics();
		switch (key) {
			case "focus":
				// Reverses the focus scale: progress 7500 with max 10000 gives 2.5 diopters.
				return (detailsSeekBar.getMax() - progress) / 1000f;
			case "whitebalance":
				return progress + 2;
			case "timer":
				return progress + 1;
			case "exposurecompensation":
				Rational step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
				int steps = progress + c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
				// Keeps the step's denominator: progress 14 with range -12..12 and step 1/3 gives
				// 2 steps, that is 2/3.
				return new Rational(steps * step.getNumerator(), step.getDenominator());
			case "shutterspeed":
				Range<Long> times = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
				// The inverse of the log scale, min·(max/min)^(p/100). With 1e5..1e9 ns, progress
				// 50 gives 1e5·10000^0.5 = 1e7 ns.
				return Math.round(times.getLower() * Math.pow(times.getUpper() / (double) times.getLower(), progress / 100.0));
			default:
				// Any other key is treated as ISO: the progress plus the lowest sensitivity.
				return progress + c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower();
		}
	}

	public boolean isCurrentMenu(String key) {
		return key.equals(currentMenu);
	}

	/**
	 * Sets the override of the menu button's key (its tag) to the value, in the list and on the camera.
	 */
	public void addOverride(int menuId, Object value) {
		// The key and the string value are fixed here, on the calling thread; the list and the
		// flags change later, on the UI thread.
		final OverrideManager.Override override = new OverrideManager.Override((String) findViewById(menuId).getTag(), String.valueOf(value));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overrideAdapter.addOverride(override);
				exposureCompensationActive = settings.hasOverride("exposurecompensation");
				new FocusRingUpdater(ShootActivity.this, false).run();
			}
		});
	}

	/**
	 * Applies the override of the key to the camera again, or undoes it there.
	 */
	public void applyOverride(String key, boolean apply) {
		// The override is found through its index for the key; when getOverride gives null,
		// nothing happens.
		OverrideManager.Override override = settings.getOverride(settings.indexOfKey(key));
		if (override != null) {
			if (apply) {
				settings.applyOverride(override);
			} else {
				settings.removeOverride(override);
			}
		}
	}

	public void maybeEnableTorch() {
		// Applies the flash override to the camera again, if one exists.
		applyOverride("flash", true);
	}

	public boolean isInfoBarVisible() {
		return statusText.getVisibility() == View.VISIBLE;
	}

	public void showCaptureError(final Exception e) {
		// Posts to the UI thread, so any thread may call it. The message goes into the status
		// line, made fully opaque, and also into a long toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(getString(R.string.camera_error, e.getMessage()));
				statusText.setAlpha(1f);
				Toast.makeText(ShootActivity.this, statusText.getText(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showSnackbar(final String text, final boolean longDuration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShootActivity.this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns the view to the UI orientation when "rotatingui" is on.
	 */
	public void rotateView(View view, boolean animate) {
		if (view == null) return;
		// Turns the view against the UI orientation, taking the shorter way round: 90 gives 270,
		// which becomes -90.
		float rotation = preferences.getBoolean("rotatingui", true) ? (360 - uiOrientation) % 360 : 0;
		if (rotation > 180) rotation -= 360;
		if (animate) {
			view.animate().rotation(rotation).setDuration(200).start();
		} else {
			view.setRotation(rotation);
		}
	}

	public void hideSystemUi() {
		// In sticky immersive mode the bars hide and return only briefly on a swipe; LAYOUT_STABLE
		// keeps the layout from shifting as they come and go.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/**
	 * Turns the preview against the display's rotation.
	 */
	public void updatePreviewTransforms() {
		// The display's rotation constant, 0 to 3, times 90 gives degrees; the preview is turned
		// the opposite way around its centre.
		previewRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
		Matrix matrix = new Matrix();
		matrix.postRotate(-previewRotation, previewTexture.getWidth() / 2f, previewTexture.getHeight() / 2f);
		previewTexture.setTransform(matrix);
	}

	/**
	 * Shows a rule-of-thirds grid over the preview, or hides it.
	 */
	public void drawPreviewGrid(boolean show) {
		if (show) {
			// Lines at 100 and 200 split the 300×300 square into thirds in each direction, drawn
			// in half-transparent white.
			Bitmap grid = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(grid);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAlpha(128);
			for (int i = 100; i < 300; i += 100) {
				canvas.drawLine(i, 0, i, 300, paint);
				canvas.drawLine(0, i, 300, i, paint);
			}
			previewGrid.setImageBitmap(grid);
		}
		// Hiding keeps the last bitmap; only showing draws it again.
		previewGrid.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static void updateThumbnailLayout(ShootActivity activity, boolean animate) {
		// Sideways, the landscape thumbnail is shrunk to fit its square frame.
		float scale = activity.captureThumbnail.getRotation() % 180 != 0 ? 0.75f : 1f;
		activity.captureThumbnail.setScaleX(scale);
		activity.captureThumbnail.setScaleY(scale);
	}

	/**
	 * True while the details of an override show.
	 */
	public static boolean isOverrideDetailsShowing(ShootActivity activity) {
		return activity.currentMenu != null;
	}

	/**
	 * The periodic preview update: keeps the preview bitmap, and with "histogram" on the histogram, current.
	 */
	public static void updatePreviewBitmaps(ShootActivity activity) {
		// getBitmap scales the preview down to 64×48. A null result means the texture is not
		// ready, and the old bitmaps stay in place.
		Bitmap preview = activity.previewTexture.getBitmap(64, 48);
		if (preview == null) return;
		activity.previewBitmap = preview;
		if (!activity.preferences.getBoolean("histogram", false)) return;
		int[] counts = new int[64];
		int[] pixels = new int[64 * 48];
		preview.getPixels(pixels, 0, 64, 0, 0, 64, 48);
		// Starts at 1, so the scaling below never divides by zero.
		int highest = 1;
		for (int pixel : pixels) {
			// Integer luma 0.3R + 0.6G + 0.1B, from 0 to 255; dividing by 4 selects one of 64
			// bins, so pure white, 255, falls into bin 63.
			int luminance = (Color.red(pixel) * 3 + Color.green(pixel) * 6 + Color.blue(pixel)) / 10;
			highest = Math.max(highest, ++counts[luminance / 4]);
		}
		Bitmap histogram = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(histogram);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		for (int i = 0; i < 64; i++) {
			// Each bin is a one-pixel column scaled to the fullest bin: a bin with half the
			// highest count reaches 24 of the 48 rows.
			canvas.drawLine(i, 48, i, 48 - 48f * counts[i] / highest, paint);
		}
		activity.histogramBitmap = histogram;
		activity.runOnUiThread(new SetBitmapTask(activity, histogram));
	}

	public static void applyOrientation(ShootActivity activity, boolean animate) {
		// Any thread may call it, because the refresh goes through runOnUiThread.
		activity.runOnUiThread(new RefreshViewsTask(activity, animate));
	}

	/**
	 * Makes the capture thumbnail open the latest capture in a viewer.
	 */
	public static void setCaptureReviewEnabled(final ShootActivity activity, boolean enabled) {
		// Disabling also clears the listener, not only the clickability.
		activity.captureThumbnail.setClickable(enabled);
		activity.captureThumbnail.setOnClickListener(!enabled ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until a capture exists, a click does nothing; the viewer is given read
				// permission on the capture's uri.
				if (activity.latestCapture != null) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(activity.latestCapture.getUri(), activity.latestCapture.mimeType)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
				}
			}
		});
	}

	/**
	 * Reads the preferences again: stealth mode, histogram, grid and brightness.
	 */
	public static void refreshUi(ShootActivity activity) {
		stealthMode = activity.preferences.getBoolean("stealthmode", false);
		new HistogramHideAction(activity, true, activity.preferences.getBoolean("histogram", false)).run();
		// The grid never shows in dark mode, whatever the "previewgrid" preference says.
		activity.drawPreviewGrid(!isDarkModeOn && activity.preferences.getBoolean("previewgrid", false));
		WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
		layout.screenBrightness = activity.preferences.getBoolean("maxbrightness", false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(layout);
	}

	/**
	 * Moves the review marker by the given share of the review image, measured from its centre.
	 */
	public static void moveReviewMarker(ShootActivity activity, float x, float y) {
		// The fractions scale by the image's size: x = 0.25 on an 800 px wide image moves the
		// marker 200 px.
		activity.captureReviewMarker.setTranslationX(x * activity.captureReviewImage.getWidth());
		activity.captureReviewMarker.setTranslationY(y * activity.captureReviewImage.getHeight());
	}

	/**
	 * Shows the capture details in the review; null keeps the last ones.
	 */
	public static void updateCaptureReview(final ShootActivity activity, final String info) {
		if (info != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.captureReviewDetails.setText(info);
				}
			});
		}
	}

	/**
	 * Copies the capture to the uri the calling app asked for, as this activity's result.
	 */
	public static void saveRequestedCapture(ShootActivity activity) {
		// Both streams close when the block ends, whether the copy succeeds or fails.
		try (InputStream in = activity.getContentResolver().openInputStream(activity.latestCapture.getUri());
		     OutputStream out = activity.getContentResolver().openOutputStream(activity.outputUri)) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks and stops at the first read that returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			activity.setResult(RESULT_OK, new Intent().setData(activity.outputUri));
		} catch (Exception e) {
			Log.e(TAG, "Unable to save the capture to " + activity.outputUri, e);
			activity.setResult(RESULT_CANCELED);
		}
	}

	/**
	 * The common fields of every analytics event, as SettingsActivity logs them.
	 */
	public static Bundle buildAnalyticsBundle(ShootActivity activity) {
		Bundle bundle = new Bundle();
		bundle.putString("device", Build.MODEL);
		try {
			// The version code falls back to 0 when the package cannot be found.
			bundle.putInt("version_code", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException ignore) {
			bundle.putInt("version_code", 0);
		}
		bundle.putBoolean("limited_edition", limitedEdition);
		bundle.putBoolean("trial_ended", activity.preferences.getBoolean("trialended", false));
		// The int preference is widened to a long.
		bundle.putLong("exposures", activity.preferences.getInt("exposures", 0));
		bundle.putString("overrides", activity.settings.keyList());
		// Counts the presets saved under the current prefix by loading them again.
		bundle.putInt("presets", new PresetManager(activity.preferences, activity.settings.prefKey + "presets").presets.size());
		return bundle;
	}

	public static void setIconVisible(ShootActivity activity, View icon, boolean visible) {
		// INVISIBLE keeps the icon's space in the layout; the icon is then turned to the UI
		// orientation without animation.
		icon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		activity.rotateView(icon, false);
	}

	/**
	 * Answers the licence check of the full edition.
	 */
	public class LicenseCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			Log.i(TAG, "License check allowed access: " + reason);
		}

		@Override
		public void dontAllow(int reason) {
			// A refusal shows a long toast and finishes the activity on the UI thread; allow and
			// applicationError only log.
			Log.w(TAG, "License check refused access: " + reason);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ShootActivity.this, R.string.license_refused, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}

		@Override
		public void applicationError(int errorCode) {
			Log.e(TAG, "License check error: " + errorCode);
		}
	}
}
