package com.dranevo.shoot;

import android.view.animation.DecelerateInterpolator;

import com.dranevo.shoot.le.R;

/**
 * Second half of the histogram view's swap: it sets the histogram or the icon, then scales the
 * view back to full width.
 */
public class HistogramFadeInAction implements Runnable {
	public final HistogramHideAction hideAction;
	public final DecelerateInterpolator interpolator;

	public HistogramFadeInAction(HistogramHideAction hideAction, DecelerateInterpolator interpolator) {
		this.hideAction = hideAction;
		this.interpolator = interpolator;
	}

	@Override
	public void run() {
		if (hideAction.showHistogram) {
			hideAction.owner.histogramView.setImageBitmap(hideAction.owner.histogramBitmap);
			if (ShootActivity.active) {
				// The live histogram is drawn more opaque (0.7) than the idle icon (0.3). Alpha
				// changes only while the activity is active.
				hideAction.owner.histogramView.setAlpha(0.7f);
			}
		}
		else {
			hideAction.owner.histogramView.setImageDrawable(hideAction.owner.getResources().getDrawable(R.drawable.ic_histogram));
			if (ShootActivity.active) {
				hideAction.owner.histogramView.setAlpha(0.3f);
			}
		}
		hideAction.owner.histogramView.animate()
				.scaleX(1)
				.setInterpolator(interpolator)
				.setDuration(hideAction.immediate ? 0 : 200)
				.setStartDelay(0)
				.start();
	}
}
