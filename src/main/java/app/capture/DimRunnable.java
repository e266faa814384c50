package app.capture;

import com.dranevo.shoot.ShootActivity;

/**
 * Fades the status text to 70% opacity; OpaqueRunnable brings it back.
 */
public class DimRunnable implements Runnable {
    public final ShootActivity.CameraCallbackHandler owner;

    public DimRunnable(ShootActivity.CameraCallbackHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.statusText.setAlpha(0.7F);
    }
}
