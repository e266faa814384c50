/*
 * When an appearing item's slide-in ends, this reports that holder finished to ShootItemAnimator,
 * which signals all done once none remain.
 */
package com.dranevo.shoot;

import app.capture.OverridesAdapter;

public class AnimateInEndAction implements Runnable {
	public final ShootItemAnimator animator;
	public final OverridesAdapter.ViewHolder holder;

	public AnimateInEndAction(ShootItemAnimator animator, OverridesAdapter.ViewHolder holder) {
		this.animator = animator;
		this.holder = holder;
	}

	@Override
	public void run() {
		animator.dispatchAnimationFinished(holder);
	}
}
