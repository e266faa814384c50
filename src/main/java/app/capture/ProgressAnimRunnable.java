/*
 * Runnable that animates the owner activity's progress bar to a target value over 200 ms.
 */
package app.capture;

import android.animation.ObjectAnimator;

import com.dranevo.shoot.CameraCallbackHandler;

public class ProgressAnimRunnable implements Runnable {
    public final int progress;
    public final CameraCallbackHandler owner;

    public ProgressAnimRunnable(CameraCallbackHandler owner, int progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Targets below 4 are raised to 4, so progress 0 and 2 both animate to 4.
        ObjectAnimator.ofInt(owner.activity.progressBar, "progress", progress <= 4 ? 4 : progress)
                .setDuration(200)
                .start();
    }
}
