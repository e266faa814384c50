/*
 * Refreshes the preview bitmaps about 18 times a second (every 55 ms) by reposting itself on the
 * activity's background handler after each run, even when the update throws. Once that handler is
 * null, the loop stops.
 */
package app.capture;

import static com.dranevo.shoot.ShootActivity.updatePreviewBitmaps;

import com.dranevo.shoot.ShootActivity;

public class PeriodicUpdateRunnable implements Runnable {
    public final ShootActivity activity;

    public PeriodicUpdateRunnable(ShootActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        try {
            updatePreviewBitmaps(activity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(activity.backgroundHandler != null) activity.backgroundHandler.postDelayed(this, 1000/18);
        }
    }
}
