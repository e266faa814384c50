/*
 * Plays the shutter sound when allowed, then shows the snackbar whether or not the sound played.
 */
package app.capture;

import android.media.AudioManager;

import com.dranevo.shoot.ShootActivity;

public class DelayedShutterSound implements Runnable
{
	public final ShootActivity activity;

	public DelayedShutterSound ( ShootActivity activity )
	{
		this.activity = activity;
	}

	public void run ()
	{
		// Any ringer mode other than normal, including vibrate, counts as silent here.
		boolean silent             = ( AudioManager.RINGER_MODE_NORMAL != this.activity.ringerMode );
		boolean disableSound       = activity.preferences.getBoolean( "disablesound", false );

		if ( !silent && !disableSound && !ShootActivity.stealthMode )
		{
			this.activity.soundPool.play( this.activity.shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f );
		}


		activity.showSnackbar( "1", false);

	}
}
