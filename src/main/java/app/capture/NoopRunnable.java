/*
 * Runnable whose run does nothing; the constructor ignores its owner argument.
 */
package app.capture;

import com.dranevo.shoot.CameraCallbackHandler;

/**
 * Noop runnable.
 */
public class NoopRunnable implements Runnable {
    public NoopRunnable(CameraCallbackHandler owner) {
    }

    @Override
    public void run() {
    }
}
