/*
 * Redraws the focus and exposure indicators from the camera and override state. With animateRing
 * set, it first picks the manual or auto ring drawable and nudges the progress. The focus ring
 * turns teal when AF is locked or focus is overridden, and is hidden without autofocus or while
 * recording.
 */
package com.dranevo.shoot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import app.capture.CameraController;

import com.dranevo.shoot.le.R;

public class FocusRingUpdater implements Runnable {
	public final ShootActivity owner;
	public final boolean animateRing;

	public FocusRingUpdater(ShootActivity activity, boolean animateRing) {
		this.owner = activity;
		this.animateRing = animateRing;
	}

	@Override
	public void run() {
		// Update focus mode ring
		if (animateRing) {
			owner.progressBar.setProgressDrawable(owner.getResources().getDrawable(owner.settings.hasOverride("focus") ? R.drawable.aim_focus_ring_manual : R.drawable.aim_focus_ring_auto));
			int currentValue = owner.progressBar.getProgress();
			AnimatorSet pulse = new AnimatorSet();
			// Progress 40 animates to 41 and back to 40, 200 ms each, so the ring pulses but keeps
			// its value.
			pulse.playSequentially(ObjectAnimator.ofInt(owner.progressBar, "progress", currentValue+1).setDuration(200),
					ObjectAnimator.ofInt(owner.progressBar, "progress", currentValue).setDuration(200));
			pulse.start();
		}

		owner.progressBar.setProgressTintList(owner.cameraController.isAfLocked() || owner.settings.hasOverride("focus") ? owner.getResources().getColorStateList(R.color.teal) : null);
		owner.progressBar.setVisibility(CameraController.hasAutoFocus() && !owner.cameraController.isRecording() ? View.VISIBLE : View.INVISIBLE);

		// Update exposure mode ring
		owner.aimExposureRing.setImageDrawable(owner.getDrawable(owner.cameraController.isAeLocked() || owner.settings.hasOverride("shutterspeed") || owner.settings.hasOverride("iso") ? R.drawable.aim_exposure_ring_locked : R.drawable.aim_exposure_ring));
	}
}
