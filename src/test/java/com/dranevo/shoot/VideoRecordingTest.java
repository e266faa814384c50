/*
 * Robolectric tests of video recording on the camera screen in a 960 by 540 dp landscape
 * configuration. Each test launches the screen through StartShoot and reaches video mode by the
 * menu or by a stored preference. It then presses the shutter through PhotoCaptureTest.shoot to
 * start and then stop recording. Time passes only through StartShoot.settle, which idles the
 * background and main loopers. The checks read the REC timer text, the saved MediaStore entry, the
 * result sent to a caller and the video icon.
 */
package com.dranevo.shoot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import app.capture.GalleryThumbnailRunnable;
import app.capture.MediaStoreHelper;
import app.capture.MediaStoreHelper.CapturedMedia;
import com.dranevo.shoot.le.R;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VideoRecordingTest {
	@Before
	public void resetStatics() {
		// Shares PhotoCaptureTest's reset, since ShootActivity keeps state such as isRecording in
		// statics that outlive a single test.
		new PhotoCaptureTest().resetStatics();
	}

	/**
	 * The record timer is a real thread that ticks each real second: lets time pass until its text matches
	 * (5 s at most), keeping the recording recordedMs long when that is not negative.
	 */
	static String timer(ShootActivity a, String regex, long recordedMs) {
		// The deadline uses wall-clock time because the timer thread ticks in real seconds, while
		// settle only moves Robolectric's clock.
		long end = System.currentTimeMillis() + 5000;
		do {
			// Each pass of settle moves SystemClock forward by about 50 ms, so the start is pushed
			// back every time to hold the elapsed time at recordedMs; a negative recordedMs lets
			// the time run freely.
			if (recordedMs >= 0) a.recordingStartTime = SystemClock.elapsedRealtime() - recordedMs;
			StartShoot.settle(a, 50);
		} while (!a.infoText.getText().toString().matches(regex) && System.currentTimeMillis() < end);
		return a.infoText.getText().toString();
	}

	@Test
	public void switchToVideoThenShutterRecordsAndStops() throws IOException {
		ShootActivity a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		a.findViewById(R.id.menu_button).performClick();
		StartShoot.settle(a, 500);
		a.findViewById(R.id.camera_menu_video).performClick();
		StartShoot.settle(a, 1500);
		assertTrue(a.preferences.getBoolean("videomode", false));
		assertTrue(a.cameraController.inVideoMode());

		PhotoCaptureTest.shoot(a);
		assertTrue(ShootActivity.isRecording);
		String running = "● REC\n0:00:\\d\\d";
		assertTrue(timer(a, running, -1).matches(running));

		PhotoCaptureTest.shoot(a);
		assertFalse(ShootActivity.isRecording);
		assertEquals(0f, a.infoText.getAlpha(), 0.01f);
		CapturedMedia latest = MediaStoreHelper.getLatestCapture(a);
		assertEquals("video/mp4", latest.mimeType);
		assertFalse(latest.isEmpty());
		assertNotNull(a.captureThumbnail.getDrawable());
		assertEquals(View.VISIBLE, a.videoIcon.getVisibility());
	}

	@Test
	public void timerShowsHoursMinutesSeconds() {
		PreferenceManager.getDefaultSharedPreferences(PhotoCaptureTest.app()).edit().putBoolean("videomode", true).commit();
		ShootActivity a = PhotoCaptureTest.shoot(StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get());
		// 3,725,000 ms is 3725 s, that is 1 h, 2 min and 5 s, which the timer shows as 1:02:05
		// with zero-padded minutes and seconds.
		assertEquals("● REC\n1:02:05", timer(a, "● REC\n1:02:05", 3_725_000));
	}

	@Test
	public void videoCaptureIntentGetsTheVideoAndFinishes() throws IOException {
		Uri out = PhotoCaptureTest.callerOutput();
		ShootActivity a = StartShoot.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, out)).get();
		// The inner shoot starts recording and the outer one stops it.
		PhotoCaptureTest.shoot(PhotoCaptureTest.shoot(a));
		byte[] copy = PhotoCaptureTest.read(out);
		assertTrue(copy.length > 0);
		assertArrayEquals(PhotoCaptureTest.read(MediaStoreHelper.getLatestCapture(a).getUri()), copy);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoIconHiddenForPhotoEmptyVideoAndNoMimeType() throws IOException {
		ShootActivity a = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		new CapturedMedia(a, "image/jpeg", "IMG.jpg").saveToStorage(jpeg.toByteArray());
		assertEquals(View.GONE, latestIcon(a));
		new CapturedMedia(a, "video/mp4", "VID.mp4").saveToStorage(new byte[0]);
		assertEquals(View.GONE, latestIcon(a));
		// This entry goes into the generic Files collection with only a name and a relative path,
		// so no MIME type is given even though it holds JPEG bytes.
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip");
		cv.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaStoreHelper.cameraRelativePath);
		Uri clip = a.getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv);
		try (OutputStream out = a.getContentResolver().openOutputStream(clip)) {
			out.write(jpeg.toByteArray());
		}
		assertEquals(View.GONE, latestIcon(a));
	}

	private static int latestIcon(ShootActivity a) {
		// The icon is forced visible first, so a GONE result can only come from the thumbnail
		// runnable run on the background handler.
		a.videoIcon.setVisibility(View.VISIBLE);
		a.backgroundHandler.post(new GalleryThumbnailRunnable(a));
		StartShoot.settle(a, 100);
		return a.videoIcon.getVisibility();
	}
}
