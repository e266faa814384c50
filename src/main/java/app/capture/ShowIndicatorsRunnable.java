/*
 * Puts the live preview bitmap into the review overlay and shows the aim marker, crop guides and
 * capture details, each scaling or fading in over 200 ms. The aim point, in 0..1 coordinates, is
 * mapped into the rotated and possibly mirrored preview and passed to moveReviewMarker as an
 * offset from the centre. When the crop animation ends, hideReviewRunnable is rescheduled for 4.5
 * s later.
 */
package app.capture;

import static com.dranevo.shoot.ShootActivity.aimPoint;
import static com.dranevo.shoot.ShootActivity.moveReviewMarker;
import static com.dranevo.shoot.ShootActivity.previewRotation;
import static com.dranevo.shoot.ShootActivity.updateCaptureReview;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dranevo.shoot.ShootActivity;

public class ShowIndicatorsRunnable implements Runnable {
    public final ShootActivity activity;

    public ShowIndicatorsRunnable(ShootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // update captured image
        activity.captureReviewImage.setImageBitmap(activity.previewBitmap);
        activity.captureReviewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // position crop guides
        float aimX, aimY;
        boolean mirrored = activity.cameraController.isMirrored();
        // At rotation 0 without mirroring, x is flipped, so aim x 0.2 becomes 0.8. At 90 the axes
        // swap: unmirrored aim (0.2, 0.3) gives aimX 0.7 and aimY 0.8. Rotations other than 90,
        // 180 and 270 keep this default.
        aimX = mirrored ? aimPoint.x: 1f - aimPoint.x;
        aimY = aimPoint.y;
        switch(previewRotation) {
            case 90:
                aimX = mirrored ? aimPoint.y: 1f - aimPoint.y;
                aimY = 1f - aimPoint.x;
                break;
            case 180:
                aimX = mirrored ?1f -  aimPoint.x: aimPoint.x;
                aimY = 1f - aimPoint.y;
                break;
            case 270:
                aimX = mirrored ?1f - aimPoint.y : aimPoint.y;
                aimY = aimPoint.x;
                break;
        }
        // Subtracting 0.5 centres the range, so a centred aim point gives (0, 0) and the edges
        // give ±0.5.
        moveReviewMarker(activity, aimX - 0.5f, aimY - 0.5f);
        activity.captureReviewCrop.setScaleX(0);
        activity.captureReviewCrop.setScaleY(0);
        activity.captureReviewCrop.setVisibility(View.VISIBLE);
        activity.captureReviewCrop.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Removing the pending hide before posting keeps only one scheduled, and its 4.5 s
                // delay restarts here.
                activity.backgroundHandler.removeCallbacks(activity.hideReviewRunnable);
                activity.backgroundHandler.postDelayed(activity.hideReviewRunnable, 4500);
            }
        }).start();
        activity.captureReviewMarker.setScaleX(0);
        activity.captureReviewMarker.setScaleY(0);
        activity.captureReviewMarker.setVisibility(View.VISIBLE);
        activity.captureReviewMarker.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(200).start();

        // show capture details
        updateCaptureReview(activity, null);
        activity.captureReviewDetails.setAlpha(0f);
        activity.captureReviewDetails.setVisibility(View.VISIBLE);
        activity.captureReviewDetails.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(200).start();

    }
}
