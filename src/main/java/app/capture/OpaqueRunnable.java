/*
 * Runnable that sets the owner activity's status text to full opacity, undoing the 0.7 alpha that
 * DimRunnable applies.
 */
package app.capture;

import com.dranevo.shoot.CameraCallbackHandler;

public class OpaqueRunnable implements Runnable {
    public final CameraCallbackHandler owner;

    public OpaqueRunnable(CameraCallbackHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.statusText.setAlpha(1.0f);
    }
}
