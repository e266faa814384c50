/*
 * Last step of a changed item's swap: reports the incoming holder finished once its slide-in ends.
 */
package com.dranevo.shoot;

public class SlideInEndAction implements Runnable {
	public final SlideOutThenDispatchAction parent;

	public SlideInEndAction(SlideOutThenDispatchAction parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.animator.dispatchAnimationFinished(parent.nextHolder);
	}
}
