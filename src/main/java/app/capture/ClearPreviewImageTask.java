/*
 * Clears the image on the activity's camera overlay by setting its bitmap to null when run.
 */
package app.capture;

import com.dranevo.shoot.ShootActivity;

public class ClearPreviewImageTask implements Runnable
{
	public final ShootActivity activity;

	public ClearPreviewImageTask ( ShootActivity activity )
	{
		this.activity = activity;
	}

	@Override public void run ()
	{
		activity.cameraOverlay.setImageBitmap( null );
	}
}
