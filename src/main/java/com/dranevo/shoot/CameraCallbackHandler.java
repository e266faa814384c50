/*
 * Receives CameraController events and turns them into ShootActivity state and UI updates. Most
 * callbacks set static ShootActivity flags such as captureMode, isRecording and connectionRetries,
 * then hand view work to runOnUiThread; the thumbnail refresh and connection retries go to
 * backgroundHandler instead. A recording owns a RecordTimerThread from start to stop. After a
 * save, a JPEG's EXIF values may be shown, a pending capture may be saved to outputUri before the
 * activity finishes, and a Play license check may run.
 */
package com.dranevo.shoot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.SeekBar;

import app.capture.CameraController;
import app.capture.CameraOverrideException;
import app.capture.CaptureReviewTask;
import app.capture.ControlFadeInTask;
import app.capture.DelayedShutterSound;
import app.capture.DimRunnable;
import app.capture.FadeInRunnable;
import app.capture.GalleryThumbnailRunnable;
import app.capture.MediaStoreHelper;
import app.capture.NoopRunnable;
import app.capture.OpaqueRunnable;
import app.capture.OverridesSaveTask;
import app.capture.PreviewLayoutUpdater;
import app.capture.ProgressAnimRunnable;
import app.capture.RecordTimerThread;
import app.capture.SetTextRunnable;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseValidator;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.dranevo.shoot.le.R;

import java.io.IOException;

public class CameraCallbackHandler implements CameraController.CameraListener {
	public final ShootActivity activity;
	/**
	 * Created in onRecordingStarted and interrupted in onRecordingStopped, which expects a start
	 * to have come first.
	 */
	public RecordTimerThread recordTimer;

	public CameraCallbackHandler(ShootActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConnected() {
		// A successful connection resets the count that onConnectionError increments, so each
		// later run of failures gets its own five retries.
		ShootActivity.connectionRetries = 0;
		activity.runOnUiThread(new PreviewLayoutUpdater(this));
		activity.runOnUiThread(new OverridesSaveTask(activity));
		activity.runOnUiThread(new FocusRingUpdater(activity, false));
	}

	@Override
	public void onCaptureStarted() {
		// Stays 1 while a capture is in flight and returns to 0 in onCaptureCompleted or
		// onCaptureFailed.
		ShootActivity.captureMode = 1;
		activity.runOnUiThread(new OpaqueRunnable(this));
		activity.runOnUiThread(new DelayedShutterSound(activity));
	}

	@Override
	public void onCaptureCompleted(Bitmap thumbnail) {
		activity.captureBitmap = thumbnail;
		// A missing key reads as 0, so the first capture stores 1.
		activity.preferences.edit().putInt("exposures", activity.preferences.getInt("exposures", 0) + 1).apply();
		ShootActivity.captureMode = 0;
		activity.runOnUiThread(new DimRunnable(this));
		activity.runOnUiThread(new CaptureReviewTask(this, false));
		// Burst keeps capturing while the shutter is held.
		if (activity.settings.hasOverride("burst") && activity.shutterHeld) {
			// Each completed shot requests the next, so the burst ends with the first completion
			// after shutterHeld turns false.
			activity.cameraController.takePicture();
		}
	}

	@Override
	public void onPreviewResult(long exposureTime, int iso, int focusProgress) {
		// Exposures over 1/3 s (333333333 ns) show tenths of a second: 2500000000 ns becomes 25
		// after dividing by 1e8 and rounding, giving "2.5 s". Shorter ones show a reciprocal:
		// 10000000 ns gives 1e9/1e7 = 100, so "1/100 s".
		String shutter = exposureTime > 333333333L ? Math.round(exposureTime / 1e8) / 10f + " s" : "1/" + Math.round(1e9 / exposureTime) + " s";
		activity.runOnUiThread(new SetTextRunnable(this, new SpannableStringBuilder(shutter + "   ISO " + iso)));
		activity.runOnUiThread(new ProgressAnimRunnable(this, focusProgress));
	}

	@Override
	public void onRecordingStarted() {
		ShootActivity.isRecording = true;
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, which suits
		// timing how long the recording has run.
		activity.recordingStartTime = SystemClock.elapsedRealtime();
		recordTimer = new RecordTimerThread(this);
		recordTimer.start();
		activity.runOnUiThread(new FadeInRunnable(this));
	}

	@Override
	public void onRecordingStopped() {
		ShootActivity.isRecording = false;
		recordTimer.interrupt();
		activity.runOnUiThread(() -> activity.infoText.animate().alpha(0f).setStartDelay(0).setDuration(200).start());
		activity.runOnUiThread(new ControlFadeInTask(this));
		activity.backgroundHandler.post(new GalleryThumbnailRunnable(activity));
	}

	@Override
	public void onCaptureSaveComplete(MediaStoreHelper.CapturedMedia result, int format) {
		Log.d(ShootActivity.TAG, "onCaptureSaveComplete(): format="+format);
		activity.latestCapture = result;
		// format holds either an ImageFormat or a MediaRecorder output format; a value matching
		// neither goes straight on to the license check.
		switch (format) {
			case ImageFormat.JPEG:
				if (activity.isInfoBarVisible()) {
					// See if we can display EXIF data
					try {
						android.media.ExifInterface exif;
						// From Android Q the EXIF data is read through a descriptor, which
						// try-with-resources closes once parsing is done; older versions read the
						// file path.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							try (android.os.ParcelFileDescriptor descriptor = result.openDescriptor()) {
								exif = new android.media.ExifInterface(descriptor.getFileDescriptor());
							}
						}
						else {
							exif = new android.media.ExifInterface(result.getFile().getAbsolutePath());
						}
						String shutterSpeed = exif.getAttribute(android.media.ExifInterface.TAG_EXPOSURE_TIME);
						Float shutterSpeedSec = shutterSpeed != null ? Float.parseFloat(shutterSpeed) : null;
						String aperture = exif.getAttribute(android.media.ExifInterface.TAG_F_NUMBER);
						Float apertureVal = aperture != null ? Float.parseFloat(aperture) : null;
						String iso = exif.getAttribute(android.media.ExifInterface.TAG_ISO_SPEED_RATINGS);
						Integer isoVal = iso != null ? Integer.parseInt(iso) : null;
						String info = "";
						if (shutterSpeedSec != null) {
							// This uses the same 1/3 s cutoff as the preview: an EXIF value of 0.5
							// gives "0.5 s", while 0.004 gives 1/0.004 = 250, so "1/250 s".
							if (shutterSpeedSec > 0.33333334f) {
								info += (Math.round(shutterSpeedSec*10f)/10f)+" s";
							}
							else {
								info += "1/"+Math.round(1f/shutterSpeedSec)+" s";
							}
						}
						if (apertureVal != null) {
							// A newline is added only after an earlier value, so with no exposure
							// tag, f-number 1.8 and ISO 100 give "ƒ/1.8\nISO 100".
							info += (info.length() > 0 ? "\n" : "") + "\u0192/" + apertureVal;
						}
						if (isoVal != null) {
							info += (info.length() > 0 ? "\n" : "") + "ISO " + isoVal;
						}
						ShootActivity.updateCaptureReview(activity, info);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				// When captureIntentMode or bracketActive is set and outputUri exists, the capture
				// is saved there and the activity finishes.
				if (ShootActivity.captureIntentMode || ShootActivity.bracketActive) {
					// Save now
					if (activity.outputUri != null) {
						ShootActivity.saveRequestedCapture(activity);
						activity.finish();
					}
				}
				break;
			// A video only takes the save-and-finish path. It skips the EXIF preview.
			case MediaRecorder.OutputFormat.MPEG_4:
				if (ShootActivity.captureIntentMode || ShootActivity.bracketActive) {
					// Save now
					if (activity.outputUri != null) {
						ShootActivity.saveRequestedCapture(activity);
						activity.finish();
					}
				}
		}

		// The LicenseChecker is built and kept on the activity. If its policy already allows
		// access from its stored response, the callback is allowed at once; otherwise a validator
		// is queued, and the licensing service is bound first when none is connected.
		if (!ShootActivity.isRecording && !ShootActivity.limitedEdition) {
			// Check the license with the Play licensing service
			LicenseChecker checker = new LicenseChecker(activity,
					new ServerManagedPolicy(activity, new AESObfuscator(ShootActivity.SALT, activity.getPackageName(), "android_id")),
					"BASE64_PUBLIC_KEY_PLACEHOLDER");
			activity.licenseChecker = checker;
			ShootActivity.LicenseCallback callback = activity.new LicenseCallback();
			synchronized (checker) {
				if (checker.mPolicy.allowAccess()) {
					Log.i("LicenseChecker", "Using cached license response");
					callback.allow(256);
				}
				else {
					LicenseValidator validator = new LicenseValidator(checker.mPolicy, new NullDeviceLimiter(), callback, LicenseChecker.RANDOM.nextInt(), checker.mPackageName, checker.mVersionCode);
					if (checker.mService == null) {
						Log.i("LicenseChecker", "Binding to licensing service.");
						try {
							if (checker.mContext.bindService(new Intent(new String(Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")))
									.setPackage(new String(Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZw=="))), checker, 1)) {
								// The validator waits in mPendingChecks until the bound service
								// connects, while a refused bind goes straight to
								// handleServiceConnectionError.
								checker.mPendingChecks.offer(validator);
							}
							else {
								Log.e("LicenseChecker", "Could not bind to service.");
								checker.handleServiceConnectionError(validator);
							}
						}
						catch (SecurityException e) {
							callback.applicationError(6);
						}
						catch (Base64DecoderException e) {
							e.printStackTrace();
						}
					}
					else {
						checker.mPendingChecks.offer(validator);
						checker.runChecks();
					}
				}
			}
		}
	}

	@Override
	public void onConnectionError(Exception e) {
		// If this is the first error, then remember it to show later if needed
		if (activity.lastError == null) {
			activity.lastError = e;
		}
		new RuntimeException("onConnectionError(): Camera connection error", e).printStackTrace();
		// Up to 5 retries, 1000 ms apart.
		ShootActivity.connectionRetries++;
		// The count rises before the check, so the sixth consecutive error gives 6 > 5 and shows
		// the error; a null backgroundHandler skips retrying at once.
		if (ShootActivity.connectionRetries <= 5 && activity.backgroundHandler != null) {
			// Retry
			Log.i(ShootActivity.TAG, "Retry "+ShootActivity.connectionRetries+"/"+5+" to create capture session in "+1000+" ms...");
			// This clears every pending task on the background handler, so at most one retry is
			// queued at a time.
			activity.backgroundHandler.removeCallbacksAndMessages(null);
			activity.backgroundHandler.postDelayed(new RetryCaptureAction(this), 1000L);
		}
		else {
			// Give up
			activity.showCaptureError(activity.lastError);
		}
	}

	@Override
	public void onFocusDistanceUpdated() {
		if (activity.focusDistance != null && activity.settings.hasOverride("focus")) {
			activity.addOverride(R.id.override_focus, activity.focusDistance);
			if (activity.isCurrentMenu("focus")) {
				SeekBar seekBar = activity.findViewById(R.id.override_details_seekbar);
				if (seekBar != null) {
					// The bar runs opposite to distance: with a max of 10000, a focusDistance of
					// 2.5 gives 2500 and a progress of 7500.
					seekBar.setProgress(seekBar.getMax() - Math.round(activity.focusDistance*1000f));
				}
			}
		}
	}

	@Override
	public void onCaptureFailed() {
		if (ShootActivity.exposureCompensationActive) {
			activity.applyOverride("exposurecompensation", true);
		}
		try {
			if (activity.cameraController.isAfEnabled()) {
				activity.cameraController.cancelAutoFocus();
			}
			// Autofocus is cancelled in any case, but AWB and AE are unlocked only when
			// autoMeteringLocked is false.
			if (!ShootActivity.autoMeteringLocked) {
				if (activity.cameraController.isAwbLocked()) {
					activity.cameraController.unlockAwb();
				}
				if (activity.cameraController.isAeEnabled()) {
					activity.cameraController.unlockAe();
				}
			}
		}
		catch (CameraOverrideException e) {
			e.printStackTrace();
		}

		ShootActivity.captureMode = 0;
		activity.runOnUiThread(new NoopRunnable(this));

		// Log analytics data
		Bundle analytics = ShootActivity.buildAnalyticsBundle(activity);
		analytics.putString("type", "photo");
		activity.analytics.logEvent("capture_fail", analytics);
	}
}
