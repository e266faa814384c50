/*
 * Reloads override settings for the current mode, camera and stealth state, then refreshes the
 * override list and torch. The key joins a mode prefix, currentCameraId and an optional stealth
 * suffix.
 */
package app.capture;

import com.dranevo.shoot.ShootActivity;

public class OverridesSaveTask implements Runnable {
	public final ShootActivity activity;
	@Override
	public void run() {
    		activity.settings.load(new StringBuilder().append(activity.cameraController.inVideoMode()?"overridesvideo":"overridesphoto")
    				.append(CameraController.currentCameraId)
    				.append(ShootActivity.stealthMode?"stealthmode":"").toString());
    	activity.overrideAdapter.notifyDataSetChanged();
    	
    	activity.maybeEnableTorch();
	}
	public OverridesSaveTask(ShootActivity a){activity = a;}
}
