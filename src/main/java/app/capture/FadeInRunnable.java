/*
 * Fades the handler activity's info text in from fully transparent to 0.7 alpha over 200 ms with a
 * decelerating curve, starting as soon as it runs.
 */
package app.capture;

import android.view.animation.DecelerateInterpolator;

import com.dranevo.shoot.CameraCallbackHandler;

public class FadeInRunnable implements Runnable {
    public final CameraCallbackHandler host;

    public FadeInRunnable(CameraCallbackHandler host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.activity.infoText.setAlpha(0f);
        host.activity.infoText.animate().alpha(0.7f).setStartDelay(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
    }
}
