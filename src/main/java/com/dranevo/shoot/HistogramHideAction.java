/*
 * Clears and hides the camera overlay and removes the pending hideControlsTask before shrinking
 * the histogram. With showHistogram set, the task is posted again and the overlay animation
 * restarted. With immediate set, both halves of the swap take 0 ms instead of 200.
 */
package com.dranevo.shoot;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Shrinks the histogram view horizontally, after which HistogramFadeInAction swaps its image and
 * expands it again.
 */
public class HistogramHideAction implements Runnable {
	public final ShootActivity owner;
	public final boolean immediate;
	public final boolean showHistogram;

	public HistogramHideAction(ShootActivity activity, boolean immediate, boolean showHistogram) {
		this.owner = activity;
		this.immediate = immediate;
		this.showHistogram = showHistogram;
	}

	@Override
	public void run() {
		owner.cameraOverlay.setImageBitmap(null);
		owner.cameraOverlay.clearAnimation();
		owner.cameraOverlay.setVisibility(View.GONE);
		// Removing the task first means the post below restarts it instead of queuing a second
		// copy.
		owner.backgroundHandler.removeCallbacks(owner.hideControlsTask);
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		owner.histogramView.animate()
				.scaleX(0)
				.setInterpolator(interpolator)
				.setDuration(immediate ? 0 : 200)
				.setStartDelay(0)
				.withEndAction(new HistogramFadeInAction(this, interpolator))
				.start();
		if (showHistogram) {
			owner.backgroundHandler.post(owner.hideControlsTask);
			owner.overlayAnimator.setTarget(owner.cameraOverlay);
			owner.overlayAnimator.start();
			owner.cameraOverlay.setVisibility(View.VISIBLE);
		}
	}
}
