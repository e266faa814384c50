/*
 * Runs from onConnectionError after a delay on the background handler, releasing the controller
 * before reconnecting so each retry starts fresh.
 */
package com.dranevo.shoot;

import android.util.Log;

public class RetryCaptureAction implements Runnable {
	public final CameraCallbackHandler callback;

	public RetryCaptureAction(CameraCallbackHandler callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.activity.cameraController.release();
		Log.d(ShootActivity.TAG, "onConnectionError(): connectCamera()");
		callback.activity.connectCamera();
	}
}
