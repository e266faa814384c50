/*
 * Shows the given bitmap on the activity's camera overlay when run; a null bitmap clears it, as
 * the clear-preview tasks do.
 */
package app.capture;

import android.graphics.Bitmap;

import com.dranevo.shoot.ShootActivity;

public class SetBitmapTask implements Runnable
{
	public final ShootActivity activity;
	public final Bitmap        bitmap;

	public SetBitmapTask ( ShootActivity activity, Bitmap bitmap )
	{
		this.activity = activity;
		this.bitmap   = bitmap;
	}

	@Override public void run ()
	{
		activity.cameraOverlay.setImageBitmap( bitmap );
	}
}
