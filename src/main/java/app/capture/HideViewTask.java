/*
 * Hides the activity's preview frame when run; View.GONE also takes it out of the layout, not just
 * out of sight.
 */
package app.capture;

import android.view.View;

import com.dranevo.shoot.ShootActivity;

public class HideViewTask implements Runnable
{
	public final ShootActivity activity;

	public HideViewTask ( ShootActivity activity )
	{
		this.activity = activity;
	}

	@Override public void run ()
	{
		activity.previewFrame.setVisibility( View.GONE );
	}
}
