/*
 * Stands in for the media recorder (android.media.MediaRecorder and its encoders) under Robolectric,
 * replacing ShadowMediaRecorder: it keeps what it is told, checks the call order, gives a Surface that
 * counts the frames drawn into it while recording, and on stop() writes a plain text record of the
 * recording to its output (there is no encoder), so the saved video is not empty.
 */
package stubs.device;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each setter's value in public fields that tests can read, checks part of the recorder's
 * call order, and counts frames posted to its surface only between start() and stop().
 */
@Implements(MediaRecorder.class)
public class MediaRecorderStandIn {
  public int audioSource = -1, videoSource = -1, outputFormat = -1, audioEncoder = -1, videoEncoder = -1;
  public int width, height, frameRate, orientation, videoBitRate;
  public FileDescriptor outputDescriptor;
  public String outputPath;
  public boolean prepared, recording;
  public long startedAt, stoppedAt;
  private long startedElapsed;
  private FrameCountingSurface surface;

  @Implementation protected void setAudioSource(int source) { audioSource = source; }
  @Implementation protected void setVideoSource(int source) { videoSource = source; }
  /**
   * Unlike MediaRecorder, which throws IllegalStateException when an encoder is set before
   * setOutputFormat, this stub accepts it in any order.
   */
  @Implementation protected void setAudioEncoder(int encoder) { audioEncoder = encoder; }
  @Implementation protected void setVideoEncoder(int encoder) { videoEncoder = encoder; }
  @Implementation protected void setVideoFrameRate(int rate) { frameRate = rate; }
  @Implementation protected void setVideoEncodingBitRate(int bitRate) { videoBitRate = bitRate; }
  @Implementation protected void setOrientationHint(int degrees) { orientation = degrees; }
  @Implementation protected void setOutputFile(FileDescriptor fd) { outputDescriptor = fd; outputPath = null; }
  @Implementation protected void setOutputFile(String path) { outputPath = path; outputDescriptor = null; }

  @Implementation
  protected void setOutputFormat(int format) {
    if (audioSource < 0 && videoSource < 0) throw new IllegalStateException("setOutputFormat called before a source");
    outputFormat = format;
  }

  @Implementation
  protected void setVideoSize(int width, int height) {
    if (outputFormat < 0) throw new IllegalStateException("setVideoSize called before setOutputFormat");
    this.width = width;
    this.height = height;
  }

  @Implementation
  protected void prepare() throws IOException {
    if (outputDescriptor == null && outputPath == null) throw new IOException("No valid output file");
    if (outputFormat < 0) throw new IllegalStateException("prepare called before setOutputFormat");
    prepared = true;
  }

  @Implementation
  protected Surface getSurface() {
    if (!prepared || videoSource != MediaRecorder.VideoSource.SURFACE) {
      throw new IllegalStateException("getSurface needs a prepared recorder with VideoSource.SURFACE");
    }
    if (surface == null) surface = new FrameCountingSurface();
    return surface;
  }

  @Implementation
  protected void start() {
    if (!prepared || recording) throw new IllegalStateException("start called in an invalid state");
    recording = true;
    startedAt = System.currentTimeMillis();
    startedElapsed = SystemClock.elapsedRealtime();
    if (surface != null) surface.frames = 0;
  }

  @Implementation
  protected void stop() {
    // Stopping with no frames still succeeds here and writes a record with frames 0, whereas
    // MediaRecorder throws a RuntimeException when it received no valid data.
    if (!recording) throw new IllegalStateException("stop called in an invalid state");
    recording = false;
    stoppedAt = System.currentTimeMillis();
    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    String record = "Recording (MediaRecorder stand-in, no encoder)\n"
        + "format: " + (outputFormat == MediaRecorder.OutputFormat.MPEG_4 ? "MPEG_4" : "output format " + outputFormat) + "\n"
        + "video: source " + videoSource + ", encoder " + videoEncoder + ", " + width + "x" + height
        + ", " + frameRate + " fps, " + videoBitRate + " bit/s, orientation " + orientation + "\n"
        + "audio: source " + audioSource + ", encoder " + audioEncoder + "\n"
        + "started: " + time.format(new Date(startedAt)) + "\n"
        + "stopped: " + time.format(new Date(stoppedAt)) + "\n"
        + "duration: " + (SystemClock.elapsedRealtime() - startedElapsed) + " ms (device clock)\n"
        + "frames: " + (surface != null ? surface.frames : 0) + "\n";
    try {
      // A descriptor stays open: its owner closes it.
      OutputStream out = outputDescriptor != null ? new FileOutputStream(outputDescriptor) : new FileOutputStream(outputPath);
      out.write(record.getBytes(StandardCharsets.UTF_8));
      out.flush();
      if (outputDescriptor == null) out.close();
    } catch (IOException e) {
      throw new IllegalStateException("stop failed: unable to write the recording", e);
    }
  }

  @Implementation
  protected void reset() {
    audioSource = videoSource = outputFormat = audioEncoder = videoEncoder = -1;
    width = height = frameRate = orientation = videoBitRate = 0;
    outputDescriptor = null;
    outputPath = null;
    prepared = recording = false;
    if (surface != null) surface.release();
    surface = null;
  }

  /**
   * Release only resets here, so the recorder can be set up again, unlike a released
   * MediaRecorder.
   */
  @Implementation protected void release() { reset(); }

  /** The recorder's input: frames drawn into it while recording are counted. */
  private final class FrameCountingSurface extends Surface {
    private final Canvas canvas = new Canvas();
    volatile int frames;

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas c) {
      if (recording) frames++;
    }
  }
}
