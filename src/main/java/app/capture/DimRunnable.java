/*
 * Runnable that dims the owner activity's status text to 70% opacity; OpaqueRunnable sets it back
 * to full opacity.
 */
package app.capture;

import com.dranevo.shoot.CameraCallbackHandler;

public class DimRunnable implements Runnable {
    public final CameraCallbackHandler owner;

    public DimRunnable(CameraCallbackHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.statusText.setAlpha(0.7F);
    }
}
