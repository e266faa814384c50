/*
 * Runnable that shows the given styled text in the owner activity's status text when run; it holds
 * the builder itself, so edits made before run are shown.
 */
package app.capture;

import android.text.SpannableStringBuilder;

import com.dranevo.shoot.CameraCallbackHandler;

public class SetTextRunnable implements Runnable {
    public final CameraCallbackHandler owner;
    public final SpannableStringBuilder text;

    public SetTextRunnable(CameraCallbackHandler owner, SpannableStringBuilder text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        owner.activity.statusText.setText(text);
    }
}
