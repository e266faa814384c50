package app.capture;

import com.dranevo.shoot.ShootActivity;

/**
 * Clears the overlay image; behaves the same as ClearPreviewImageTask.
 */
public class ClearPreviewTask implements Runnable
{
	public final ShootActivity ShootActivity;

	public ClearPreviewTask ( ShootActivity ShootActivity )
	{
		this.ShootActivity = ShootActivity;
	}

	@Override public void run ()
	{
		ShootActivity.cameraOverlay.setImageBitmap( null );
	}
}
