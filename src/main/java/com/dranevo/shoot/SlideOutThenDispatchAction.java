/*
 * Runs when the old holder of a changed item has slid out. It reports that holder finished, then
 * slides the new one in over 200 ms, reusing the slide-out's interpolator.
 */
package com.dranevo.shoot;

import android.view.animation.DecelerateInterpolator;

import app.capture.OverridesAdapter;

public class SlideOutThenDispatchAction implements Runnable {
	public final ShootItemAnimator animator;
	public final OverridesAdapter.ViewHolder holder;
	public final OverridesAdapter.ViewHolder nextHolder;
	public final DecelerateInterpolator interpolator;

	public SlideOutThenDispatchAction(ShootItemAnimator animator, OverridesAdapter.ViewHolder holder, OverridesAdapter.ViewHolder nextHolder, DecelerateInterpolator interpolator) {
		this.animator = animator;
		this.holder = holder;
		this.nextHolder = nextHolder;
		this.interpolator = interpolator;
	}

	@Override
	public void run() {
		animator.dispatchAnimationFinished(holder);
		// Slide the new holder in from the right
		nextHolder.itemView.setTranslationX(nextHolder.itemView.getWidth());
		nextHolder.itemView.animate()
				.translationX(0)
				.setInterpolator(interpolator)
				.setDuration(200)
				.setStartDelay(0)
				.withEndAction(new SlideInEndAction(this))
				.start();
	}
}
