package com.dranevo.shoot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.device.DeviceStandIns;

/**
 * The start: Robolectric is the host. This does the host's part only: it installs the device and system
 * stand-ins, grants the camera permission, launches ShootActivity, makes the preview surface available as the
 * display would, lets the camera connect and saves a screenshot to target/shoot.png.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShoot {

	/**
	 * Launches the camera screen with the given intent, as the system would, and lets the camera connect.
	 */
	public static ActivityController<ShootActivity> launch(Intent intent) {
		Application application = RuntimeEnvironment.getApplication();
		DeviceStandIns.install(application);
		// RECORD_AUDIO is granted as well, so video mode can record without a permission prompt.
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ActivityController<ShootActivity> controller = Robolectric.buildActivity(ShootActivity.class, intent).setup();
		// Robolectric's setup does not make the TextureView's surface available on its own. This
		// plays the display's part before the camera is left to connect.
		showPreview(controller.get());
		settle(controller.get(), 1500);
		return controller;
	}

	/**
	 * The display's part: the preview surface becomes available.
	 */
	public static void showPreview(ShootActivity activity) {
		SurfaceTexture surface = new SurfaceTexture(false);
		activity.previewTexture.setSurfaceTexture(surface);
		// The listener is null if the activity has not set one. Then the texture is only attached.
		if (activity.previewTexture.getSurfaceTextureListener() != null) {
			activity.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
					activity.previewTexture.getWidth(), activity.previewTexture.getHeight());
		}
	}

	/**
	 * Lets the given time pass on the main and the background threads.
	 */
	public static void settle(ShootActivity activity, long millis) {
		// Measured on the clock, since the work that runs may move it too.
		for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
			// Until the activity has a background handler, only the main looper runs.
			if (activity.backgroundHandler != null) {
				shadowOf(activity.backgroundHandler.getLooper()).idle();
			}
			// Main-thread time passes in steps of at most 50 ms, so background work posted in
			// between runs promptly. For example, settle(a, 120) idles 50, 50, then 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, end - SystemClock.uptimeMillis())));
		}
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ShootActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw() produce real pixels for the screenshot.
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		File file = new File("target/shoot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot saved to " + file.getAbsolutePath());
	}
}
