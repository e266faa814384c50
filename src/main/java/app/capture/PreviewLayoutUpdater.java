/*
 * Re-lays out the camera preview for the current preview size. It sizes the texture to the
 * preview's aspect ratio, chooses RelativeLayout rules for the preview and overlay from the screen
 * and camera ratios, then refreshes preview transforms, grid, orientation and capture review, and
 * fades the controls in. The static active flag makes the override list slide in only until its
 * first animation finishes.
 */
package app.capture;

import android.graphics.Point;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.dranevo.shoot.ShootActivity;
import com.dranevo.shoot.CameraCallbackHandler;
import com.dranevo.shoot.le.R;

public class PreviewLayoutUpdater implements Runnable {
	public final CameraCallbackHandler host;
	public void run() {
		host.activity.hideSystemUi();

		host.activity.previewTexture.setAspectRatio(host.activity.previewSize.getWidth(),
				host.activity.previewSize.getHeight());

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
				host.activity.previewTexture.getLayoutParams();
		RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)
				host.activity.overlayLayout.getLayoutParams();

		Point pt = new Point();
		// getRealSize includes system bar areas; a size taller than wide gives a ratio below 1,
		// which falls into the last branch and adds no rules.
		host.activity.getWindowManager().getDefaultDisplay().getRealSize(pt);
		float display_ratio =  pt.x/(float)pt.y;
		float camera_ratio = host.activity.previewSize.getWidth()/
				(float)host.activity.previewSize.getHeight();

		// first clear alignment
		Log.d(ShootActivity.TAG, "Aspect ratios: screen="+display_ratio+", camera="+camera_ratio+", surface="+host.activity.previewSize);
		// The same LayoutParams objects are edited on every run, so rules from an earlier ratio
		// choice are removed first; otherwise an old END_OF or ALIGN_START would stay alongside
		// the new ones.
		params.removeRule(RelativeLayout.START_OF);
		params.removeRule(RelativeLayout.ALIGN_START);
		params.removeRule(RelativeLayout.END_OF);
		overlayParams.removeRule(RelativeLayout.END_OF);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_END);

		String screen_res = pt.x+"x"+pt.y;
		String camera_res = host.activity.previewSize.getWidth()+"x"+host.activity.previewSize.getHeight();

		final float max_threshold = 2.0f;
		final float min_threshold = 16.0f/9.0f;
		final float threshold_slop = 0.1f;

		// A screen ratio closer to 2.0 than to 16/9 (above about 1.889) counts as wide; otherwise
		// one within 0.1 of 16/9 (about 1.678 to 1.878) counts as 16:9; anything else, including
		// narrower screens, keeps the cleared rules. E.g. 2340x1080 gives 2.167, so wide.
		if( Math.abs(max_threshold - display_ratio) < Math.abs(min_threshold - display_ratio) ) {
			// check for camera ratio
			Log.i(ShootActivity.TAG, "Screen aspect ratio: >=2:1 (actual="+display_ratio+", resolution="+screen_res+")");
			// Camera ratios go to the nearest class: above about 1.639 is 16:9, above about 1.417
			// is 3:2, otherwise 4:3; e.g. 1440x1080 gives 1.333, so 4:3.
			if( Math.abs(16.0f/9.0f - camera_ratio) < Math.abs(3.0f/2.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~16:9 (actual="+camera_ratio+", resolution="+camera_res+")");
				params.addRule(RelativeLayout.ALIGN_START, R.id.overrides_pane);
				overlayParams.addRule(RelativeLayout.END_OF, R.id.camera_preview);
			} else if( Math.abs(3.0f/2.0f - camera_ratio) < Math.abs(4.0f/3.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~3:2 (actual="+camera_ratio+", resolution="+camera_res+")");
				params.addRule(RelativeLayout.END_OF, R.id.overrides_pane);
				overlayParams.addRule(RelativeLayout.END_OF, R.id.camera_preview);
			} else {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~4:3 (actual="+camera_ratio+", resolution="+camera_res+")");
				params.addRule(RelativeLayout.END_OF, R.id.overrides_pane);
				overlayParams.addRule(RelativeLayout.END_OF, R.id.camera_preview);
				// Only for a 4:3 preview on a wide screen is the overlay no longer pinned to the
				// parent's end.
				overlayParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
			}
		} else if( Math.abs(min_threshold - display_ratio) < threshold_slop ) {
			Log.i(ShootActivity.TAG, "Screen aspect ratio: ~16:9 (actual="+display_ratio+", resolution="+screen_res+")");
			if( Math.abs(16.0f/9.0f - camera_ratio) < Math.abs(3.0f/2.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~16:9 (actual="+camera_ratio+", resolution="+camera_res+")");
			} else if( Math.abs(3.0f/2.0f - camera_ratio) < Math.abs(4.0f/3.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~3:2 (actual="+camera_ratio+", resolution="+camera_res+")");
				params.addRule(RelativeLayout.ALIGN_START, R.id.overrides_pane);
				params.addRule(RelativeLayout.START_OF, R.id.details_pane);
			} else {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~4:3 (actual="+camera_ratio+", resolution="+camera_res+")");
				params.addRule(RelativeLayout.END_OF, R.id.overrides_pane);
				params.addRule(RelativeLayout.START_OF, R.id.details_pane);
			}
		} else {
			// check for camera ratio
			Log.i(ShootActivity.TAG, "Screen aspect ratio: <16:9 (actual="+display_ratio+", resolution="+screen_res+")");
			if( Math.abs(16.0f/9.0f - camera_ratio) < Math.abs(3.0f/2.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~16:9 (actual="+camera_ratio+", resolution="+camera_res+")");
			} else if( Math.abs(3.0f/2.0f - camera_ratio) < Math.abs(4.0f/3.0f - camera_ratio) ) {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~3:2 (actual="+camera_ratio+", resolution="+camera_res+")");
			} else {
				Log.i(ShootActivity.TAG, "Camera aspect ratio: ~4:3 (actual="+camera_ratio+", resolution="+camera_res+")");
			}
		}
		host.activity.previewTexture.setLayoutParams(params);
		host.activity.overlayLayout.setLayoutParams(overlayParams);

		Log.d(ShootActivity.TAG, "Connection complete, so updating preview transforms");
		host.activity.updatePreviewTransforms();
		// This follow-up is posted to mainHandler with a 1000 ms delay, so it runs after this
		// method returns.
		host.activity.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Log.d(ShootActivity.TAG, "Running additional update for preview transform, to correct any mistakes");
				host.activity.updatePreviewTransforms();
				
			}
			
		}, 1000);
		// The grid shows only when dark mode is off and the previewgrid preference (default off)
		// is set.
		host.activity.drawPreviewGrid(!ShootActivity.isDarkModeOn &&
				host.activity.preferences.getBoolean("previewgrid", false));
		
		ShootActivity.applyOrientation(host.activity, true);
		ShootActivity.setCaptureReviewEnabled(host.activity, true);
		
		DecelerateInterpolator deci = new DecelerateInterpolator();
		// On first show the list starts transparent and shifted left by its own width, then slides
		// in after 900 ms; active becomes true only when that ends, so a run before then repeats
		// the slide-in.
		if(!ShootActivity.active) {
			host.activity.overrideList.setAlpha(0);
			host.activity.overrideList.setTranslationX(-host.activity.overrideList.getWidth());
			host.activity.overrideList.animate()
				.alpha(1).translationX(0).setInterpolator(deci).setDuration(200).setStartDelay(900)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						ShootActivity.active = true;
						
					}
				})
				.start();
		} else host.activity.overrideList.setAlpha(1);
		
		host.activity.statusText.animate()
			.alpha(0.7f).setInterpolator(deci).setDuration(500).setStartDelay(900)
			.start();
		
		// The histogram fades to 0.7 when its preference is on and to 0.3 otherwise.
		host.activity.histogramView.animate()
			.alpha(host.activity.preferences.getBoolean("histogram",false) ? 0.7f : 0.3f)
			.setInterpolator(deci).setDuration(500).setStartDelay(900)
			.start();			
		
	}
	
	public PreviewLayoutUpdater(CameraCallbackHandler h) {host = h;}
}
