/*
 * Launches the camera screen through StartShoot with a main intent and checks, once connected, the
 * running session, the chosen preview size, camera "0", the connection log line, the active flag,
 * the override list's alpha and its preference key.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import app.capture.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theCameraScreenOpensAndConnects() {
		ShootActivity activity = StartShoot.launch(new Intent(Intent.ACTION_MAIN)).get();

		assertTrue(activity.cameraController.isSessionActive());
		assertNotNull(activity.previewSize);
		assertEquals("0", CameraController.getCurrentCameraId());
		// ShadowLog keeps the Log calls Robolectric captured, so this debug line shows that the
		// connect step itself ran.
		assertTrue(ShadowLog.getLogsForTag(ShootActivity.TAG).stream().anyMatch(
				log -> log.type == Log.DEBUG && log.msg.equals("Connection complete, so updating preview transforms")));
		// The override list has slid in and the key of the mode and camera is loaded.
		assertTrue(ShootActivity.active);
		assertEquals(1f, activity.overrideList.getAlpha(), 0f);
		assertEquals("overridesphoto0", activity.settings.prefKey);
	}
}
