/*
 * Pinch listener that only logs the detector's scale factor at the start, during and at the end of
 * a gesture, tagged with AutoFitTextureView's name; the constructor ignores its view argument.
 */
package app.capture;

import android.util.Log;
import android.view.ScaleGestureDetector;

import com.dranevo.shoot.AutoFitTextureView;

public class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    public ZoomGestureListener(AutoFitTextureView autoFitTextureView) {

    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Log.d(AutoFitTextureView.class.getSimpleName(), "onScale(): " + scaleGestureDetector.getScaleFactor());
        // Returning true marks the event handled, so the next factor is measured from this event
        // rather than accumulated.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Log.d(AutoFitTextureView.class.getSimpleName(), "onScaleBegin(): " + scaleGestureDetector.getScaleFactor());
        return true ;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Log.d(AutoFitTextureView.class.getSimpleName(), "onScaleEnd(): " + scaleGestureDetector.getScaleFactor());
    }

}
