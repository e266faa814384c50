/*
 * Hides the second bottom bar and fades the controls layout in over 200 ms. It also runs the
 * supplied animator on the menu reveal view for 200 ms and hides that view when the animation
 * ends.
 */
package app.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dranevo.shoot.ShootActivity;

public class RevealRunnable implements Runnable {
    public final ShootActivity activity;
    public final Animator animator;

    public RevealRunnable(ShootActivity activity, Animator animator) {
        this.activity = activity;
        this.animator = animator;
    }

    @Override
    public void run() {
        activity.bottomBar2.setVisibility(View.INVISIBLE);

        activity.controlsLayout.setAlpha(0f);
        activity.controlsLayout.setVisibility(View.VISIBLE);
        activity.controlsLayout.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(0).start();

        // The reveal view is made opaque and visible before the animator starts. onAnimationEnd
        // also runs after a cancel, so the view is hidden either way.
        activity.cameraMenuContentReveal.setAlpha(1f);
        activity.cameraMenuContentReveal.setVisibility(View.VISIBLE);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                activity.cameraMenuContentReveal.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }
}
