/*
 * Adds and removes capture overrides through the activity's OverrideManager or its adapter, then
 * checks the string stored in the activity preferences and the values in the controller's preview
 * request builder. Keys that share a control are checked together: ISO with shutter speed for auto
 * exposure, and flash with burst for the flash. Row formatting and the preset string format are
 * checked on objects the tests build themselves.
 */
package app.capture;

import static android.hardware.camera2.CameraMetadata.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.widget.FrameLayout;

import app.capture.OverrideManager.Override;
import com.dranevo.shoot.ShootActivity;
import com.dranevo.shoot.StartShoot;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverrideRulesTest {
	private ShootActivity a;
	private OverrideManager m;

	@Before
	public void setUp() {
		// These are static and outlive an activity; resetting them to photo mode on camera "0" is
		// what gives the preference key "overridesphoto0" that the first test reads.
		ShootActivity.stealthMode = ShootActivity.isRecording = ShootActivity.captureIntentMode = false;
		ShootActivity.captureMode = 0;
		CameraController.currentCameraId = "0";
		a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		m = a.settings;
	}

	private <T> T request(CaptureRequest.Key<T> key) {
		synchronized (a.cameraController.requestLock) {
			return a.cameraController.previewRequestBuilder.get(key);
		}
	}

	private int ae() {
		// Unboxed to int, so a missing AE mode would throw NullPointerException instead of failing
		// the comparison.
		return request(CaptureRequest.CONTROL_AE_MODE);
	}

	@Test
	public void unknownAndNullAreRefusedReplacingKeepsOrderBadPartsSkipped() {
		m.addOverride(new Override("zoom", "2"));
		m.addOverride(new Override("iso", "null"));
		m.addOverride(new Override("timer", null));
		// An unknown key, the string "null" and a null value are each refused, so the list stays
		// empty.
		assertTrue(m.overrides.isEmpty());
		m.addOverride(new Override("iso", "200"));
		m.addOverride(new Override("timer", "3"));
		// Replacing iso keeps its first place, so the stored string is "iso=400,timer=3".
		m.addOverride(new Override("iso", "400"));
		assertEquals("iso=400,timer=3", a.preferences.getString("overridesphoto0", null));
		assertEquals(400, (int) request(CaptureRequest.SENSOR_SENSITIVITY));

		// The malformed "a=b=c" and the unknown "zoom=1" are dropped on load, and the stored
		// string is rewritten without them.
		a.preferences.edit().putString("other", "timer=5,a=b=c,zoom=1,whitebalance=3").commit();
		m.load("other");
		assertEquals("timer=5,whitebalance=3", a.preferences.getString("other", null));
		assertEquals(2, m.overrides.size());
		assertEquals(CONTROL_AE_MODE_ON, ae()); // the ISO of the old key is undone
		assertEquals(3, (int) request(CaptureRequest.CONTROL_AWB_MODE));
	}

	@Test
	public void isoAndShutterSpeedShareAutoExposure() {
		a.overrideAdapter.addOverride(new Override("iso", "800"));
		a.overrideAdapter.addOverride(new Override("shutterspeed", "10000000"));
		assertEquals(CONTROL_AE_MODE_OFF, ae());
		assertEquals(800, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
		assertEquals(10_000_000L, (long) request(CaptureRequest.SENSOR_EXPOSURE_TIME));
		// Auto exposure stays off while either manual value is left and comes back on only after
		// both are removed.
		a.overrideAdapter.removeOverride("iso");
		assertEquals(CONTROL_AE_MODE_OFF, ae());
		a.overrideAdapter.removeOverride("shutterspeed");
		assertEquals(CONTROL_AE_MODE_ON, ae());
	}

	@Test
	public void flashAndBurstShareTheFlash() {
		m.addOverride(new Override("flash", "On"));
		assertEquals(CONTROL_AE_MODE_ON_ALWAYS_FLASH, ae());
		// Burst takes the flash: AE drops to plain ON and the flash mode is OFF.
		m.addOverride(new Override("burst", "On"));
		assertEquals(CONTROL_AE_MODE_ON, ae());
		assertEquals(FLASH_MODE_OFF, (int) request(CaptureRequest.FLASH_MODE));
		// Flash is set again while burst holds it; removing burst is what brings always-flash
		// back.
		m.addOverride(new Override("flash", "On"));
		a.overrideAdapter.removeOverride("burst");
		assertEquals(CONTROL_AE_MODE_ON_ALWAYS_FLASH, ae());
	}

	private String shown(String key, String value) {
		// The override goes into the list directly, so addOverride's checks and preference writes
		// are skipped; only row 0 is bound.
		OverridesAdapter adapter = new OverridesAdapter(new OverrideManager(a, a.preferences, "formats", null));
		adapter.overrideManager.overrides.add(new Override(key, value));
		OverridesAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
		adapter.onBindViewHolder(holder, 0);
		return holder.text.getText().toString();
	}

	@Test
	public void valuesAreFormatted() {
		// Focus is read as reciprocal metres: 20 gives 1/20 m = 5 cm, 2.5 gives 40 cm, 0.5 gives
		// 2.0 m, and 0 shows infinity.
		assertEquals("∞", shown("focus", "0"));
		assertEquals("5 cm", shown("focus", "20"));
		assertEquals("40 cm", shown("focus", "2.5"));
		assertEquals("2.0 m", shown("focus", "0.5"));
		assertEquals("10 m", shown("focus", "0.1"));
		// Shutter speed is in nanoseconds: 4000000 ns is 1/250 s, and 45000 ns is 1/22222 s, shown
		// rounded as 1/22000.
		assertEquals("1/250", shown("shutterspeed", "4000000"));
		assertEquals("1/25000", shown("shutterspeed", "40000"));
		assertEquals("1/22000", shown("shutterspeed", "45000"));
		assertEquals("0.5 s", shown("shutterspeed", "500000000"));
		// Compensation is a fraction shown signed with one decimal: 1/3 gives +0.3, -3/3 gives
		// -1.0.
		assertEquals("+0.3", shown("exposurecompensation", "1/3"));
		assertEquals("±0.0", shown("exposurecompensation", "0/1"));
		assertEquals("-1.0", shown("exposurecompensation", "-3/3"));
	}

	@Test
	public void presetsRoundTripEmptyOnesIncluded() {
		PresetManager presets = new PresetManager(a.preferences, "p");
		presets.presets.add(new PresetManager.Preset("Night",
				new ArrayList<>(Arrays.asList(new Override("iso", "800"), new Override("flash", "On")))));
		presets.presets.add(new PresetManager.Preset("Empty", new ArrayList<>()));
		presets.savePresets();
		// Presets are joined by "|", each as its name, ";" and its overrides; the empty one keeps
		// its ";".
		assertEquals("Night;iso=800,flash=On|Empty;", a.preferences.getString("p", null));

		// A new manager on the same key reads the saved string back in its constructor, with no
		// load call.
		PresetManager loaded = new PresetManager(a.preferences, "p");
		assertEquals(2, loaded.presets.size());
		assertEquals("Night", loaded.getPreset(0).name);
		assertEquals("iso=800,flash=On", loaded.getPreset(0).serializeOverrides());
		assertEquals("Empty", loaded.getPreset(1).name);
		assertTrue(loaded.getPreset(1).overrides.isEmpty());
	}
}
