/*
 * Checks still capture on ShootActivity end to end: the shutter press, sound, stored media, the
 * review panel and its EXIF text, the exposure count, and the request last sent to the capture
 * session. Other tests feed the review with hand-made EXIF and run the image-capture intent, which
 * copies the photo into a caller's uri. One test checks how a taken display name gets a numeric
 * suffix. Helpers read stored items and DNG rows back through the content resolver.
 */
package com.dranevo.shoot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import app.capture.CameraController;
import app.capture.MediaStoreHelper;
import app.capture.MediaStoreHelper.CapturedMedia;
import app.capture.OverrideManager;
import com.dranevo.shoot.le.R;
import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import stubs.device.CaptureSessionStandIn;
import stubs.device.DeviceStandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PhotoCaptureTest {

	@Before
	public void resetStatics() {
		// These statics outlive one test, so each test starts in photo mode on camera "0".
		ShootActivity.captureIntentMode = ShootActivity.isRecording = ShootActivity.stealthMode = false;
		ShootActivity.captureMode = 0;
		CameraController.currentCameraId = "0";
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the same activity, so a launch and a shot fit in one expression.
	 */
	static ShootActivity shoot(ShootActivity a) {
		a.findViewById(R.id.shutter_button).performClick();
		StartShoot.settle(a, 1000);
		return a;
	}

	/** An item another app made for the capture-intent result, in its own folder. */
	static Uri callerOutput() {
		DeviceStandIns.install(app());
		ContentValues cv = new ContentValues();
		// A display name and a Download path, but no mime type, in the general files table.
		cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "out");
		cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
		return app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv);
	}

	static byte[] read(Uri uri) throws IOException {
		try (InputStream in = app().getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void shutterTakesAPhotoWithSoundReviewAndCount() {
		ActivityController<ShootActivity> c = StartShoot.launch(new Intent(Intent.ACTION_MAIN));
		// Time of the shot, used to measure how long review stays up.
		long shot = SystemClock.uptimeMillis();
		ShootActivity a = shoot(c.get());
		assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.shutter));
		CapturedMedia latest = MediaStoreHelper.getLatestCapture(a);
		assertEquals("image/jpeg", latest.mimeType);
		assertFalse(latest.isEmpty());
		// Review text puts shutter, aperture and ISO on separate lines, with the shutter as a
		// fraction.
		assertEquals("1/250 s\nƒ/1.8\nISO 100", a.captureReviewDetails.getText().toString());
		assertEquals(1, a.preferences.getInt("exposures", 0));
		assertNotNull(a.captureThumbnail.getDrawable());
		assertEquals(View.VISIBLE, a.captureReview.getVisibility());
		// Waits up to 9 s for review to hide by itself; it must have stayed up longer than 4.5 s.
		while (a.captureReview.getVisibility() == View.VISIBLE && SystemClock.uptimeMillis() - shot < 9000) {
			StartShoot.settle(a, 50);
		}
		assertEquals(View.GONE, a.captureReview.getVisibility());
		assertTrue(SystemClock.uptimeMillis() - shot > 4500);

		c.pause().stop().destroy();
		// Inserted after the JPEG, so it is the newest item; the restart must still choose the
		// JPEG as the latest capture.
		callerOutput(); // a newer item, in Download and of no media type, is no capture
		ShootActivity restarted = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("image/jpeg", restarted.latestCapture.mimeType);
		assertNotNull(restarted.captureThumbnail.getDrawable());
		assertEquals(View.VISIBLE, restarted.captureThumbnail.getVisibility());
	}

	private static void click(ShootActivity a, int id) {
		a.findViewById(id).performClick();
		StartShoot.settle(a, 500);
	}

	/** The DNGs in the media store, as uris. */
	private static List<Uri> dngs() {
		List<Uri> found = new ArrayList<>();
		// Only rows whose mime type is DNG, and each name must match IMG_*.dng.
		try (Cursor cursor = app().getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
				MediaStore.MediaColumns.MIME_TYPE + "=?", new String[] {"image/x-adobe-dng"}, null)) {
			while (cursor.moveToNext()) {
				assertTrue(cursor.getString(1).matches("IMG_.*\\.dng"));
				// Builds an image uri from the row id, since the query ran on the general files
				// table.
				found.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
			}
		}
		return found;
	}

	@Test
	public void flashFiresWithManualExposureLowProcessingAndRawShapeTheStillCapture() throws IOException {
		ShootActivity a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		click(a, R.id.override_flash);
		click(a, R.id.override_flash_on);
		click(a, R.id.override_output);
		click(a, R.id.override_output_low_processing_on);
		// ISO is added straight through the adapter, without the seekbar.
		a.overrideAdapter.addOverride(new OverrideManager.Override("iso", "400"));
		shoot(a);
		// lastCapture holds the last request given to the capture session: the still, not the
		// preview.
		CaptureRequest still = CaptureSessionStandIn.lastCapture;
		// With manual ISO, AE is off, so flash is asked for as FLASH_MODE_SINGLE; low processing
		// turns edge and noise reduction off, and without raw no DNG is stored.
		assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
		assertEquals(CameraMetadata.FLASH_MODE_SINGLE, (int) still.get(CaptureRequest.FLASH_MODE));
		assertEquals(CameraMetadata.EDGE_MODE_OFF, (int) still.get(CaptureRequest.EDGE_MODE));
		assertEquals(CameraMetadata.NOISE_REDUCTION_MODE_OFF, (int) still.get(CaptureRequest.NOISE_REDUCTION_MODE));
		assertTrue(dngs().isEmpty());

		// With raw on, the still no longer has edge mode off, and one DNG is written, 640 wide
		// like the RAW_SENSOR size, with the ISO 400 override in its EXIF. The latest capture
		// stays the JPEG, and both shots count.
		click(a, R.id.override_output_raw_on);
		shoot(a);
		assertNotEquals((Object) CameraMetadata.EDGE_MODE_OFF, CaptureSessionStandIn.lastCapture.get(CaptureRequest.EDGE_MODE));
		assertEquals(1, dngs().size());
		try (InputStream in = app().getContentResolver().openInputStream(dngs().get(0))) {
			ExifInterface dng = new ExifInterface(in);
			assertEquals(640, dng.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
			assertEquals(400, dng.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0));
		}
		assertEquals("image/jpeg", a.latestCapture.mimeType);
		assertEquals(2, a.preferences.getInt("exposures", 0));
	}

	@Test
	public void reviewTextLeavesOutMissingTagsAndShowsLongExposuresInSeconds() throws IOException {
		ShootActivity a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		// 0.5 is shown in seconds, while 0.125 becomes "1/8 s" (1 ÷ 0.125 = 8); each null tag
		// drops its line.
		assertEquals("0.5 s", exifText(a, "0.5", null, null));
		assertEquals("1/8 s\nISO 800", exifText(a, "0.125", null, "800"));
		assertEquals("ƒ/2.8", exifText(a, null, "2.8", null));
	}

	private static String exifText(ShootActivity a, String exposure, String fNumber, String iso) throws IOException {
		// An 8x8 JPEG is written to a temp file so ExifInterface has a real image to tag.
		File file = File.createTempFile("exif", ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// Each null argument stands for a missing tag.
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposure);
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, fNumber);
		exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);
		exif.saveAttributes();
		CapturedMedia media = new CapturedMedia(a, "image/jpeg", "EXIF.jpg");
		media.saveToStorage(Files.readAllBytes(file.toPath()));
		// Calls the save-complete callback directly, so the review is built from this file.
		a.callbackHandler.onCaptureSaveComplete(media, ImageFormat.JPEG);
		StartShoot.settle(a, 100);
		return a.captureReviewDetails.getText().toString();
	}

	@Test
	public void imageCaptureIntentGetsThePhotoAndFinishesEvenWhenLeftInVideoMode() throws IOException {
		// Video mode was left on earlier; the intent must still take a photo and leave the
		// preference as it was.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("videomode", true).commit();
		Uri out = callerOutput();
		// EXTRA_OUTPUT names the caller's uri that receives the photo.
		ShootActivity a = shoot(StartShoot.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, out)).get());
		byte[] copy = read(out);
		assertTrue(copy.length > 0);
		assertEquals("image/jpeg", MediaStoreHelper.getLatestCapture(a).mimeType);
		// The caller gets a byte-for-byte copy of the capture the app stored itself.
		assertArrayEquals(read(MediaStoreHelper.getLatestCapture(a).getUri()), copy);
		assertTrue(a.preferences.getBoolean("videomode", false));
		// The result is OK and the activity finishes, returning to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noReviewWhenOffAndNoSoundWhenDisabled() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("capturereview", false).putBoolean("disablesound", true).commit();
		ShootActivity a = shoot(StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get());
		assertEquals(1, a.preferences.getInt("exposures", 0));
		// With review off the panel stays gone though the shot is counted, and with sound disabled
		// the shutter sound is not played.
		assertEquals(View.GONE, a.captureReview.getVisibility());
		assertFalse(shadowOf(a.soundPool).wasResourcePlayed(R.raw.shutter));
	}

	@Test
	public void aTakenNameGetsACountingSuffix() throws IOException {
		DeviceStandIns.install(app());
		String[] names = new String[3];
		// Stores three items under the same requested name and reads back each stored display
		// name.
		for (int i = 0; i < 3; i++) {
			CapturedMedia media = new CapturedMedia(app(), "image/jpeg", "IMG_1.jpg");
			media.saveToStorage(new byte[] {1});
			try (Cursor cursor = app().getContentResolver().query(media.uri,
					new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
				cursor.moveToFirst();
				names[i] = cursor.getString(0);
			}
		}
		// The first keeps the name; later ones get _1, then _2, before the extension.
		assertArrayEquals(new String[] {"IMG_1.jpg", "IMG_1_1.jpg", "IMG_1_2.jpg"}, names);
	}
}
