/*
 * Drives ShootActivity through its override controls and checks each change in three places: the
 * override list rows, the live preview request held by the camera controller, and the
 * "overrides..." preference strings. Helpers pair each click or seekbar move with
 * StartShoot.settle, so posted work and animations finish before any assertion. The stored key
 * joins capture mode, camera id and a stealth-mode suffix. Tests switch cameras and modes and
 * restart the activity to show which overrides follow and which stay behind. Presets are kept
 * under a separate key as "name;key=value,..." entries joined by "|".
 */
package com.dranevo.shoot;

import static android.hardware.camera2.CameraMetadata.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.capture.CameraController;
import app.capture.OverridesAdapter;
import com.dranevo.shoot.le.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class OverridesTest {
	/**
	 * The controller lets tests pause, resume or destroy the activity and launch a fresh one; a
	 * always points at the current instance.
	 */
	private ActivityController<ShootActivity> controller;
	private ShootActivity a;

	@Before
	public void setUp() {
		// These flags are statics, so values left by an earlier test would carry over; each test
		// starts in photo mode on camera "0", with nothing recording, locked or bracketing.
		ShootActivity.stealthMode = ShootActivity.isRecording = ShootActivity.captureIntentMode = false;
		ShootActivity.autoMeteringLocked = ShootActivity.bracketActive = false;
		ShootActivity.captureMode = 0;
		CameraController.currentCameraId = "0";
		launch();
	}

	/**
	 * Relaunching replaces both fields, so anything read from the old activity must be read again
	 * after a restart.
	 */
	private void launch() {
		controller = StartShoot.launch(new Intent(Intent.ACTION_MAIN));
		a = controller.get();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// One second of settling lets the click's posted work, pane animation and request update
		// finish before the next assertion.
		StartShoot.settle(a, 1000);
	}

	/** Opens the override's details and moves its seekbar as a user would. */
	private void slide(int menu, int progress) {
		click(menu);
		// The details seekbar is shared; it belongs to this override only after the click above
		// opened its pane.
		SeekBar bar = a.detailsSeekBar;
		bar.setProgress(progress);
		// setProgress alone does not mark the change as the user's; calling the listener with
		// fromUser true takes the same path as a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		StartShoot.settle(a, 1000);
	}

	private <T> T request(CaptureRequest.Key<T> key) {
		// Reads the preview builder while holding the controller's requestLock.
		synchronized (a.cameraController.requestLock) {
			return a.cameraController.previewRequestBuilder.get(key);
		}
	}

	private void assertRow(int position, int icon, String text) {
		// Only rows that are laid out have a holder, so the position must be on screen.
		OverridesAdapter.ViewHolder row = (OverridesAdapter.ViewHolder) a.overrideList.findViewHolderForAdapterPosition(position);
		// The icon is compared by the drawable resource it was made from; a translationX of 0
		// shows the slide-in animation has ended.
		assertEquals(icon, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
		assertEquals(text, row.text.getText().toString());
		assertEquals(0f, row.itemView.getTranslationX(), 0f);
	}

	private int exposures() {
		// The activity counts shots in the "exposures" preference, 0 before any capture.
		return a.preferences.getInt("exposures", 0);
	}

	private void touchShutter(int action) {
		// Down time and event time 0, at x 1, y 1 inside the button, with no meta state;
		// dispatchTouchEvent reaches the button's touch handling, which performClick would skip.
		a.findViewById(R.id.shutter_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void overridesAreSetShownAppliedAndDeleted() {
		click(R.id.override_flash);
		assertEquals(View.VISIBLE, a.detailsPane.getVisibility());
		click(R.id.override_flash_on);
		// Progress 300 on the ISO bar shows as ISO 400 below.
		slide(R.id.override_iso, 300);

		assertRow(0, R.drawable.ic_flash_on, "On");
		assertRow(1, R.drawable.ic_iso, "400");
		// A manual ISO turns auto exposure off even though flash is On; the flash mode comes back
		// once ISO is removed.
		assertEquals(CONTROL_AE_MODE_OFF, (int) request(CaptureRequest.CONTROL_AE_MODE));
		assertEquals(400, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
		assertTrue(a.statusText.getText().toString().endsWith("ISO 400"));
		// Overrides are saved in the order they were added, as key=value pairs joined by commas.
		assertEquals("flash=On,iso=400", a.preferences.getString("overridesphoto0", null));

		// Deleting from the details pane also closes it.
		click(R.id.override_details_iso_delete);
		assertEquals(View.GONE, a.detailsPane.getVisibility());
		assertRow(0, R.drawable.ic_flash_on, "On");
		assertNull(a.overrideList.findViewHolderForAdapterPosition(1));
		assertEquals("flash=On", a.preferences.getString("overridesphoto0", null));
		// With only flash left, auto exposure returns in its always-flash form and the status text
		// falls back to ISO 100.
		assertEquals(CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) request(CaptureRequest.CONTROL_AE_MODE));
		assertTrue(a.statusText.getText().toString().endsWith("ISO 100"));
	}

	@Test
	public void aSlideEndedEarlyLeavesTheRowInPlace() {
		click(R.id.override_flash);
		click(R.id.override_flash_on);
		RecyclerView.ItemAnimator animator = a.overrideList.getItemAnimator();
		RecyclerView.ViewHolder row = a.overrideList.findViewHolderForAdapterPosition(0);
		// animateAppearance moves the row off its place to slide it in; endAnimation must snap it
		// back to 0 at once, and later frames must not move it again.
		animator.animateAppearance(row, null, null);
		assertNotEquals(0f, row.itemView.getTranslationX(), 0f); // sliding in
		animator.endAnimation(row);
		assertEquals(0f, row.itemView.getTranslationX(), 0f);
		StartShoot.settle(a, 1000);
		assertEquals(0f, row.itemView.getTranslationX(), 0f);
	}

	@Test
	public void overridesAreKeptPerCameraModeAndStealthMode() {
		click(R.id.override_flash);
		click(R.id.override_flash_on);
		// Camera 1 reads "overridesphoto1", which holds nothing, so the flash set on camera 0 does
		// not follow.
		click(R.id.camera_switch);
		assertEquals("overridesphoto1", a.settings.prefKey);
		assertEquals(0, a.overrideAdapter.getItemCount());

		// Switching back reloads "overridesphoto0" and applies its flash to the request again.
		click(R.id.camera_switch);
		assertEquals("overridesphoto0", a.settings.prefKey);
		assertEquals("On", a.settings.getValue("flash"));
		assertEquals(CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) request(CaptureRequest.CONTROL_AE_MODE));

		click(R.id.menu_button);
		click(R.id.camera_menu_video);
		assertEquals("overridesvideo0", a.settings.prefKey);
		assertEquals(0, a.overrideAdapter.getItemCount());
		slide(R.id.override_iso, 300);
		click(R.id.override_details_iso_delete);
		// Video mode keeps its own list, so once its last override is removed AE is plain ON, not
		// the photo list's always-flash.
		assertEquals(CONTROL_AE_MODE_ON, (int) request(CaptureRequest.CONTROL_AE_MODE)); // not the photo mode's flash

		// Stealth mode is read from preferences on resume and adds a suffix to the key, keeping
		// its overrides apart.
		a.preferences.edit().putBoolean("stealthmode", true).commit();
		controller.pause().resume();
		StartShoot.settle(a, 1500);
		assertEquals("overridesvideo0stealthmode", a.settings.prefKey);
	}

	/**
	 * The list shows a distance while the request carries diopters: 2.5 diopters is 1/2.5 = 0.4 m,
	 * shown "40 cm"; 0.5 is 2.0 m. AF must be off for the distance to apply.
	 */
	private void assertFocus(String shown, float distance) {
		StartShoot.settle(a, 2000);
		assertRow(a.overrideAdapter.indexOfOverride("focus"), R.drawable.ic_focus, shown);
		assertEquals(CONTROL_AF_MODE_OFF, (int) request(CaptureRequest.CONTROL_AF_MODE));
		assertEquals(distance, request(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
	}

	@Test
	public void focusHoldsAcrossFramesSwitchesAndRestartsAndStaysWhereSet() {
		// Progress 7500 gives 2.5 diopters and 9500 gives 0.5, so higher progress focuses farther
		// away.
		slide(R.id.override_focus, 7500);
		assertFocus("40 cm", 2.5f);
		click(R.id.override_focus);
		click(R.id.camera_switch);
		click(R.id.override_focus); // fixed focus: no near limit
		// The near end of the bar reads infinity on this camera.
		assertEquals("∞", ((TextView) a.findViewById(R.id.override_details_seekbar_min)).getText().toString());
		click(R.id.override_focus);
		click(R.id.camera_switch);
		// Back on camera 0 the focus distance is applied again; after a full destroy and relaunch
		// it is restored from preferences.
		assertFocus("40 cm", 2.5f);
		controller.pause().stop().destroy();
		launch();
		assertFocus("40 cm", 2.5f);
		slide(R.id.override_focus, 9500);
		assertFocus("2.0 m", 0.5f);

		// Removing focus restores continuous-picture AF and drops focus from all three stored
		// lists, not only the current one, as the loop below checks.
		click(R.id.override_details_focus_delete);
		StartShoot.settle(a, 2000);
		assertFalse(a.settings.hasOverride("focus"));
		assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request(CaptureRequest.CONTROL_AF_MODE));
		click(R.id.menu_button);
		click(R.id.camera_menu_video);
		StartShoot.settle(a, 2000);
		for (String key : new String[] {"overridesphoto0", "overridesphoto1", "overridesvideo0"}) {
			assertFalse(key, a.preferences.getString(key, "").contains("focus"));
		}
	}

	@Test
	public void timerDelaysTheShutterByItsSeconds() {
		// Progress 1 is the 2-second step.
		slide(R.id.override_timer, 1);
		assertRow(0, R.drawable.ic_timer, "2 s");

		// Settle's animation frames move the clock on by more than asked: read it.
		long shutter = SystemClock.uptimeMillis(), first = 0;
		a.findViewById(R.id.shutter_button).performClick();
		// Polls in 50 ms steps for 3.5 s and records only the first time an exposure appears; that
		// must be at least the 2 s delay, and one shot in all.
		while (SystemClock.uptimeMillis() < shutter + 3500) {
			StartShoot.settle(a, 50);
			if (first == 0 && exposures() > 0) first = SystemClock.uptimeMillis() - shutter;
		}
		assertTrue("first capture after " + first + " ms", first >= 2000);
		assertEquals(1, exposures());
	}

	@Test
	public void burstCapturesWhileTheShutterIsHeldWithoutReview() {
		click(R.id.override_burst);
		click(R.id.override_burst_on);
		assertRow(0, R.drawable.ic_burst_mode, "On");

		// Holding the shutter down repeats captures, and captureReview must stay hidden during the
		// burst.
		touchShutter(MotionEvent.ACTION_DOWN);
		StartShoot.settle(a, 1500);
		assertTrue(exposures() > 1);
		assertNotEquals(View.VISIBLE, a.captureReview.getVisibility());
		touchShutter(MotionEvent.ACTION_UP);
		// After release, half a second lets a capture already under way finish; the count must
		// then hold still for 1.5 s, showing the burst stopped.
		StartShoot.settle(a, 500);
		int taken = exposures();
		StartShoot.settle(a, 1500);
		assertEquals(taken, exposures());
	}

	@Test
	public void presetIsSavedListedAndKeptAcrossRestarts() {
		click(R.id.override_flash);
		click(R.id.override_flash_on);
		slide(R.id.override_iso, 300);
		click(R.id.menu_button);
		click(R.id.camera_menu_save_preset);
		// The save-preset dialog is the newest AlertDialog, and its view is the name field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Night");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartShoot.settle(a, 1000);

		// A preset is its name, ";", then the same string the override list saves.
		assertEquals("Night;flash=On,iso=400", a.preferences.getString("overridesphoto0presets", null));
		assertPresetListed();
		controller.pause().stop().destroy();
		launch();
		// The preset list appears with the menu and must be rebuilt from preferences after the
		// relaunch.
		click(R.id.menu_button);
		assertPresetListed();
	}

	private void choosePreset(int position) {
		click(R.id.menu_button);
		// Preset rows are the list's children in stored order, so position 0 is the entry before
		// the first "|".
		a.presetList.getChildAt(position).performClick();
		StartShoot.settle(a, 1000);
	}

	@Test
	public void aChosenPresetReplacesTheOverridesAndClosesTheMenu() {
		// Two presets, separated by "|".
		a.preferences.edit().putString("overridesphoto0presets",
				"Night;flash=Off,iso=800,timer=5|Beach;whitebalance=5,exposurecompensation=1/1").commit();
		// Burst is turned on and its pane closed; the chosen preset must drop it, leaving only the
		// preset's three overrides stored.
		click(R.id.override_burst);
		click(R.id.override_burst_on);
		click(R.id.override_burst);
		choosePreset(0);
		// Choosing a preset hides controlsLayout, closing the menu.
		assertEquals(View.INVISIBLE, a.controlsLayout.getVisibility());
		assertEquals("flash=Off,iso=800,timer=5", a.preferences.getString("overridesphoto0", null));
		// Row 2 is timer, the preset's third override.
		assertRow(2, R.drawable.ic_timer, "5 s");
		assertEquals(CONTROL_AE_MODE_OFF, (int) request(CaptureRequest.CONTROL_AE_MODE));
		assertEquals(800, (int) request(CaptureRequest.SENSOR_SENSITIVITY));

		choosePreset(1);
		// The second preset replaces the first entirely: no row 2 remains, ISO is gone and AE
		// returns to ON.
		assertEquals("whitebalance=5,exposurecompensation=1/1", a.preferences.getString("overridesphoto0", null));
		assertRow(1, R.drawable.ic_exposure_compensation, "+1.0");
		assertNull(a.overrideList.findViewHolderForAdapterPosition(2));
		assertEquals(CONTROL_AE_MODE_ON, (int) request(CaptureRequest.CONTROL_AE_MODE));
		assertEquals(5, (int) request(CaptureRequest.CONTROL_AWB_MODE));
		// Compensation "1/1" is +1 EV; camera 0 steps by 1/3 EV, so the request holds 1 ÷ 1/3 = 3
		// steps, shown "+1.0". White balance 5 goes straight to AWB mode 5.
		assertEquals(3, (int) request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
	}

	private void assertPresetListed() {
		// The Night preset holds two overrides, flash and ISO, so its row shows two icons.
		assertEquals(1, a.presetList.getChildCount());
		View row = a.presetList.getChildAt(0);
		assertEquals("Night", ((TextView) row.findViewById(R.id.manage_presets_item_text)).getText().toString());
		assertEquals(2, ((android.view.ViewGroup) row.findViewById(R.id.manage_preset_item_icons)).getChildCount());
	}
}
