/*
 * Calls the static ShootActivity.refreshUi on the activity it was built with, each time it runs.
 */
package app.capture;

import com.dranevo.shoot.ShootActivity;

public class ShootActivityTask implements Runnable
{
	public final ShootActivity activity;

	public ShootActivityTask ( ShootActivity activity )
	{
		this.activity = activity;

	}

	@Override
	public void run ()
	{
		ShootActivity.refreshUi( activity );
	}
}
