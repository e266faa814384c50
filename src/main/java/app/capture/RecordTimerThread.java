/*
 * Rewrites the recording indicator about once a second until interrupted, posting each update to
 * the UI thread. Each update rebuilds a styled dot, the record label and the elapsed time.
 */
package app.capture;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.dranevo.shoot.CameraCallbackHandler;
import com.dranevo.shoot.le.R;

public class RecordTimerThread extends Thread{
	public final CameraCallbackHandler host;
	public RecordTimerThread(CameraCallbackHandler h){host = h;}
	@Override
	public void run() {try{
		 // An interrupt during sleep throws InterruptedException, caught outside the loop, which
		 // ends the thread; an interrupt between sleeps stops the loop check.
		 while(!isInterrupted()) {
			 host.activity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 // Elapsed whole seconds since recordingStartTime, split into h:mm:ss; e.g. 3725
					 // seconds shows as 1:02:05.
					 int d = (int)((SystemClock.elapsedRealtime() - host.activity.recordingStartTime)/1000);
					 int h = d/3600; d -= h*60*60;
					 int m = d/60; d -= m*60;
					 int s = d;
					 
					 SpannableStringBuilder text = new SpannableStringBuilder();
					 // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style on the dot alone.
					 text.append("\u25cf", new TextAppearanceSpan(host.activity.getApplicationContext(),
							 R.style.TextAppearance_ExposureDetails_Rec), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
					 	.append(" ").append(host.activity.getString(R.string.details_rec)).append("\n");
					 // Hours are unpadded; minutes and seconds get a leading zero below 10.
					 text.append((h)+((m<10)?":0":":")+m+((s<10)?":0":":")+s);
					 host.activity.infoText.setText(text);
				 }
			 });
			 sleep(1000);
		 }
		} catch (InterruptedException e) {}
	}
}
