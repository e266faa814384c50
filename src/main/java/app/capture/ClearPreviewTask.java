/*
 * Empties the activity's camera overlay image when run, by handing it a null bitmap.
 */
package app.capture;

import com.dranevo.shoot.ShootActivity;

public class ClearPreviewTask implements Runnable
{
	public final ShootActivity activity;

	public ClearPreviewTask ( ShootActivity activity )
	{
		this.activity = activity;
	}

	@Override public void run ()
	{
		activity.cameraOverlay.setImageBitmap( null );
	}
}
