/*
 * Drives ShootActivity in a 960×540 dp landscape configuration with clicks, synthetic touches and
 * time advanced through StartShoot.settle, then checks views, statics, preferences and the preview
 * request builder. ShootActivity statics and the current camera id are reset before each test,
 * since launches read them and tests change them. Helpers touch the preview at a fixed spot (0.25,
 * 0.75), turn the AE metering region back into shares of the sensor's active array, and set
 * exposure compensation through its seekbar listener.
 */
package com.dranevo.shoot;

import static android.widget.RelativeLayout.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.capture.CameraController;
import com.dranevo.shoot.le.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CameraScreenTest {
	private ShootActivity a;

	@Before
	public void reset() {
		// limitedEdition true keeps the shutter from running the licence check that the last test
		// expects to refuse.
		ShootActivity.uiOrientation = 0;
		ShootActivity.previewRotation = 0;
		ShootActivity.aimPoint.set(0.5f, 0.5f);
		ShootActivity.autoMeteringLocked = false;
		ShootActivity.stealthMode = false;
		ShootActivity.connectionRetries = 0;
		ShootActivity.limitedEdition = true;
		CameraController.currentCameraId = "0";
	}

	private void launch() {
		a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	private void settle(long millis) {
		StartShoot.settle(a, millis);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		settle(100);
	}

	/** A touch on the preview at (0.25, 0.75) of its size, down at {@code down}. */
	private void touch(int action, long down) {
		a.previewTexture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				a.previewTexture.getWidth() * 0.25f, a.previewTexture.getHeight() * 0.75f, 0));
	}

	private void tap() {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down);
		settle(50);
		// The up event reuses the down time, so both form one gesture, 50 ms apart.
		touch(MotionEvent.ACTION_UP, down);
	}

	/** The centre of the metering region, as a share of the sensor's active array. */
	private float[] aimed() {
		MeteringRectangle region = request(CaptureRequest.CONTROL_AE_REGIONS)[0];
		Rect active = CameraController.getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		// Region centre minus the array origin, over the array size: with left 0 and width 4000, a
		// region at x 900 of width 200 gives (900 + 100) / 4000 = 0.25.
		return new float[] {(region.getX() + region.getWidth() / 2f - active.left) / active.width(),
				(region.getY() + region.getHeight() / 2f - active.top) / active.height()};
	}

	private void longPress() {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down);
		// Held 1 s, past the platform's long-press timeout, before release.
		settle(1000);
		touch(MotionEvent.ACTION_UP, down);
	}

	/** The exposure compensation override set from its details (seekbar position), details closed. */
	private void setExposureCompensation(int progress) {
		click(R.id.aim_exposure_ring);
		// Calls the listener directly with fromUser true, as a drag would.
		shadowOf(a.detailsSeekBar).getOnSeekBarChangeListener().onProgressChanged(a.detailsSeekBar, progress, true);
		click(R.id.override_exposure_compensation);
	}

	private <T> T request(CaptureRequest.Key<T> key) {
		return a.cameraController.previewRequestBuilder.get(key);
	}

	@Test
	public void cameraSwitchConnectsTheNextCameraWithItsOverridesAimAndFocusRing() {
		launch();
		// Switching moves to camera "1", a front lens, stores its id, and overrides then use the
		// key ending in 1.
		click(R.id.camera_switch);
		settle(1500);
		assertEquals("1", CameraController.getCurrentCameraId());
		assertEquals("1", a.preferences.getString("cameraid", null));
		assertTrue(a.cameraController.isSessionActive());
		assertEquals(CameraCharacteristics.LENS_FACING_FRONT,
				(int) CameraController.getCurrentCharacteristics().get(CameraCharacteristics.LENS_FACING));
		assertEquals("overridesphoto1", a.settings.prefKey);
		assertEquals(View.INVISIBLE, a.progressBar.getVisibility()); // fixed focus
		tap();
		// The front preview is mirrored, so the tap at x 0.25 meters at 1 - 0.25 = 0.75 of the
		// array.
		assertArrayEquals(new float[] {0.75f, 0.75f}, aimed(), 0.01f); // mirrored
		// Locks metering, then switches back to camera "0", where the focus progress bar is
		// visible again.
		longPress();
		settle(300);
		click(R.id.camera_switch);
		settle(1500);
		assertEquals(View.VISIBLE, a.progressBar.getVisibility());
	}

	@Test
	public void aDisconnectedCameraIsReportedAndConnectedAgain() {
		launch();
		// The disconnect counts one retry and drops the session; within 1.5 s it is connected
		// again and the count is back to zero.
		shadowOf(a.getSystemService(CameraManager.class)).triggerDisconnect();
		settle(100);
		assertEquals(1, ShootActivity.connectionRetries);
		assertFalse(a.cameraController.isSessionActive());
		settle(1500);
		assertTrue(a.cameraController.isSessionActive());
		assertEquals(0, ShootActivity.connectionRetries);
	}

	@Test
	public void turningTheDeviceTurnsTheControlsWhenRotatingUiIsOn() {
		launch();
		assertEquals(1, a.getWindowManager().getDefaultDisplay().getRotation());
		a.orientationListener.onOrientationChanged(0); // upright portrait
		settle(500);
		// A device angle of 0 gives uiOrientation 90 and turns the switch icon by -90.
		assertEquals(90, ShootActivity.uiOrientation);
		assertEquals(-90f, a.cameraSwitchIcon.getRotation(), 0.01f);
		a.orientationListener.onOrientationChanged(270); // held as the display shows
		settle(500);
		assertEquals(0, ShootActivity.uiOrientation);
		assertEquals(0f, a.cameraSwitchIcon.getRotation(), 0.01f);
		// With rotatingui off, uiOrientation still follows the device but the icon stays at 0.
		a.preferences.edit().putBoolean("rotatingui", false).apply();
		a.orientationListener.onOrientationChanged(90);
		settle(500);
		assertEquals(180, ShootActivity.uiOrientation);
		assertEquals(0f, a.cameraSwitchIcon.getRotation(), 0.01f);
	}

	@Test
	public void thumbnailTapTogglesTheLiveHistogram() {
		launch();
		click(R.id.thumbnail);
		// On stores the preference, shows a 64-pixel-wide histogram at alpha 0.7 and the overlay;
		// within 200 ms the bitmap is replaced and the overlay shows the new one. Off gives alpha
		// 0.3, hides the overlay and stops replacing the bitmap.
		settle(500);
		assertTrue(a.preferences.getBoolean("histogram", false));
		assertEquals(64, ((BitmapDrawable) a.histogramView.getDrawable()).getBitmap().getWidth());
		assertEquals(0.7f, a.histogramView.getAlpha(), 0.01f);
		assertEquals(View.VISIBLE, a.cameraOverlay.getVisibility());
		Object before = a.histogramBitmap;
		settle(200);
		assertNotSame(before, a.histogramBitmap);
		assertSame(a.histogramBitmap, ((BitmapDrawable) a.cameraOverlay.getDrawable()).getBitmap());

		click(R.id.thumbnail);
		settle(500);
		assertFalse(a.preferences.getBoolean("histogram", true));
		assertEquals(0.3f, a.histogramView.getAlpha(), 0.01f);
		assertEquals(View.GONE, a.cameraOverlay.getVisibility());
		before = a.histogramBitmap;
		settle(200);
		assertSame(before, a.histogramBitmap);
	}

	@Test
	public void tapOnThePreviewAimsAndLongPressLocksMetering() {
		launch();
		tap();
		assertEquals(0.25f, ShootActivity.aimPoint.x, 0.01f);
		assertEquals(0.75f, ShootActivity.aimPoint.y, 0.01f);
		// A tap aims auto exposure and autofocus at the same region, centred where the touch was.
		assertArrayEquals(request(CaptureRequest.CONTROL_AE_REGIONS), request(CaptureRequest.CONTROL_AF_REGIONS));
		assertArrayEquals(new float[] {0.25f, 0.75f}, aimed(), 0.01f);

		// A long press locks AE, AF and AWB together and tints the progress bar; a second one
		// clears all three and the tint.
		longPress();
		settle(300);
		assertTrue(ShootActivity.autoMeteringLocked);
		assertTrue(a.cameraController.isAeLocked() && a.cameraController.isAfLocked() && a.cameraController.isAwbLocked());
		assertNotNull(a.progressBar.getProgressTintList());
		longPress();
		settle(300);
		assertFalse(ShootActivity.autoMeteringLocked);
		assertFalse(a.cameraController.isAeLocked() || a.cameraController.isAfLocked() || a.cameraController.isAwbLocked());
		assertNull(a.progressBar.getProgressTintList());
	}

	@Test
	public void exposureRingOpensCompensationDetailsUnlessSetOrAMenuIsOpen() {
		launch();
		click(R.id.override_flash);
		// With the flash menu open the ring leaves it in place; once it is closed the ring opens
		// compensation details.
		click(R.id.aim_exposure_ring);
		assertEquals("flash", a.currentMenu);
		click(R.id.override_flash);
		click(R.id.aim_exposure_ring);
		assertEquals("exposurecompensation", a.currentMenu);
		assertEquals(View.VISIBLE, a.detailsPane.getVisibility());
		click(R.id.override_exposure_compensation);
		// Once compensation is set, the ring no longer opens its details.
		setExposureCompensation(9);
		assertNull(a.currentMenu);
		click(R.id.aim_exposure_ring);
		assertNull(a.currentMenu);
	}

	@Test
	public void menuButtonRevealsTheCameraMenuWithSettings() {
		launch();
		click(R.id.menu_button);
		settle(300);
		assertEquals(View.VISIBLE, a.controlsLayout.getVisibility());
		assertEquals(View.INVISIBLE, a.bottomBar2.getVisibility());
		click(R.id.camera_menu_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stealthModeAndPreviewGrid() {
		launch();
		assertEquals(View.GONE, a.previewGrid.getVisibility());
		// Preferences are read at launch, so the activity is launched again for them to apply.
		a.preferences.edit().putBoolean("stealthmode", true).putBoolean("previewgrid", true).apply();
		launch();
		assertTrue(ShootActivity.stealthMode);
		assertEquals("overridesphoto0stealthmode", a.settings.prefKey);
		assertEquals(View.VISIBLE, a.previewGrid.getVisibility());
		click(R.id.shutter_button);
		settle(1500);
		assertNotNull(a.latestCapture);
		// In stealth mode a capture plays no shutter sound and shows no review.
		assertFalse(shadowOf(a.soundPool).wasResourcePlayed(R.raw.shutter));
		assertEquals(View.GONE, a.captureReview.getVisibility());

		// Night mode on the next launch hides the grid though the previewgrid preference is still
		// on.
		RuntimeEnvironment.setQualifiers("+night");
		launch();
		assertTrue(ShootActivity.isDarkModeOn);
		assertEquals(View.GONE, a.previewGrid.getVisibility());
	}

	/** Lets time pass until the connection error count reaches {@code count} (at most 2 s). */
	private void settleUntilErrors(int count) {
		// At most 40 steps of 50 ms, 2 s in all, then 100 ms more so the error's effects are
		// visible.
		for (int i = 0; i < 40 && ShootActivity.connectionRetries < count; i++) {
			settle(50);
		}
		settle(100);
	}

	@Test
	public void connectionErrorsAreRetriedFiveTimesThenTheFirstIsShown() {
		launch();
		// Id "9" is one the test expects every reconnect to fail with, so each retry adds an
		// error.
		CameraController.currentCameraId = "9";
		long start = SystemClock.uptimeMillis();
		a.callbackHandler.onConnectionError(new Exception("first"));
		assertEquals(1, ShootActivity.connectionRetries);
		// No retry within 700 ms: retries come about 1 s apart.
		settle(700);
		assertEquals(1, ShootActivity.connectionRetries);
		for (int count = 2; count <= 5; count++) {
			settleUntilErrors(count);
		}
		assertEquals(5, ShootActivity.connectionRetries);
		assertNotEquals("Camera error: first", a.statusText.getText().toString());
		settleUntilErrors(6);
		long elapsed = SystemClock.uptimeMillis() - start;
		// The sixth error follows five 1 s waits, so it lands 5000 to 5800 ms after the start, and
		// only then is the first error's message shown.
		assertTrue("five retries 1 s apart: " + elapsed, elapsed >= 5000 && elapsed < 5800);
		assertEquals("Camera error: first", a.statusText.getText().toString());
		settle(2000);
		// No retry follows: the count stays at 6 after 2 s more.
		assertEquals(6, ShootActivity.connectionRetries);
	}

	@Test
	public void captureFailureRestoresCompensationAndUnlocksAllButUserLocks() throws Exception {
		launch();
		setExposureCompensation(9);
		longPress();
		settle(300);
		// Compensation is zeroed on the controller directly; the failure must restore the
		// override's value, 3 steps for progress 9.
		a.cameraController.setExposureCompensationSteps(0);
		a.callbackHandler.onCaptureFailed();
		assertEquals(3, (int) request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
		assertFalse(a.cameraController.isAfLocked());
		// While the user lock holds, a failure unlocks only autofocus; AE and AWB stay locked
		// until the flag is cleared.
		assertTrue(a.cameraController.isAeLocked() && a.cameraController.isAwbLocked());
		ShootActivity.autoMeteringLocked = false;
		a.callbackHandler.onCaptureFailed();
		assertFalse(a.cameraController.isAeLocked() || a.cameraController.isAwbLocked());

		// The failure is also logged as a capture_fail event carrying each listed field.
		ShadowLog.LogItem event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0);
		assertTrue(event.msg.startsWith("capture_fail "));
		for (String field : new String[]{"type=photo", "limited_edition=true", "overrides=" + a.settings.keyList(),
				"exposures=0", "presets=0", "version_code=", "device="}) {
			assertTrue(event.msg, event.msg.contains(field));
		}
	}

	@Test
	public void previewLayoutRulesFollowTheScreenRatio() {
		String[] screens = {"w1080dp-h540dp-land-mdpi", "w960dp-h540dp-land-mdpi", "w720dp-h540dp-land-mdpi"};
		// Ratios 2, about 1.78 and 1.33 at the same 540 dp height; a 4:3 preview at that height is
		// 720 dp wide and fills the narrowest.
		int[][] expected = { // preview end of, start of; overlay end of, align parent end (4:3 camera, LTR)
				{R.id.overrides_pane, 0, R.id.camera_preview, 0},
				{R.id.overrides_pane, R.id.details_pane, 0, TRUE},
				{0, 0, 0, TRUE}};
		for (int i = 0; i < screens.length; i++) {
			RuntimeEnvironment.setQualifiers(screens[i]);
			launch();
			// getRules with LTR resolves start and end rules, so RIGHT_OF stands for end of and
			// LEFT_OF for start of.
			int[] preview = ((LayoutParams) a.previewTexture.getLayoutParams()).getRules(View.LAYOUT_DIRECTION_LTR);
			int[] overlay = ((LayoutParams) a.overlayLayout.getLayoutParams()).getRules(View.LAYOUT_DIRECTION_LTR);
			assertArrayEquals(screens[i], expected[i],
					new int[]{preview[RIGHT_OF], preview[LEFT_OF], overlay[RIGHT_OF], overlay[ALIGN_PARENT_RIGHT]});
		}
	}

	@Test
	public void reviewMarkerFollowsTheAimForMirroredAndRotatedPreviews() {
		launch();
		click(R.id.shutter_button);
		settle(1500);
		ShootActivity.aimPoint.set(0.2f, 0.7f);
		// Marker offsets as shares of the image for aim (0.2, 0.7): back camera at rotation 0 and
		// 90, then front at 0 and 90 after the switch at step 2.
		float[][] expected = {{0.3f, 0.2f}, {-0.2f, 0.3f}, {-0.3f, 0.2f}, {0.2f, 0.3f}}; // back 0, 90; front 0, 90
		for (int i = 0; i < expected.length; i++) {
			if (i == 2) {
				click(R.id.camera_switch);
				settle(1500);
			}
			ShootActivity.previewRotation = i % 2 * 90;
			click(R.id.capture_review_image);
			assertTrue(a.captureReviewImage.getWidth() > 0);
			assertEquals(expected[i][0] * a.captureReviewImage.getWidth(), a.captureReviewMarker.getTranslationX(), 0.5f);
			assertEquals(expected[i][1] * a.captureReviewImage.getHeight(), a.captureReviewMarker.getTranslationY(), 0.5f);
		}
	}

	@Test
	public void fullEditionLicenceCheckRefusesAndFinishes() {
		launch();
		// Cleared after launch, so the shutter press runs the licence check, which refuses with a
		// toast and finishes the activity.
		ShootActivity.limitedEdition = false;
		click(R.id.shutter_button);
		settle(1500);
		String refused = a.getString(R.string.license_refused);
		assertTrue(ShadowToast.showedToast(refused));
		assertTrue(a.isFinishing());

		ShootActivity.limitedEdition = true;
		ShadowToast.reset();
		launch();
		click(R.id.shutter_button);
		settle(1500);
		assertNotNull(a.latestCapture);
		// In the limited edition no licence checker is created and the capture goes through.
		assertNull(a.licenseChecker);
		assertFalse(ShadowToast.showedToast(refused));
		assertFalse(a.isFinishing());
	}
}
