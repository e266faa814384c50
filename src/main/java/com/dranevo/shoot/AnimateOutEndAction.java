/*
 * When a disappearing item's slide-out ends, this reports that holder finished to
 * ShootItemAnimator, which signals all done once none remain.
 */
package com.dranevo.shoot;

import androidx.recyclerview.widget.RecyclerView;

public class AnimateOutEndAction implements Runnable {
	public final ShootItemAnimator animator;
	public final RecyclerView.ViewHolder holder;

	public AnimateOutEndAction(ShootItemAnimator animator, RecyclerView.ViewHolder holder) {
		this.animator = animator;
		this.holder = holder;
	}

	@Override
	public void run() {
		animator.dispatchAnimationFinished(holder);
	}
}
