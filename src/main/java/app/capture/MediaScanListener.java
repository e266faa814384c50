/*
 * Receives media scanner callbacks: connecting does nothing, and each finished scan is only logged
 * with the scanned file's path.
 */
package app.capture;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient
{
	@Override public void onMediaScannerConnected ()
	{
	}

	@Override public void onScanCompleted ( String path, Uri uri )
	{
		Log.i( "n0", "Media scanner processed '" + path + "'" );
	}
}
