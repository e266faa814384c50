package app.capture;

import android.util.AndroidException;

/**
 * Exception related to a camera override. These overrides
 * map to camera2 api behaviour including
 * things like shutter, iso, exposure and focus.
 */
public class CameraOverrideException extends AndroidException {

    /**
     * Raised when a camera override cannot be applied or removed.
     */
    public CameraOverrideException(String message) {
        super(message);
    }

    public CameraOverrideException(String message, Throwable cause) {
        super(message, cause);
    }
}
