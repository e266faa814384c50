/*
 * Tests SettingsActivity: its header list, the lock a finished trial puts on some headers and
 * switches, each screen's switches and logged events, and the location permission behind
 * geotagging. It also covers window brightness, the device info screen built from camera
 * characteristics, and the headers that only open a link. A screen is opened either by tapping a
 * header in the list or by starting the activity with SettingsFragment and a "header" argument,
 * and screen() idles the main looper before finding the fragment. Events are read back from the
 * log under the analytics tag, checking only the newest. Device info reports the camera
 * ShootActivity last opened, so those tests launch it first.
 */
package com.dranevo.shoot;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.hardware.camera2.*;
import android.os.*;
import android.preference.*;
import android.util.*;

import app.capture.CameraController;
import com.dranevo.shoot.SettingsActivity.SettingsFragment;
import com.dranevo.shoot.le.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import stubs.device.DeviceStandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Header keys in list order; the trial and link checks go by these positions.
	 */
	private static final String[] HEADERS = {"userinterface", "cameraoperation", "photoguide", "deviceinfo", "extras",
			"rate", "privacypolicy", "googleplay"};
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// ShootActivity keeps these flags in statics, which would leak between tests.
		ShootActivity.stealthMode = ShootActivity.isRecording = ShootActivity.captureIntentMode = false;
		ShootActivity.captureMode = 0;
		CameraController.currentCameraId = "0";
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
	}

	/** Settings opened on one screen, as PreferenceActivity starts a header in an activity of its own. */
	private static ActivityController<SettingsActivity> open(String header) {
		// PreferenceActivity shows EXTRA_SHOW_FRAGMENT with these arguments instead of the header
		// list.
		Bundle args = new Bundle();
		args.putString("header", header);
		Intent intent = new Intent(getApplication(), SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	private static SettingsFragment screen(Activity activity) {
		// Fragment changes are posted to the main looper, which must run idle first; if several
		// SettingsFragments are attached the last listed wins, and null means none.
		shadowOf(Looper.getMainLooper()).idle();
		SettingsFragment shown = null;
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) shown = (SettingsFragment) f;
		}
		return shown;
	}

	private static SettingsFragment tap(SettingsActivity activity, int position) {
		// Passes the position as the row id too, as the list reports them.
		activity.getListView().performItemClick(null, position, position);
		return screen(activity);
	}

	/** Clicks through the screen; true if it is now a checked switch. */
	private static boolean click(SettingsFragment f, String key) {
		// performClick with the root screen runs the preference's click handling, including any
		// listener that may refuse the new value.
		f.findPreference(key).performClick(f.getPreferenceScreen());
		return on(f, key);
	}

	private static boolean on(SettingsFragment f, String key) {
		// False for a key that is missing or not a switch.
		return f.findPreference(key) instanceof SwitchPreference && ((SwitchPreference) f.findPreference(key)).isChecked();
	}

	private static String lastEvent() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
		// Empty when nothing was logged, so the startsWith checks fail instead of throwing.
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	/** Checks the summaries shown: title, summary, title, summary... */
	private static void assertSummaries(SettingsFragment f, String... expected) {
		PreferenceScreen root = f.getPreferenceScreen();
		Map<String, String> shown = new HashMap<>();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			// "" + turns a null summary into the text "null"; a repeated title keeps only its last
			// summary.
			shown.put("" + root.getPreference(i).getTitle(), "" + root.getPreference(i).getSummary());
		}
		for (int i = 0; i < expected.length; i += 2) {
			// The title is the failure message; a title not on the screen maps to null and fails.
			assertEquals(expected[i], expected[i + 1], shown.get(expected[i]));
		}
	}

	private static String share(SettingsActivity a, SettingsFragment f) {
		// The share item must be handled and start a chooser; the text comes from the wrapped
		// intent and is null when there is nothing to share.
		assertTrue(f.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void headersAreTheBaseOnesThenGetPremium() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		// onBuildHeaders fills the list, and the shown adapter must hold the same eight.
		a.onBuildHeaders(headers);
		assertEquals(8, headers.size());
		for (int i = 0; i < 8; i++) assertEquals(HEADERS[i], headers.get(i).fragmentArguments.getString("header"));
		assertEquals(8, a.getListView().getAdapter().getCount());
	}

	@Test
	public void trialEndedBlocksHeaders2To4AndReviewAndHistogram() {
		// Walks every header twice on cleared preferences, first with the trial ended, then
		// without.
		for (boolean ended : new boolean[] {true, false}) {
			prefs.edit().clear().commit();
			if (ended) prefs.edit().putBoolean("trialended", true).commit();
			ShadowToast.reset();
			SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			for (int i = 0; i < 8; i++) {
				SettingsFragment before = screen(a);
				SettingsFragment f = tap(a, i);
				Intent started = shadowOf(a).getNextStartedActivity();
				// Positions 2 to 4 are photoguide, deviceinfo and extras; when blocked, a toast
				// shows, the fragment stays the one shown before the tap and nothing starts.
				if (ended && i >= 2 && i <= 4) {
					assertEquals(a.getString(R.string.trial_ended_toast_not_available), ShadowToast.getTextOfLatestToast());
					assertSame(before, f);
					assertNull(started);
					continue;
				}
				assertEquals(HEADERS[i], f.getArguments().getString("header"));
				// Only the last three headers start an ACTION_VIEW activity.
				assertEquals(i >= 5, started != null && Intent.ACTION_VIEW.equals(started.getAction()));
				if (i == 0) {
					// On the user interface screen, review and histogram are disabled after the
					// trial, with a toast saying so; otherwise no toast appears.
					assertEquals(!ended, f.findPreference("capturereview").isEnabled());
					assertEquals(!ended, f.findPreference("histogram").isEnabled());
					assertEquals(ended ? a.getString(R.string.trial_ended_toast_features_disabled) : null,
							ShadowToast.getTextOfLatestToast());
				}
				// Back is pressed only after the first five headers, not the link ones.
				if (i < 5) a.onBackPressed();   // back to the header list
			}
		}
	}

	@Test
	public void screensShowTheirSwitchesAndLogTheirClicks() {
		// The first entry of each row is the header, the rest its switches; the count check proves
		// the screen holds nothing else.
		String[][] screens = {{"userinterface", "rotatingui", "previewgrid", "capturereview", "maxbrightness", "histogram",
				"highlightswarning", "shadowswarning"}, {"cameraoperation", "geotagging", "disablesound", "disablevibration"},
				{"extras", "stealthmode"}};
		for (String[] s : screens) {
			SettingsFragment f = screen(open(s[0]).get());
			assertEquals(s.length - 1, f.getPreferenceScreen().getPreferenceCount());
			for (int i = 1; i < s.length; i++) {
				// Each switch is flipped once from its shown state; the stored value must match,
				// and the default given is the opposite so a missing key fails.
				boolean on = !on(f, s[i]);
				assertEquals(on, click(f, s[i]));
				assertEquals(on, prefs.getBoolean(s[i], !on));
				// The event names the switch and its new value as name=value.
				assertTrue(lastEvent().startsWith("setting_updated ")
						&& lastEvent().contains(" setting_name_value=" + s[i] + "=" + on));
			}
		}
		SettingsFragment guide = screen(open("photoguide").get());
		// Opening the guide logs an event with no article; each article clicked adds its key.
		assertTrue(lastEvent().startsWith("photo_guide ") && !lastEvent().contains("article="));
		for (String article : new String[] {"guide_exposure", "guide_focus", "guide_white_balance"}) {
			click(guide, article);
			assertTrue(lastEvent().startsWith("photo_guide ") && lastEvent().contains(" article=" + article));
		}
	}

	@Test
	public void geotaggingNeedsTheLocationPermission() {
		prefs.edit().putBoolean("geotagging", true).commit();
		SettingsActivity a = open("cameraoperation").get();
		SettingsFragment f = screen(a);
		// A stored true shows as off while the permission is missing.
		assertFalse(on(f, "geotagging"));
		// Turning it on shows as on and starts the request for fine location.
		assertTrue(click(f, "geotagging"));
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowOf(a).getNextStartedActivityForResult().intent
				.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		PreferenceScreen old = f.getPreferenceScreen();
		// A denied result clears the preference and rebuilds the preference screen, which then
		// shows the switch off.
		f.onRequestPermissionsResult(0, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(prefs.getBoolean("geotagging", true));
		assertNotSame(old, f.getPreferenceScreen());
		assertFalse(on(f, "geotagging"));
		// Granted: the stored choice shows and turning it on asks nothing.
		shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		prefs.edit().putBoolean("geotagging", true).commit();
		a = open("cameraoperation").get();
		f = screen(a);
		assertTrue(on(f, "geotagging"));
		// With the permission held, a click turns the stored on to off, and turning it on again
		// starts no request.
		assertFalse(click(f, "geotagging"));
		assertTrue(click(f, "geotagging"));
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void maxBrightnessSetsTheWindowOnClickAndOnResume() {
		prefs.edit().putBoolean("maxbrightness", true).commit();
		ActivityController<SettingsActivity> c = open("userinterface");
		SettingsFragment f = screen(c.get());
		// 1 is full brightness; -1 leaves the level to the system.
		var window = c.get().getWindow().getAttributes();
		assertEquals(1f, window.screenBrightness, 0f);
		click(f, "maxbrightness");
		assertEquals(-1f, window.screenBrightness, 0f);
		click(f, "maxbrightness");
		assertEquals(1f, window.screenBrightness, 0f);
		prefs.edit().putBoolean("maxbrightness", false).commit();
		// Resume applies the stored value again, so a change made while away takes effect.
		c.pause().resume();
		assertEquals(-1f, window.screenBrightness, 0f);
	}

	@Test
	public void deviceInfoListsTheCameraLastOpenedAndSharesIt() {
		ShootActivity shoot = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		shoot.findViewById(R.id.menu_button).performClick();
		shoot.findViewById(R.id.camera_menu_settings).performClick();
		// Settings are built from the exact intent the camera menu started.
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(shoot).getNextStartedActivity())
				.setup().get();
		// Position 3 is deviceinfo, showing camera 0, which ShootActivity just opened.
		SettingsFragment f = tap(a, 3);
		// 25 mm equivalent is 4.25 mm times the 5.8 crop factor, about 24.7, rounded; 4032x3024
		// reduces to 4:3.
		assertSummaries(f, "Camera id", "0", "Facing direction", "Rear", "Supported hardware level", "Full", "Capabilities",
				"Backwards compatible\nManual control\nManual post processing\nReporting sensor settings\nBurst capture\n"
						+ "RAW support\nLow processing mode\nManual focus", "Output formats",
				"RAW_SENSOR: 640x480\nJPEG: 4000x3000\nPRIVATE: 1920x1440",
				"Physical size", "6.17x4.55 mm (crop factor 5.8)", "Array dimensions", "4032x3024 pixels (4:3)",
				"Shutter speed", "1/8000 - 1.0 s", "ISO sensitivity", "100-3200 (800 max analog gain)", "Focal lengths",
				"4.25 mm (25 mm equivalent)", "Minimum focus distance", "0.1 m (calibrated)", "Auto focus modes",
				"Off, On, Macro, Continuous video, Continuous picture", "Exposure compensation",
				"-2.0 - 2.0 EV (in 1/3 EV steps)");
		// The event carries the camera's facing.
		assertTrue(lastEvent().startsWith("device_info ") && lastEvent().contains(" camera_direction=rear"));

		RoboMenu menu = new RoboMenu(a);
		f.onCreateOptionsMenu(menu, a.getMenuInflater());
		assertNotNull(menu.findItem(R.id.action_share));
		String text = share(a, f);
		PreferenceScreen root = f.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference p = root.getPreference(i);
			// The share text holds one line per preference in its string form, with categories in
			// square brackets.
			assertTrue(text.contains(p instanceof PreferenceCategory ? "[" + p + "]\n" : p + "\n"));
		}
	}

	/** A sandbox no other test shares is a fresh app process: no camera was opened in it. */
	@Test
	@Config(instrumentedPackages = "com.dranevo.shoot.settingsnocamera")
	public void deviceInfoStaysEmptyBeforeAnyCameraWasOpened() {
		SettingsActivity a = open("deviceinfo").get();
		SettingsFragment f = screen(a);
		// No camera was opened in this sandbox, so the screen is empty, the event lacks
		// camera_direction and there is nothing to share.
		assertEquals(0, f.getPreferenceScreen().getPreferenceCount());
		assertTrue(lastEvent().startsWith("device_info ") && !lastEvent().contains("camera_direction"));
		assertNull(share(a, f));
	}

	@Test
	public void deviceInfoRulesOnMadeUpCameras() {
		// Cameras "5" and "6" are added to the camera manager's shadow with chosen
		// characteristics.
		ShadowCameraManager cameras = Shadow.extract(getApplication().getSystemService(CameraManager.class));
		CameraCharacteristics c = DeviceStandIns.camera(LENS_FACING_BACK, 90, 0f, false);
		ShadowCameraCharacteristics s = Shadow.extract(c);
		s.set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(7.2f, 4.8f));
		s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(6000, 4000));
		// 250,000 ns is 1/4000 s and 30,000,000,000 ns is 30 s, shown "1/4000 - 30.0 s".
		s.set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(250_000L, 30_000_000_000L));
		// A 2/3 step shows as 0.7 EV; -4.0 to 4.0 EV is six such steps each way.
		s.set(CONTROL_AE_COMPENSATION_STEP, new Rational(2, 3));
		// Empty capabilities and missing ISO or aperture values each show "N/A".
		s.set(REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
		s.set(EDGE_AVAILABLE_EDGE_MODES, null);
		s.set(NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, null);
		s.set(SENSOR_INFO_SENSITIVITY_RANGE, null);
		s.set(LENS_INFO_AVAILABLE_APERTURES, null);
		cameras.addCamera("5", c);
		c = DeviceStandIns.camera(LENS_FACING_EXTERNAL, 0, 4f, false);
		s = Shadow.extract(c);
		// 3840x2160 reduces to 16:9, and a compensation range of 0 to 0 shows "0 EV".
		s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(3840, 2160));
		s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
		s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL);
		s.set(LENS_INFO_FOCUS_DISTANCE_CALIBRATION, LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE);
		s.set(SENSOR_INFO_EXPOSURE_TIME_RANGE, null);
		cameras.addCamera("6", c);

		// For camera 5, 4.25 mm times the crop factor 5.0 gives about 21 mm equivalent, and
		// 6000x4000 reduces to 3:2.
		String[][] expected = {
				{"Camera id", "5", "Physical size", "7.2x4.8 mm (crop factor 5.0)", "Array dimensions",
						"6000x4000 pixels (3:2)", "Focal lengths", "4.25 mm (21 mm equivalent)", "Minimum focus distance",
						"Fixed focus", "Shutter speed", "1/4000 - 30.0 s", "Exposure compensation",
						"-4.0 - 4.0 EV (in 0.7 EV steps)", "Capabilities", "N/A", "ISO sensitivity", "N/A",
						"Aperture values", "N/A", "Auto focus", "No"},
				{"Camera id", "6", "Facing direction", "External", "Supported hardware level", "External", "Array dimensions",
						"3840x2160 pixels (16:9)", "Exposure compensation", "0 EV", "Minimum focus distance",
						"0.25 m (approximate)", "Shutter speed", "N/A"}};
		for (String[] e : expected) {
			// The cameraid preference picks the camera ShootActivity opens, which device info then
			// reports; that activity is destroyed before the next camera.
			prefs.edit().putString("cameraid", e[1]).commit();
			ActivityController<ShootActivity> shoot = StartShoot.launch(new Intent(Intent.ACTION_MAIN));
			assertSummaries(screen(open("deviceinfo").get()), e);
			shoot.pause().stop().destroy();
		}
	}

	@Test
	public void ratePrivacyAndPremiumOpenLinksAndGoBack() {
		// Each row gives the header key, the address it opens and the event name.
		String[][] links = {{"rate", "https://play.google.com/store/apps/details?id=com.dranevo.shoot.le", "rate_app"},
				{"privacypolicy", "https://policy.example/privacy-policy", "privacy_policy"},
				{"googleplay", "https://play.google.com/store/apps/details?id=com.dranevo.shoot", "get_premium"}};
		for (String[] l : links) {
			// These headers only start a viewer on the address, log the event and finish.
			SettingsActivity a = open(l[0]).get();
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(l[1], view.getDataString());
			assertTrue(a.isFinishing());
			assertTrue(lastEvent().startsWith(l[2] + " "));
		}
	}
}
