/*
 * Finds the newest captured media item and decodes its thumbnail, then on the UI thread puts that
 * bitmap into the capture thumbnail view and animates the view into its new layout. A missing
 * capture or a failed decode leaves a null bitmap, which clears the image rather than stopping the
 * update. The video badge is shown only for a non-empty capture whose MIME type starts with
 * "video/".
 */
package app.capture;

import static com.dranevo.shoot.ShootActivity.TAG;
import static com.dranevo.shoot.ShootActivity.updateThumbnailLayout;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.dranevo.shoot.ShootActivity;

import java.io.IOException;

public class GalleryThumbnailRunnable implements Runnable {
    public final ShootActivity activity;

    public GalleryThumbnailRunnable(ShootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Bitmap thumbnail;
        // This runs off the UI thread. Reading the media store and decoding the thumbnail happen
        // here, and only the view changes are posted to the UI thread.
        // The rest reads this capture, not the field, which another update may change meanwhile.
        final MediaStoreHelper.CapturedMedia latestCapture = activity.latestCapture = MediaStoreHelper.getLatestCapture(activity);
        if(latestCapture != null) {
            try {
                thumbnail = latestCapture.getThumbnail();
            } catch(IOException ioe) {
                ioe.printStackTrace();
                thumbnail = null;
            }
        } else thumbnail = null;
        Log.d(TAG, "mGalleryThumbnailUpdate: mLatestCapture=" + activity.latestCapture + ", thumbnail="+ thumbnail);
        final Bitmap latestThumbnail = thumbnail;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.captureThumbnail.setImageBitmap(latestThumbnail);
                // The current scale and translation are read before updateThumbnailLayout
                // recomputes them. The values it sets become the animation targets, and the view
                // is put back where it was so it animates from there to them.
                float scaleX = activity.captureThumbnail.getScaleX();
                float scaleY = activity.captureThumbnail.getScaleY();
                float translationY = activity.captureThumbnail.getTranslationY();
                updateThumbnailLayout(activity, true);
                float targetScaleX = activity.captureThumbnail.getScaleX();
                float targetScaleY = activity.captureThumbnail.getScaleY();
                float targetTranslationY = activity.captureThumbnail.getTranslationY();
                activity.captureThumbnail.setAlpha(0f);
                activity.captureThumbnail.setScaleX(scaleX);
                activity.captureThumbnail.setScaleY(scaleY);
                activity.captureThumbnail.setTranslationY(translationY);
                activity.captureThumbnail.setVisibility(View.VISIBLE);
                // OvershootInterpolator with tension 1.5 lets scale and position pass their
                // targets briefly before settling, over 400 ms, while alpha goes from 0 to 1.
                activity.captureThumbnail.animate().alpha(1f).scaleX(targetScaleX).scaleY(targetScaleY).translationY(targetTranslationY).setInterpolator(new OvershootInterpolator(1.5f)).setDuration(400).setStartDelay(0).start();
                Log.d(TAG, "mLatestCapture: " + activity.latestCapture);
                activity.videoIcon.setVisibility(null != latestCapture && !latestCapture.isEmpty() && null != latestCapture.mimeType && latestCapture.mimeType.startsWith("video/") ? View.VISIBLE : View.GONE);
            }
        });
    }
}
