/*
 * Shows a newly captured image in the thumbnail view and, when enabled, the capture review.
 * Outside burst mode it reads the thumbnail's scale and offset before and after the rotation and
 * layout updates, resets the view to the old values shrunk to 80%, then animates to the new ones.
 * In burst mode it applies the new image and layout with no animation and no review. The video
 * icon is hidden first and comes back only through the animation's end action, so in burst mode it
 * stays hidden.
 */
package app.capture;

import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevo.shoot.ShootActivity;
import com.dranevo.shoot.CameraCallbackHandler;
import com.dranevo.shoot.le.R;

public class CaptureReviewTask implements Runnable {

	public final boolean showVideoIcon;
	public final CameraCallbackHandler host;
	public void run() {
		host.activity.videoIcon.setVisibility(View.GONE);
		if(!host.activity.settings.hasOverride("burst")) {
			host.activity.captureThumbnail.setVisibility(View.INVISIBLE);
			host.activity.captureThumbnail.setImageBitmap(host.activity.captureBitmap);
	    	// Start values are read before rotateView and updateThumbnailLayout change the view,
	    	// and target values right after; reversing this order would animate from the new
	    	// layout to itself.
	    	float ox = host.activity.captureThumbnail.getScaleX();
	    	float oy = host.activity.captureThumbnail.getScaleY();
	    	float ot = host.activity.captureThumbnail.getTranslationY();
			host.activity.rotateView(host.activity.captureThumbnail, true);
			ShootActivity.updateThumbnailLayout(host.activity, true);
	    	float tx = host.activity.captureThumbnail.getScaleX();
	    	float ty = host.activity.captureThumbnail.getScaleY();
	    	float tt = host.activity.captureThumbnail.getTranslationY();
	    	
	    	// E.g. an old scale of 1.0 restarts at 0.8, then overshoots past the target before
	    	// settling.
	    	host.activity.captureThumbnail.setScaleX(ox*0.8f);
	    	host.activity.captureThumbnail.setScaleY(oy*0.8f);
	    	host.activity.captureThumbnail.setTranslationY(ot);
	    	host.activity.captureThumbnail.setVisibility(View.VISIBLE);
	    	host.activity.captureThumbnail.animate()
	    		.alpha(1)
	    		.scaleX(tx)
	    		.scaleY(ty)
	    		.translationY(tt)
	    		.setInterpolator(new OvershootInterpolator(1.5f))
	    		.setDuration(400)
	    		.setStartDelay(0)
	    		.withEndAction(new Runnable() {
	    			@Override
	    			public void run() {
	    				// The video icon reappears only after the pop-in ends, and only when the
	    				// caller asked for it.
	    				if(showVideoIcon) host.activity.videoIcon.setVisibility(View.VISIBLE);
	    			}
	    		})
	    		.start();
			// Review runs only when the preference (default on) is set, the camera is in photo
			// mode, stealth mode is off and a bitmap exists; a null bitmap only logs a warning.
			if(host.activity.preferences.getBoolean("capturereview", true)){
				if(!host.activity.cameraController.inVideoMode() && !ShootActivity.stealthMode) {
					if (host.activity.captureBitmap != null) {
				        FrameLayout capture_review_rotation = host.activity.findViewById(R.id.capture_review_rotation);
				        TextView capture_review_close = host.activity.findViewById(R.id.capture_review_close);
				        boolean ui_rotation = host.activity.preferences.getBoolean("rotatingui", true);
				        // The rotation work for the review views is posted to the UI thread with
				        // the rotating-UI preference (default on).
				        host.activity.runOnUiThread(new PreviewRotationRunnable(host.activity,
								ui_rotation, capture_review_rotation, capture_review_close));
					} else {
						Log.w(ShootActivity.TAG, "Unable to show capture review as thumbnail bitmap is null");
					}
				}
			}
		} else {
			host.activity.captureThumbnail.setImageBitmap(host.activity.captureBitmap);
			host.activity.rotateView(host.activity.captureThumbnail, true);
			ShootActivity.updateThumbnailLayout(host.activity, true);
		}
	}
	public CaptureReviewTask(CameraCallbackHandler h, boolean showVideoIcon) {
		host = h;
		this.showVideoIcon = showVideoIcon;
	};
}
