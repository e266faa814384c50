package app.capture;

import com.dranevo.shoot.ShootActivity;

public class ExposureHintRunnable implements Runnable {
    public final ShootActivity activity;

    public ExposureHintRunnable(ShootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The exposure compensation details are opened only if no override's details show and the
        // user has not already set exposure compensation.
        if(!ShootActivity.isOverrideDetailsShowing(activity) && !activity.settings.hasOverride("exposurecompensation")) {
            activity.showOverrideDetails("exposurecompensation");
        }
    }
}
