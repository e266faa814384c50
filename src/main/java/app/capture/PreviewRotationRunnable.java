/*
 * Shows the just-captured bitmap in the review overlay. It first clears rotations and offsets left
 * by an earlier review and then, when the UI rotates with the device, turns the overlay's parts to
 * match uiOrientation. After a 400 ms delay it fades and scales the review in together with the
 * preview frame. When that animation ends, hideReviewRunnable is scheduled 4.5 s later on the
 * background handler. Marker, crop guides and details are hidden here.
 */
package app.capture;

import static com.dranevo.shoot.ShootActivity.uiOrientation;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevo.shoot.ShootActivity;

public class PreviewRotationRunnable implements Runnable {
    public final ShootActivity activity;
    public final boolean rotatingUi;
    public final FrameLayout layout;
    public final TextView view;

    public PreviewRotationRunnable(ShootActivity activity, boolean rotatingUi, FrameLayout layout, TextView view) {
        this.activity = activity;
        this.rotatingUi = rotatingUi;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void run() {
        // update captured image
        activity.captureReviewImage.setImageBitmap(activity.captureBitmap);
        activity.captureReviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Width over height of the capture; a 4000x3000 bitmap gives 1.333.
        float imageAspectRatio = (float)activity.captureBitmap.getWidth() / (float) activity.captureBitmap.getHeight();
        float imageViewWidth = activity.captureReviewImage.getWidth();
        float imageViewHeight = activity.captureReviewImage.getHeight();
        // Only at 90 or 270 degrees is the layout scaled by the inverse ratio, for example to 0.75
        // for a 4:3 image. Every other case resets it to 1.
        if(rotatingUi && uiOrientation % 180 > 0) {
            layout.setScaleX(1f / imageAspectRatio);
            layout.setScaleY(1f / imageAspectRatio);
        } else {
            layout.setScaleX(1f);
            layout.setScaleY(1f);
        }
        activity.captureReviewMarker.setVisibility(View.INVISIBLE);
        activity.captureReviewCrop.setVisibility(View.INVISIBLE);
        activity.captureReviewDetails.setVisibility(View.INVISIBLE);
        // Everything is reset first so that values from a previous orientation don't stay applied
        // when a case below sets only some of them.
        activity.captureReview.setRotation(0f);
        layout.setRotation(0f);
        activity.captureReviewCrop.setRotation(0f);
        activity.captureReviewDetails.setRotation(0f);
        activity.captureReviewDetails.setTranslationY(0f);
        activity.captureReviewDetails.setTranslationX(0f);
        view.setRotation(0f);
        view.setTranslationY(0f);
        view.setTranslationX(0f);
        if(rotatingUi) {
            // These are the defaults for orientations without a case, such as 0; the cases below
            // replace them for 90 and 180.
            layout.setRotation(uiOrientation);
            activity.captureReviewCrop.setRotation(uiOrientation);
            switch (uiOrientation) {
                case 90:
                    activity.captureReview.setRotation(180);
                    layout.setRotation(-90f);
                    activity.captureReviewCrop.setRotation(-90f);
                    activity.captureReviewDetails.setRotation(-90f);
                    view.setRotation(-90f);
                    // A view rotated by 90 degrees turns about its centre, so it is shifted by
                    // half the width-height difference. A 300x100 view moves up 100 and right 100.
                    view.setTranslationY(-(view.getWidth() - view.getHeight()) / 2f);
                    view.setTranslationX(+(view.getWidth() - view.getHeight()) / 2f);
                    break;
                case 180:
                    activity.captureReview.setRotation(180);
                    layout.setRotation(0f);
                    activity.captureReviewCrop.setRotation(0f);
                    break;
                case 270:
                    // At 270 the layout and crop keep the 270 rotation set above; only the details
                    // and the text view are turned and shifted.
                    activity.captureReviewDetails.setRotation(-90f);
                    view.setRotation(-90f);
                    view.setTranslationY(-(view.getWidth() - view.getHeight()) / 2f);
                    view.setTranslationX(+(view.getWidth() - view.getHeight()) / 2f);
                    break;
            }
        }
        // Starting from zero scale and alpha makes the review grow in from its centre once the 400
        // ms delay has passed.
        activity.captureReview.setAlpha(0f);
        activity.captureReview.setScaleX(0f);
        activity.captureReview.setScaleY(0f);
        activity.captureReview.setVisibility(View.VISIBLE);
        activity.captureReview.animate().alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(400).withLayer().withEndAction(new Runnable() {
            @Override public void run() {
                // Removing the pending callback before posting keeps a single scheduled hide, so
                // each new review restarts the 4.5 s countdown.
                activity.backgroundHandler.removeCallbacks(activity.hideReviewRunnable);
                activity.backgroundHandler.postDelayed(activity.hideReviewRunnable, 4500);
            }
        }).start();
        // The preview frame fades in with the same delay and duration, keeping it in step with the
        // review.
        activity.previewFrame.setAlpha(0f);
        activity.previewFrame.setVisibility(View.VISIBLE);
        activity.previewFrame.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(400).withLayer().start();
    }
}
