/*
 * Fades the status text to 0.7 alpha over 200 ms, starting at once from its current alpha.
 */
package app.capture;

import android.view.animation.DecelerateInterpolator;

import com.dranevo.shoot.CameraCallbackHandler;

public class ControlFadeInTask implements Runnable {
	public final CameraCallbackHandler host;
	public void run() {
		host.activity.statusText.animate().alpha(0.7f)
		.setStartDelay(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
	}
	public ControlFadeInTask(CameraCallbackHandler h){host = h;}
}
