/*
 * Shows the app's settings as a list of headers, each opening SettingsFragment with a "header"
 * argument that picks one XML screen, a device information page or an outside link. Shared state
 * lives in the default SharedPreferences: "trialended" and the package name disable some headers
 * and switches, "maxbrightness" drives window brightness on every resume and on toggle, and
 * "exposures", "videomode" and "cameraid" feed every analytics event. The device information page
 * is built at run time from the current camera's characteristics, and the same text is kept for
 * the share menu action. Turning geotagging on asks for fine location with request code 0, and a
 * refusal resets the switch in onRequestPermissionsResult.
 */
package com.dranevo.shoot;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import app.text.format.util.TextBuilder;
import app.capture.CameraController;
import app.capture.OverrideManager;
import app.capture.PresetManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranevo.shoot.le.R;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the header list and leaves all screen content to SettingsFragment. Header clicks can be
 * blocked, and window brightness follows the stored "maxbrightness" flag each time the activity
 * resumes.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
    public boolean isValidFragment(String fragmentName)
	{
        return true;
    }

	/**
	 * Builds the header list from XML. Header positions in onHeaderClick are indices into the list
	 * built here, so changing the XML order changes which headers get blocked.
	 */
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// Any package name other than the fixed one counts as the limited edition. onHeaderClick
		// and SettingsFragment.onCreate repeat the same test and must stay in step with it.
		boolean limitedEdition = !getPackageName().equals("com.dranevo.shoot");
		loadHeadersFromResource(R.xml.pref_headers, target);
		if( limitedEdition ) {
			// The extra headers go after the base headers, so the base headers keep positions 0
			// onward in both editions.
			loadHeadersFromResource(R.xml.pref_headers_le, target);
		}
	}
	
	/**
	 * The suppression covers Resources.getColor(int), which is called here without a theme.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Task label, icon and colour shown in the recent apps list
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_app);
		// The task description gives the recent apps list the app label, icon and colour while
		// this activity is on top.
		ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(this.getString(R.string.application_label), icon, this.getResources().getColor(R.color.orange_pink));
		this.setTaskDescription(taskDescription);

		PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Stops the third to fifth headers (positions 2, 3 and 4) from opening once the limited
	 * edition has "trialended" set. In every other case the framework opens the header's fragment
	 * as usual.
	 */
	@Override
	public void onHeaderClick(Header header, int position)
	{
		boolean limitedEdition = !getPackageName().equals("com.dranevo.shoot");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "trialended" key reads as false, so a fresh install is never blocked.
		boolean isFinished = sharedPreferences.getBoolean("trialended", false);

		Log.d("SettingsActivity", "onHeaderClick: position=" + position + ", limitedEdition=" + limitedEdition + ", trialEnded="+isFinished);

		// All three conditions must hold. The toast replaces the click, and because super is not
		// called, no fragment opens and the header list stays on screen.
		if( limitedEdition && isFinished && (position == 2 || position == 3 || position == 4) ) {
			Toast.makeText(SettingsActivity.this, R.string.trial_ended_toast_not_available, Toast.LENGTH_LONG).show();
		}
		else {
			super.onHeaderClick(header, position);
		}
	}
	
	/**
	 * The brightness preference is read on every resume, so a change made on a settings screen
	 * still applies after the user comes back from another activity.
	 */
	@Override
	public void onResume()
	{
		// Changing the returned attributes alone does not take effect; the change reaches the
		// window only through the setAttributes call below.
		WindowManager.LayoutParams layout = this.getWindow().getAttributes();
		// Full brightness overrides the system setting; none hands control back to it.
		layout.screenBrightness = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("maxbrightness", false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL:WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		this.getWindow().setAttributes(layout);
	    // The window brightness is set before the framework's resume work runs.
	    super.onResume();
	}

	/**
	 * Renders the screen named by the "header" argument. It logs analytics events built from a
	 * common parameter set and, for device information, adds rows built from the current camera's
	 * characteristics.
	 */
	public static class SettingsFragment extends PreferenceFragment
	{
		/**
		 * Obtained in onCreate and used by every logEvent call in this fragment.
		 */
		public FirebaseAnalytics analytics;
		/**
		 * Plain text copy of the device information rows. populateDeviceInfo fills it and the
		 * share action sends it, so it stays null on any screen where that method did not reach
		 * its end.
		 */
		public String deviceInfoText;
		/**
		 * Uses the same package name test as the activity: true when the package name differs from
		 * the fixed one.
		 */
		public boolean limitedEdition;
		/**
		 * Read once from "trialended" in onCreate, so a change made while the fragment is alive is
		 * not seen until it is created again.
		 */
		public boolean trialEnded;
		/**
		 * Stays 0 if the package lookup below throws.
		 */
		public int versionCode;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			try
			{
				// A NameNotFoundException is swallowed, and analytics then reports version_code 0.
				this.versionCode = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionCode;
			}
			catch( PackageManager.NameNotFoundException ignore )
			{
			}

			this.limitedEdition = !this.getActivity().getPackageName().equals("com.dranevo.shoot");
			this.trialEnded = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("trialended", false);

			this.analytics = FirebaseAnalytics.getInstance(this.getActivity());

			// Common event parameters. The same block is rebuilt in two places in
			// onPreferenceTreeClick, and all three copies must be kept alike.
			Bundle bundle = new Bundle();
			bundle.putString("device", Build.MODEL);
			bundle.putInt("version_code", this.versionCode);
			bundle.putBoolean("limited_edition", this.limitedEdition);
			bundle.putBoolean("trial_ended", this.trialEnded);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The count is stored as an int and widened to long for putLong.
			bundle.putLong("exposures", sharedPreferences.getInt("exposures", 0));
			// The storage key is the mode prefix plus the camera id. For example, with videomode
			// false and cameraid "0" the key is "overridesphoto0". If cameraid is unset, Java
			// concatenation yields "overridesphotonull".
			bundle.putString("overrides", (new OverrideManager(getActivity(), sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null)), null)).keyList());
			// The preset key is the override key with "presets" appended, e.g.
			// "overridesphoto0presets". Only the number of presets is reported.
			bundle.putInt("presets", (new PresetManager(sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null) + "presets"))).presets.size());

			// Each branch below handles one header value. A value that matches none leaves the
			// screen empty apart from the options menu set up at the end.
			String header = this.getArguments().getString("header");

			if( "userinterface".equals(header) )
			{
				this.addPreferencesFromResource(R.xml.pref_user_interface);

				Preference preference = this.findPreference("capturereview");
				// Both switches stay usable unless the limited edition and the ended flag are both
				// true. The same condition drives the toast below.
				preference.setEnabled(!this.limitedEdition || !this.trialEnded);

				preference = this.findPreference("histogram");
				preference.setEnabled(!this.limitedEdition || !this.trialEnded);

				if( this.limitedEdition && this.trialEnded )
				{
					Toast.makeText(this.getActivity(), R.string.trial_ended_toast_features_disabled, Toast.LENGTH_LONG).show();
				}
			}
			else if( "cameraoperation".equals(header) )
			{
				this.addPreferencesFromResource(R.xml.pref_camera_operation);

				// Runtime permissions exist only from Android M. Below that, location is granted
				// at install, so the stored switch value is left as it is.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
				{
					SwitchPreference geotagging = (SwitchPreference) this.findPreference("geotagging");
					// SwitchPreference persists the new state, so the stored "geotagging" value is
					// also reset to false and can't claim geotagging while the permission is
					// missing.
					geotagging.setChecked(false);
				}
			}
			else if( "photoguide".equals(header) )
			{
				this.addPreferencesFromResource(R.xml.pref_photo_guide);
				// Opening the guide is logged with only the common parameters. Clicks on single
				// articles are logged separately, with an "article" value, in
				// onPreferenceTreeClick.
				this.analytics.logEvent("photo_guide", bundle);
			}
			else if( "deviceinfo".equals(header) )
			{
				this.addPreferencesFromResource(R.xml.pref_device_info);
				// The rows are appended after whatever the XML defined, and deviceInfoText is
				// filled for the share action.
				this.populateDeviceInfo();

				// When no camera characteristics are available, populateDeviceInfo has added
				// nothing and the event below carries only the common parameters.
				CameraCharacteristics cameraCharacteristics = CameraController.getCurrentCharacteristics();

				if( cameraCharacteristics != null )
				{
					// The hardware level is turned into a lowercase analytics label. Levels not
					// listed keep "unknown".
					int supportedHardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
					String supportedHardwareLevelText = "unknown";

					switch( supportedHardwareLevel )
					{
						case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
							supportedHardwareLevelText = "limited";
							break;

						case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
							supportedHardwareLevelText = "full";
							break;

						case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
							supportedHardwareLevelText = "legacy";
							break;

						case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
							supportedHardwareLevelText = "level_3";
							break;

						case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
							supportedHardwareLevelText = "external";
							break;
					}

					bundle.putString("supported_level", supportedHardwareLevelText);

					// Same mapping idea for the lens direction: front, rear or external, else
					// "unknown".
					int facingDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
					String facingDirectionText = "unknown";

					switch( facingDirection )
					{
						case CameraCharacteristics.LENS_FACING_FRONT:
							facingDirectionText = "front";
							break;

						case CameraCharacteristics.LENS_FACING_BACK:
							facingDirectionText = "rear";
							break;

						case CameraCharacteristics.LENS_FACING_EXTERNAL:
							facingDirectionText = "external";
							break;
					}

					bundle.putString("camera_direction", facingDirectionText);
				}

				this.analytics.logEvent("device_info", bundle);
			}
			else if( "extras".equals(header) )
			{
				this.addPreferencesFromResource(R.xml.pref_extras);
			}
			else if( "rate".equals(header) )
			{
				// Each of the three link headers logs its event, opens a view intent and then goes
				// back. These branches add no preferences, so going back keeps the user from
				// returning to a blank screen.
				this.analytics.logEvent("rate_app", bundle);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getActivity().getPackageName()));
				this.startActivity(intent);
				this.getActivity().onBackPressed();
			}
			else if( "privacypolicy".equals(header) )
			{
				// Same pattern as "rate", with a fixed web address in place of the store listing.
				this.analytics.logEvent("privacy_policy", bundle);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy"));
				this.startActivity(intent);
				this.getActivity().onBackPressed();
			}
			else if( "googleplay".equals(header) )
			{
				this.analytics.logEvent("get_premium", bundle);
				// Opens the store listing of the fixed package name that the edition test compares
				// against.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dranevo.shoot"));
				this.startActivity(intent);
				this.getActivity().onBackPressed();
			}

			// Without this call the framework would never call onCreateOptionsMenu or
			// onOptionsItemSelected on this fragment.
			this.setHasOptionsMenu(true);
		}

		/**
		 * Applies side effects of some clicks and logs analytics, then hands the click to the
		 * framework.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
		{
			// Preferences without a key give null here. The constant-first equals calls below
			// handle that case without a null check.
			String key = preference.getKey();

			if( "maxbrightness".equals(key) )
			{
				WindowManager.LayoutParams layout = this.getActivity().getWindow().getAttributes();
				// The switch has already toggled by the time the tree click is dispatched, so
				// isChecked is the new state and brightness changes at once, without waiting for
				// onResume.
				layout.screenBrightness = ((SwitchPreference) preference).isChecked() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL:WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				this.getActivity().getWindow().setAttributes(layout);
			}
			else if( "geotagging".equals(key) )
			{
				// The permission check is only needed from Android M, as in onCreate.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
				{
					SwitchPreference geoTagging = (SwitchPreference) preference;

					// The request is made only when the switch was just turned on and the
					// permission is missing. Turning it off asks for nothing.
					if( geoTagging.isChecked() && this.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
					{
						Log.i("SettingsActivity", "Need to request access fine location permission");
						// Request code 0 is the one onRequestPermissionsResult acts on. The switch
						// stays checked until the result arrives.
						this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
					}
				}
			}

			// Preferences without a key match no case
			switch( key != null ? key : "" )
			{
				// Only these keys produce a "setting_updated" event. Other preferences fall
				// through the switch with no logging.
				case "rotatingui":
				case "previewgrid":
				case "capturereview":
				case "maxbrightness":
				case "histogram":
				case "highlightswarning":
				case "shadowswarning":
				case "geotagging":
				case "disablesound":
				case "disablevibration":
				case "stealthmode":
				{
					// For a preference that is not a switch, the logged value is always false.
					Log.d("SettingsActivity", "Preference \"" + key + "\" (" + preferenceScreen.getKey() + ") set to " + (preference instanceof SwitchPreference && ((SwitchPreference)preference).isChecked()));

					Bundle bundle = new Bundle();
					bundle.putString("device", Build.MODEL);
					bundle.putInt("version_code", this.versionCode);
					bundle.putBoolean("limited_edition", this.limitedEdition);
					bundle.putBoolean("trial_ended", this.trialEnded);
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					bundle.putLong("exposures", sharedPreferences.getInt("exposures", 0));
					bundle.putString("overrides", (new OverrideManager(getActivity(), sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null)), null)).keyList());
					bundle.putInt("presets", (new PresetManager(sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null) + "presets"))).presets.size());
					// Gives a single "name=value" pair, e.g. "histogram=true" after switching the
					// histogram on.
					bundle.putString("setting_name_value", key + "=" + (preference instanceof SwitchPreference && ((SwitchPreference)preference).isChecked()));
					this.analytics.logEvent("setting_updated", bundle);
				} break;
			}

			// preferenceScreen is the screen that holds the clicked preference. Each click inside
			// the photo guide screen is logged with the clicked preference's key as the article.
			if( "photoguide".equals(preferenceScreen.getKey()) )
			{
				Bundle bundle = new Bundle();
				bundle.putString("device", Build.MODEL);
				bundle.putInt("version_code", this.versionCode);
				bundle.putBoolean("limited_edition", this.limitedEdition);
				bundle.putBoolean("trial_ended", this.trialEnded);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				bundle.putLong("exposures", sharedPreferences.getInt("exposures", 0));
				bundle.putString("overrides", (new OverrideManager(getActivity(), sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null)), null)).keyList());
				bundle.putInt("presets", (new PresetManager(sharedPreferences, ((sharedPreferences.getBoolean("videomode", false) ? "overridesvideo":"overridesphoto") + sharedPreferences.getString("cameraid", null) + "presets"))).presets.size());
				bundle.putString("article", key);
				this.analytics.logEvent("photo_guide", bundle);
			}

			// Delegating keeps the framework's default handling, such as preferences that open a
			// fragment.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		/**
		 * Adds read-only rows in a fixed order under four categories: General, Sensor, Lens and
		 * Operation. Each row is added to the root screen and its string form is appended to a
		 * text copy, which is stored in deviceInfoText only at the very end.
		 */
		public final void populateDeviceInfo()
		{
			CameraCharacteristics cameraCharacteristics = CameraController.getCurrentCharacteristics();

			if( cameraCharacteristics == null )
			{
				// With no characteristics nothing is added and deviceInfoText keeps its previous
				// value.
				return;
			}

			// All rows are built on the application context rather than the activity.
			Context context = this.getActivity().getApplicationContext();
			PreferenceScreen root = this.getPreferenceScreen();
			String deviceInfo = "";

			// General category
			PreferenceCategory generalCategory = new PreferenceCategory(context);
			generalCategory.getContext().setTheme(R.style.Theme_Shoot);
			generalCategory.setTitle("General");
			root.addPreference(generalCategory);
			// In the text copy, a category appears in square brackets. Later categories get an
			// extra blank line before them so the shared text shows groups.
			deviceInfo += "[" + generalCategory + "]\n";

			// Device
			Preference device = TextBuilder.createPreference(context, "Device");
			String manufacturer = "";

			// The capitalised manufacturer is not part of the summary
			if( !TextUtils.isEmpty(Build.MANUFACTURER) )
			{
				// The first character is uppercased and the rest kept, e.g. "acme" becomes "Acme".
				// A one-character value is just uppercased.
				String text = "" + Build.MANUFACTURER.charAt(0);
				text = text.toUpperCase();

				if( Build.MANUFACTURER.length() > 1 )
				{
					text = TextBuilder.newBuilder(text).append(Build.MANUFACTURER.substring(1)).toString();
				}

				manufacturer = text;
			}

			// An empty or missing brand is kept unchanged and skips capitalisation. Only the
			// brand, not the manufacturer, reaches the summary.
			String brand = Build.BRAND;

			if( !TextUtils.isEmpty(Build.BRAND) )
			{
				String text = "" + Build.BRAND.charAt(0);
				text = text.toUpperCase();

				if( Build.BRAND.length() > 1 )
				{
					text = TextBuilder.newBuilder(text).append(Build.BRAND.substring(1)).toString();
				}

				brand = text;
			}

			// The summary is the brand and the model joined by one space.
			device.setSummary(brand + " " + Build.MODEL);
			root.addPreference(device);
			deviceInfo += device + "\n";

			// Android version
			Preference androidVersion = TextBuilder.createPreference(context, "Android version");
			// Shows the release string followed by the numeric API level in parentheses.
			androidVersion.setSummary(Build.VERSION.RELEASE + " (API level " + Build.VERSION.SDK_INT + ")");
			root.addPreference(androidVersion);
			deviceInfo += androidVersion + "\n";

			// Exposures in app
			Preference exposures = new Preference(context);
			// The title is built from the app label, so it follows the localized application name.
			exposures.setTitle(TextBuilder.newBuilder("Exposures in ").append(this.getResources().getString(R.string.application_label)).toString());
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The same "exposures" counter that analytics reports. It reads 0 if never written.
			int totalExposures = sharedPreferences.getInt("exposures", 0);
			exposures.setSummary(totalExposures + "");
			root.addPreference(exposures);
			deviceInfo += exposures + "\n";

			// Camera ID
			Preference cameraId = TextBuilder.createPreference(context, "Camera id");
			// The camera id comes from CameraController, the same source as the characteristics
			// read above.
			cameraId.setSummary(CameraController.getCurrentCameraId());
			root.addPreference(cameraId);
			deviceInfo += cameraId + "\n";

			// Facing direction
			Preference facingDirectionPreference = TextBuilder.createPreference(context, "Facing direction");
			// The value is unboxed to int. Directions not listed show "Unknown".
			int facingDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

			switch( facingDirection )
			{
				case CameraCharacteristics.LENS_FACING_FRONT:
					facingDirectionPreference.setSummary("Front");
					break;

				case CameraCharacteristics.LENS_FACING_BACK:
					facingDirectionPreference.setSummary("Rear");
					break;

				case CameraCharacteristics.LENS_FACING_EXTERNAL:
					facingDirectionPreference.setSummary("External");
					break;

				default:
					facingDirectionPreference.setSummary("Unknown");
					break;
			}

			root.addPreference(facingDirectionPreference);
			deviceInfo += facingDirectionPreference + "\n";

			// Supported hardware level
			Preference supportedHardwareLevel = TextBuilder.createPreference(context, "Supported hardware level");
			// Same as the direction row: each known level gets a display name and anything else
			// shows "Unknown".
			int hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

			switch( hardwareLevel )
			{
				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
					supportedHardwareLevel.setSummary("Legacy");
					break;

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
					supportedHardwareLevel.setSummary("Limited");
					break;

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
					supportedHardwareLevel.setSummary("Full");
					break;

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
					supportedHardwareLevel.setSummary("Level 3");
					break;

				case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
					supportedHardwareLevel.setSummary("External");
					break;

				default:
					supportedHardwareLevel.setSummary("Unknown");
					break;
			}

			root.addPreference(supportedHardwareLevel);
			deviceInfo += supportedHardwareLevel + "\n";

			// Capabilities
			Preference capabilities = TextBuilder.createPreference(context, "Capabilities");
			// Capabilities are listed in the order the camera reports them, one per line.
			int[] intCapabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
			String capabilitiesText = "";

			for( int c : intCapabilities )
			{
				switch( c )
				{
					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
						// The separator is added only when text already exists, so the list has no
						// leading newline. The same pattern builds every list in this method.
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Backwards compatible").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Burst capture").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Constrained high speed video").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Logical multi camera").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Manual post processing").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Manual control").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Monochrome camera").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Motion tracking").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Depth output").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Private reprocessing").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("RAW support").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Reporting sensor settings").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("YUV reprocessing").toString();
						break;

					case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_SECURE_IMAGE_DATA:
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Secure image data").toString();
						break;

					default:
						// Ids with no case here are still shown, e.g. "Unknown (id 42)", so newer
						// capabilities are not dropped.
						capabilitiesText = TextBuilder.newBuilder(capabilitiesText).append(capabilitiesText.length() > 0 ? "\n":"").append("Unknown (id ").append(c).append(")").toString();
						break;
				}
			}

			// Two extra lines come from CameraController checks rather than the capability array.
			// They are appended after the reported capabilities with the same newline rule.
			if( CameraController.supportsEdgeOrNoiseOff() )
			{
				capabilitiesText = TextBuilder.appendWithSeparator(TextBuilder.newBuilder(capabilitiesText), capabilitiesText.length() > 0 ? "\n":"", "Low processing mode");
			}

			if( CameraController.supportsManualFocus() )
			{
				capabilitiesText = TextBuilder.appendWithSeparator(TextBuilder.newBuilder(capabilitiesText), capabilitiesText.length() > 0 ? "\n":"", "Manual focus");
			}

			// A camera that reports nothing and passes neither extra check shows "N/A".
			capabilities.setSummary(capabilitiesText.equals("") ? "N/A":capabilitiesText);
			root.addPreference(capabilities);
			deviceInfo += capabilities + "\n";

			// Output formats
			Preference outputFormats = TextBuilder.createPreference(context, "Output formats");
			StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Every output format the stream configuration map reports is visited. A format whose
			// size list is null is skipped and gets no label at all.
			int[] formats = streamConfigurationMap.getOutputFormats();
			String outputFormatsText = "";

			for( int format : formats )
			{
				Size[] sizes = streamConfigurationMap.getOutputSizes(format);

				if( sizes != null )
				{
					switch( format )
					{
						case ImageFormat.DEPTH16:
							// Each format label ends with ": " so that the largest size, appended
							// after the switch, completes the line.
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("DEPTH16: ").toString();
							break;

						case ImageFormat.DEPTH_JPEG:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("DEPTH_JPEG: ").toString();
							break;

						case ImageFormat.DEPTH_POINT_CLOUD:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("DEPTH_POINT_CLOUD: ").toString();
							break;

						case ImageFormat.FLEX_RGBA_8888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("FLEX_RGBA_8888: ").toString();
							break;

						case ImageFormat.FLEX_RGB_888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("FLEX_RGB_888: ").toString();
							break;

						case ImageFormat.HEIC:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("HEIC: ").toString();
							break;

						case ImageFormat.JPEG:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("JPEG: ").toString();
							break;

						case ImageFormat.NV16:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("NV16: ").toString();
							break;

						case ImageFormat.NV21:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("NV21: ").toString();
							break;

						case ImageFormat.PRIVATE:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("PRIVATE: ").toString();
							break;

						case ImageFormat.RAW10:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RAW10: ").toString();
							break;

						case ImageFormat.RAW12:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RAW12: ").toString();
							break;

						case ImageFormat.RAW_PRIVATE:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RAW_PRIVATE: ").toString();
							break;

						case ImageFormat.RAW_SENSOR:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RAW_SENSOR: ").toString();
							break;

						case PixelFormat.RGBA_1010102:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBA_1010102: ").toString();
							break;

						case PixelFormat.RGBA_F16:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBA_F16: ").toString();
							break;

						case ImageFormat.Y8:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("Y8: ").toString();
							break;

						case ImageFormat.YUV_420_888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("YUV_420_888: ").toString();
							break;

						case ImageFormat.YUV_422_888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("YUV_422_888: ").toString();
							break;

						case ImageFormat.YUV_444_888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("YUV_444_888: ").toString();
							break;

						case ImageFormat.YUY2:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("YUY2: ").toString();
							break;

						case ImageFormat.YV12:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("YV12: ").toString();
							break;

						case PixelFormat.A_8:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("A_8: ").toString();
							break;

						case PixelFormat.L_8:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("L_8: ").toString();
							break;

						case PixelFormat.LA_88:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("LA_88: ").toString();
							break;

						case PixelFormat.OPAQUE:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("OPAQUE: ").toString();
							break;

						case PixelFormat.RGBA_4444:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBA_4444: ").toString();
							break;

						case PixelFormat.RGBA_5551:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBA_5551: ").toString();
							break;

						case PixelFormat.RGBA_8888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBA_8888: ").toString();
							break;

						case PixelFormat.RGBX_8888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGBX_8888: ").toString();
							break;

						case PixelFormat.RGB_332:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGB_332: ").toString();
							break;

						case PixelFormat.RGB_565:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGB_565: ").toString();
							break;

						case PixelFormat.RGB_888:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("RGB_888: ").toString();
							break;

						case PixelFormat.TRANSLUCENT:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("TRANSLUCENT: ").toString();
							break;

						case PixelFormat.TRANSPARENT:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("TRANSPARENT: ").toString();
							break;

						case PixelFormat.UNKNOWN:
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("UNKNOWN: ").toString();
							break;

						default:
							// Formats without a case get the label "Other" instead of their
							// number. As the last branch it needs no break.
							outputFormatsText = TextBuilder.newBuilder(outputFormatsText).append(outputFormatsText.length() > 0 ? "\n":"").append("Other: ").toString();
					}

					// Picks the size with the largest pixel area from this format's sizes.
					Size maximumSize = null;

					for( Size size : sizes )
					{
						// The area is computed in long so large width times height products cannot
						// overflow int. The strict less-than keeps the first of two equal areas,
						// e.g. 4000x3000 (12,000,000) wins over 1920x1080 (2,073,600).
						if( maximumSize == null || ((long)maximumSize.getWidth() * (long)maximumSize.getHeight() < (long)size.getWidth() * (long)size.getHeight()) )
						{
							maximumSize = size;
						}
					}

					// Size prints as width x height, so a line reads "JPEG: 4000x3000".
					outputFormatsText += maximumSize;
				}
			}

			outputFormats.setSummary(outputFormatsText.equals("") ? "N/A":outputFormatsText);
			root.addPreference(outputFormats);
			deviceInfo += outputFormats + "\n";

			// Flash
			Preference flash = TextBuilder.createPreference(context, "Flash");
			// The Boolean value is unboxed to pick "Yes" or "No".
			boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			flash.setSummary(flashAvailable ? "Yes":"No");
			root.addPreference(flash);
			deviceInfo += flash + "\n";

			// Sensor category
			PreferenceCategory sensorCategory = new PreferenceCategory(context);
			sensorCategory.setTitle("Sensor");
			root.addPreference(sensorCategory);
			deviceInfo += "\n[" + sensorCategory + "]\n";

			// Physical size
			Preference physicalSize = TextBuilder.createPreference(context, "Physical size");
			SizeF sizeF = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
			// The crop factor compares the sensor width with 36 mm and rounds to one decimal. For
			// a 6.17 mm width, 36 / 6.17 = 5.834, times 10 is 58.34, which rounds to 58, giving
			// 5.8.
			physicalSize.setSummary(sizeF + " mm (crop factor " + (Math.round(36.0F / sizeF.getWidth() * 10.0F)/10.0F) + ")");
			root.addPreference(physicalSize);
			deviceInfo += physicalSize + "\n";

			// Array dimensions
			Preference arrayDimensions = TextBuilder.createPreference(context, "Array dimensions");
			Size size = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
			// The pixel array's width over height, cast to float so that integer division does not
			// truncate it.
			float testAspectRatio = (float)size.getWidth()/(float)size.getHeight();
			// The three target ratios (1.333, 1.778, 1.5) lie more than twice this tolerance
			// apart, so at most one matches and the test order does not matter. 4000x3000 gives
			// 1.333 and shows "(4:3)". A ratio near none of them adds no suffix.
			final float test_aspect_ratio_tol = 0.02f;
			String aspectRatioText = "";

			if( Math.abs(4.0f/3.0f - testAspectRatio) <= test_aspect_ratio_tol )
			{
				aspectRatioText = " (4:3)";
			}
			else if( Math.abs(16.0f/9.0f - testAspectRatio) <= test_aspect_ratio_tol )
			{
				aspectRatioText = " (16:9)";
			}
			else if( Math.abs(3.0f/2.0f - testAspectRatio) <= test_aspect_ratio_tol )
			{
				aspectRatioText = " (3:2)";
			}

			arrayDimensions.setSummary(size + " pixels" + aspectRatioText);
			root.addPreference(arrayDimensions);
			deviceInfo += arrayDimensions + "\n";

			// Active pixels
			Preference activePixels = TextBuilder.createPreference(context, "Active pixels");
			Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			// Megapixels are rounded to one decimal. For example, 4000x3000 = 12,000,000 pixels,
			// divided by 1,000,000 is 12, times 10 is 120, which rounds to 120 and shows 12.0.
			activePixels.setSummary(rect.width() + "x" + rect.height() + " pixels (" + (Math.round(rect.height() * rect.width()/1000000.0F * 10.0F)/10.0F) + " megapixels)");
			root.addPreference(activePixels);
			deviceInfo += activePixels + "\n";

			// Shutter speed range
			Preference exposureTimeRange = TextBuilder.createPreference(context, "Shutter speed");
			// Exposure times in this range are in nanoseconds.
			Range<Long> range = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

			if( range != null )
			{
				// Each end longer than 0.5 s is shown in seconds with two decimals; shorter ones
				// are shown as 1/x. For example, lower 10,000 ns gives 1,000,000,000 / 10,000 =
				// "1/100000", upper 1,000,000,000 ns gives round(100)/100 = 1.0, so the row reads
				// "1/100000 - 1.0 s".
				exposureTimeRange.setSummary((((float)range.getLower()/1000000000.0f) > 0.5f ? ((Math.round(((float)range.getLower()/10000000.0f))/100.0f)):TextBuilder.newBuilder("1/").append(1000000000L/range.getLower()).toString()) + " - " + (((float)range.getUpper()/1000000000.0f) > 0.5f ? ((Math.round(((float)range.getUpper()/10000000.0f))/100.0f)):TextBuilder.newBuilder("1/").append(1000000000L/range.getUpper()).toString()) + " s");
			}
			else
			{
				exposureTimeRange.setSummary("N/A");
			}

			root.addPreference(exposureTimeRange);
			deviceInfo += exposureTimeRange + "\n";

			// ISO sensitivity
			Preference sensitivityRange = TextBuilder.createPreference(context, "ISO sensitivity");
			Range<Integer> sensitivities = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
			// The maximum analog sensitivity is optional. When it is null, the parenthesised part
			// is left out.
			Integer maximumSensitivity = cameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);

			if( sensitivities != null )
			{
				// For example, "100-3200 (800 max analog gain)".
				sensitivityRange.setSummary(sensitivities.getLower() + "-" + sensitivities.getUpper() + (maximumSensitivity != null ? (" (" + maximumSensitivity + " max analog gain)"):""));
			}
			else
			{
				sensitivityRange.setSummary("N/A");
			}

			root.addPreference(sensitivityRange);
			deviceInfo += sensitivityRange + "\n";

			// Orientation
			Preference orientation = TextBuilder.createPreference(context, "Orientation");
			// The sensor orientation value is printed as is, followed by "degrees".
			orientation.setSummary(cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + " degrees");
			root.addPreference(orientation);
			deviceInfo += orientation + "\n";

			// Lens category
			PreferenceCategory lensCategory = new PreferenceCategory(context);
			lensCategory.setTitle("Lens");
			root.addPreference(lensCategory);
			deviceInfo += "\n[" + lensCategory + "]\n";

			// Focal lengths
			Preference focalLengths = TextBuilder.createPreference(context, "Focal lengths");
			// This array is used without a null check. Its entries are listed with ", " between
			// them.
			float[] floats = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
			String focalLengthsText = "";

			for( float f : floats )
			{
				// The 35 mm equivalent scales by 36 mm over the sensor width from the physical
				// size row. For example, 4.38 mm on a 6.17 mm wide sensor gives 4.38 * 36 / 6.17 =
				// 25.55, which rounds to 26 mm.
				focalLengthsText = TextBuilder.newBuilder(focalLengthsText).append(focalLengthsText.length() > 0 ? ", ":"").append(f).append(" mm (").append(Math.round(f * 36 / sizeF.getWidth())).append(" mm equivalent)").toString();
			}

			focalLengths.setSummary(focalLengthsText.equals("") ? "N/A":focalLengthsText);
			root.addPreference(focalLengths);
			deviceInfo += focalLengths + "\n";

			// Aperture values
			Preference apertureValues = TextBuilder.createPreference(context, "Aperture values");
			// The floats variable is reused. Here a missing value is possible and shows "N/A".
			floats = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);

			if( floats != null )
			{
				String aperturesText = "";

				for( float f : floats )
				{
					aperturesText = TextBuilder.newBuilder(aperturesText).append(aperturesText.length() > 0 ? ", ":"").append(f).toString();
				}

				apertureValues.setSummary(aperturesText);
			}
			else
			{
				apertureValues.setSummary("N/A");
			}

			root.addPreference(apertureValues);
			deviceInfo += apertureValues + "\n";

			// Focus distance calibration
			String focusDistanceUnit = " m";
			// This unit text is shared by the minimum focus and hyperfocal rows. Approximate
			// calibration gives " m (approximate)", and a missing calibration value leaves both
			// distances without a unit.
			Integer calibration = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);

			if( calibration != null )
			{
				switch( calibration )
				{
					case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE:
						focusDistanceUnit += " (approximate)";
						break;

					case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED:
						focusDistanceUnit += " (calibrated)";
						break;

					case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED:
						focusDistanceUnit = " (uncalibrated)";
						break;

					default:
						focusDistanceUnit = " (unknown calibration quality)";
				}
			}
			else
			{
				focusDistanceUnit = "";
			}

			// Minimum focus distance
			Preference minimumFocusDistance = TextBuilder.createPreference(context, "Minimum focus distance");
			// The lens reports distances in diopters, the inverse of metres.
			Float minimumFocusDistanceDiopters = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

			if( minimumFocusDistanceDiopters != null )
			{
				// Zero diopters means the lens cannot refocus and shows "Fixed focus". Otherwise
				// 1/d is rounded to centimetres, e.g. 10 diopters gives 0.1.
				minimumFocusDistance.setSummary(0.0f == minimumFocusDistanceDiopters ? "Fixed focus":(Math.round(1.0f/minimumFocusDistanceDiopters * 100.0f)/100.0f + focusDistanceUnit));
			}
			else
			{
				minimumFocusDistance.setSummary("N/A");
			}

			root.addPreference(minimumFocusDistance);
			deviceInfo += minimumFocusDistance + "\n";

			// Hyperfocal distance
			Preference hyperfocalDistance = TextBuilder.createPreference(context, "Hyperfocal distance");

			Float hyperfocalDistanceDiopters = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
			// Same conversion as above, e.g. 0.5 diopters gives 1 / 0.5 = 2.0 metres. A null value
			// shows "N/A".
			hyperfocalDistance.setSummary(hyperfocalDistanceDiopters != null ? (Math.round(1.0f/hyperfocalDistanceDiopters * 100.0f)/100.0f + focusDistanceUnit):"N/A");
			root.addPreference(hyperfocalDistance);
			deviceInfo += hyperfocalDistance + "\n";

			// Optical image stabilization modes
			Preference opticalStabilizationModes = TextBuilder.createPreference(context, "Optical image stabilization modes");
			// This array variable is reused later for the video stabilization modes.
			int[] stabilizationModes = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
			String opticalStabilizationModesText = "";

			if( stabilizationModes != null )
			{
				for( int mode : stabilizationModes )
				{
					switch( mode )
					{
						case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF:
							opticalStabilizationModesText = TextBuilder.newBuilder(opticalStabilizationModesText).append(opticalStabilizationModesText.length() > 0 ? ", ":"").append("Off").toString();
							break;

						case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON:
							opticalStabilizationModesText = TextBuilder.newBuilder(opticalStabilizationModesText).append(opticalStabilizationModesText.length() > 0 ? ", ":"").append("On").toString();
							break;

						default:
							opticalStabilizationModesText = TextBuilder.newBuilder(opticalStabilizationModesText).append(opticalStabilizationModesText.length() > 0 ? ", ":"").append("Unknown (id ").append(mode).append(")").toString();
					}
				}

				opticalStabilizationModes.setSummary(opticalStabilizationModesText);
			}
			else
			{
				opticalStabilizationModes.setSummary("N/A");
			}

			root.addPreference(opticalStabilizationModes);
			deviceInfo += opticalStabilizationModes + "\n";

			// Neutral density filters
			Preference neutralDensityFilters = TextBuilder.createPreference(context, "Neutral density filters");
			floats = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);

			if( floats != null )
			{
				String neutralDensityFiltersText = "";

				for( float f : floats )
				{
					// Each available filter density is listed with an " EV" suffix, separated by
					// ", ".
					neutralDensityFiltersText = TextBuilder.newBuilder(neutralDensityFiltersText).append(neutralDensityFiltersText.length() > 0 ? ", ":"").append(f).append(" EV").toString();
				}

				neutralDensityFilters.setSummary(neutralDensityFiltersText);
			}
			else
			{
				neutralDensityFilters.setSummary("N/A");
			}

			root.addPreference(neutralDensityFilters);
			deviceInfo += neutralDensityFilters + "\n";

			// Operation category
			PreferenceCategory operationCategory = new PreferenceCategory(context);
			operationCategory.setTitle("Operation");
			root.addPreference(operationCategory);
			deviceInfo += "\n[" + operationCategory + "]\n";

			// Auto focus
			Preference autoFocus = TextBuilder.createPreference(context, "Auto focus");
			// Whether the camera has auto focus comes from CameraController, not from the
			// characteristics read here.
			autoFocus.setSummary(CameraController.hasAutoFocus() ? "Yes":"No");
			root.addPreference(autoFocus);
			deviceInfo += autoFocus + "\n";

			// Auto focus modes
			Preference autoFocusModes = TextBuilder.createPreference(context, "Auto focus modes");
			// intCapabilities is reused for the AF mode list and later for the AE and AWB mode
			// lists.
			intCapabilities = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			String autoFocusModesText = "";

			for( int c : intCapabilities )
			{
				switch( c )
				{
					case CameraCharacteristics.CONTROL_AF_MODE_AUTO:
						// The basic auto focus mode is shown as "On" instead of its constant name.
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("On").toString();
						break;

					case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("Continuous picture").toString();
						break;

					case CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("Continuous video").toString();
						break;

					case CameraCharacteristics.CONTROL_AF_MODE_EDOF:
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("Extended depth of field").toString();
						break;

					case CameraCharacteristics.CONTROL_AF_MODE_MACRO:
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("Macro").toString();
						break;

					case CameraCharacteristics.CONTROL_AF_MODE_OFF:
						autoFocusModesText = TextBuilder.appendWithSeparator(TextBuilder.newBuilder(autoFocusModesText), autoFocusModesText.length() > 0 ? ", ":"", "Off");
						break;

					default:
						autoFocusModesText = TextBuilder.newBuilder(autoFocusModesText).append(autoFocusModesText.length() > 0 ? ", ":"").append("Unknown (id ").append(c).append(")").toString();
						break;
				}
			}

			autoFocusModes.setSummary(autoFocusModesText.equals("") ? "N/A":autoFocusModesText);
			root.addPreference(autoFocusModes);
			deviceInfo += autoFocusModes + "\n";

			// Auto focus metering regions
			Preference autoFocusMeteringRegions = TextBuilder.createPreference(context, "Auto focus metering regions");
			// The region count is appended to an empty builder, which turns the Integer into
			// summary text.
			autoFocusMeteringRegions.setSummary(TextBuilder.newBuilder("").append(cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)).toString());
			root.addPreference(autoFocusMeteringRegions);
			deviceInfo += autoFocusMeteringRegions + "\n";

			// Auto exposure modes
			Preference autoExposureModes = TextBuilder.createPreference(context, "Auto exposure modes");
			intCapabilities = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
			String autoExposureModesText = "";

			for( int c : intCapabilities )
			{
				switch( c )
				{
					case CameraCharacteristics.CONTROL_AE_MODE_OFF:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("Off").toString();
						break;

					case CameraCharacteristics.CONTROL_AE_MODE_ON:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("On").toString();
						break;

					case CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("On always flash").toString();
						break;

					case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("On auto flash").toString();
						break;

					case CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("On auto flash with red eye reduction").toString();
						break;

					case CameraCharacteristics.CONTROL_AE_MODE_ON_EXTERNAL_FLASH:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("On external flash").toString();
						break;

					default:
						autoExposureModesText = TextBuilder.newBuilder(autoExposureModesText).append(autoExposureModesText.length() > 0 ? ", ":"").append("Unknown (id ").append(c).append(")").toString();
						break;
				}
			}

			autoExposureModes.setSummary(autoExposureModesText.equals("") ? "N/A":autoExposureModesText);
			root.addPreference(autoExposureModes);
			deviceInfo += autoExposureModes + "\n";

			// Auto exposure metering regions
			Preference autoExposureMeteringRegions = TextBuilder.createPreference(context, "Auto exposure metering regions");
			autoExposureMeteringRegions.setSummary(TextBuilder.newBuilder("").append(cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)).toString());
			root.addPreference(autoExposureMeteringRegions);
			deviceInfo += autoExposureMeteringRegions + "\n";

			// Exposure compensation range and step
			Preference exposureCompensationSettings = TextBuilder.createPreference(context, "Exposure compensation");
			Range<Integer> compensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
			Rational compensationStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
			// Both ends are multiplied by the step and rounded to one decimal. A step with
			// numerator 1 is printed as its fraction, and any other step as a rounded decimal.
			// Range -12..12 with step 1/6 gives "-2.0 - 2.0 EV (in 1/6 EV steps)". Equal ends give
			// "0 EV".
			exposureCompensationSettings.setSummary(compensationRange.getLower().equals(compensationRange.getUpper()) ? "0 EV":("" + ((Math.round((float)(compensationRange.getLower() * compensationStep.getNumerator())/(float)compensationStep.getDenominator() * 10.0f))/10.0f + " - " + (Math.round((float)(compensationRange.getUpper() * compensationStep.getNumerator())/(float)compensationStep.getDenominator() * 10.0f))/10.0f + " EV (in " + (compensationStep.getNumerator() != 1 ? (Object) (Math.round(compensationStep.floatValue() * 10.0f)/10.0f):compensationStep) + " EV steps)")));
			root.addPreference(exposureCompensationSettings);
			deviceInfo += exposureCompensationSettings + "\n";

			// Auto white balance modes
			Preference autoWhiteBalanceModes = TextBuilder.createPreference(context, "Auto white balance modes");
			intCapabilities = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
			String autoWhiteBalanceModesText = "";

			for( int c : intCapabilities )
			{
				switch( c )
				{
					case CameraCharacteristics.CONTROL_AWB_MODE_AUTO:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Auto").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Cloudy daylight").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Daylight").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Fluorescent").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Incandescent").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_OFF:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Off").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_SHADE:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Shade").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Twilight").toString();
						break;

					case CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Warm fluorescent").toString();
						break;

					default:
						autoWhiteBalanceModesText = TextBuilder.newBuilder(autoWhiteBalanceModesText).append(autoWhiteBalanceModesText.length() > 0 ? ", ":"").append("Unknown (id ").append(c).append(")").toString();
						break;
				}
			}

			autoWhiteBalanceModes.setSummary(autoWhiteBalanceModesText.equals("") ? "N/A":autoWhiteBalanceModesText);
			root.addPreference(autoWhiteBalanceModes);
			deviceInfo += autoWhiteBalanceModes + "\n";

			// Auto white balance metering regions
			Preference autoWhiteBalanceMeteringRegions = TextBuilder.createPreference(context, "Auto white balance metering regions");
			autoWhiteBalanceMeteringRegions.setSummary(TextBuilder.newBuilder("").append(cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB)).toString());
			root.addPreference(autoWhiteBalanceMeteringRegions);
			deviceInfo += autoWhiteBalanceMeteringRegions + "\n";

			// Video stabilization modes
			Preference videoStabilizationModes = TextBuilder.createPreference(context, "Video stabilization modes");
			// The variable reused from the optical stabilization row now holds the video modes.
			stabilizationModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
			String videoStabilizationModesText = "";

			for( int mode : stabilizationModes )
			{
				switch( mode )
				{
					case CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF:
						videoStabilizationModesText = TextBuilder.newBuilder(videoStabilizationModesText).append(videoStabilizationModesText.length() > 0 ? ", ":"").append("Off").toString();
						break;

					case CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON:
						videoStabilizationModesText = TextBuilder.newBuilder(videoStabilizationModesText).append(videoStabilizationModesText.length() > 0 ? ", ":"").append("On").toString();
						break;

					default:
						videoStabilizationModesText = TextBuilder.newBuilder(videoStabilizationModesText).append(videoStabilizationModesText.length() > 0 ? ", ":"").append("Unknown (id ").append(mode).append(")").toString();
				}
			}

			videoStabilizationModes.setSummary(videoStabilizationModesText.equals("") ? "N/A":videoStabilizationModesText);
			root.addPreference(videoStabilizationModes);
			deviceInfo += videoStabilizationModes + "\n";

			// The text is stored only after every row is built, so the share action never sees a
			// partly built text from this run.
			this.deviceInfoText = deviceInfo;
		}

		/**
		 * The device information page adds a menu, but only when the current screen contains a
		 * preference keyed "deviceinfo". Other screens keep the default menu.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			super.onCreateOptionsMenu(menu, inflater);

			if( this.findPreference("deviceinfo") != null )
			{
				inflater.inflate(R.menu.device_info_menu, menu);
			}
		}

		/**
		 * Handles the up button and the share action. Everything else goes to the framework.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int id = item.getItemId();

			switch( id )
			{
				case android.R.id.home:
					// The up arrow behaves like back, returning to the header list.
					this.getActivity().onBackPressed();
					return true;

				// Shares deviceInfoText as plain text through a chooser. The subject includes the
				// app label.
				case R.id.action_share:
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.settings_deviceinfo_action_share_subject, this.getResources().getString(R.string.application_label)));
					intent.putExtra(Intent.EXTRA_TEXT, this.deviceInfoText);
					this.startActivity(Intent.createChooser(intent, this.getString(R.string.settings_deviceinfo_action_share_chooser_title)));
					return true;
			}

			return super.onOptionsItemSelected(item);
		}

		/**
		 * Receives the result of the request made when geotagging is switched on.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			// 0 is the only request code this fragment sends, from onPreferenceTreeClick.
			if( requestCode == 0 )
			{
				Log.d("SettingsActivity", TextBuilder.newBuilder("Processing result from permission request: ").append(Arrays.toString(permissions)).toString());

				// grantResults is indexed in step with permissions, so result i belongs to
				// permission i.
				for( int i = 0; i < permissions.length; i++ )
				{
					String permission = permissions[i];

					switch( permission )
					{
						case Manifest.permission.WRITE_EXTERNAL_STORAGE:
							int grantResult = grantResults[i];
							break;

						case Manifest.permission.ACCESS_FINE_LOCATION:
							// On a refusal the stored flag is cleared, and the screen is rebuilt
							// so the switch shows the stored false. It is set to null first
							// because adding preferences from a resource merges into an existing
							// screen, which would list every row twice.
							if( grantResults[i] != PackageManager.PERMISSION_GRANTED )
							{
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
								editor.putBoolean("geotagging", false);
								editor.apply();
								this.setPreferenceScreen(null);
								addPreferencesFromResource(R.xml.pref_camera_operation);
							}
							break;
					}
				}
			}
		}

		/**
		 * Reapplies the stored brightness on each resume of the fragment, as the activity does,
		 * before the framework's resume work runs.
		 */
		@Override
		public void onResume()
		{
			WindowManager.LayoutParams layout = this.getActivity().getWindow().getAttributes();
			layout.screenBrightness = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("maxbrightness", false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL:WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			this.getActivity().getWindow().setAttributes(layout);
			super.onResume();
		}
	}
}
