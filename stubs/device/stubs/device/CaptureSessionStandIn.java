/*
 * Stands in for the camera's capture pipeline (camera2 CameraCaptureSessionImpl) under Robolectric. Each
 * request is a frame on its handler: onCaptureStarted, a plain frame drawn into each target (a JPEG
 * ImageReader gets a 640x480 JPEG with EXIF exposure time, f-number and ISO, a RAW_SENSOR one the same
 * picture as an RGGB mosaic of 16-bit samples), onCaptureCompleted with a TotalCaptureResult built from the
 * request. A repeating request makes a frame every FRAME_INTERVAL_MS (Robolectric clock) until replaced,
 * stopped or closed; a single capture takes CAPTURE_MS (so a burst, each capture asking the next, lets the
 * clock move). 3A: AE meters 1/250 s, ISO 100 (times 2^EV); manual time and ISO count with AE off;
 * continuous AF moves the lens halfway to the subject each frame (1 m, or 2 m..33 cm across the sensor with
 * an AF region); AF triggers lock or cancel.
 */
package stubs.device;

import static android.hardware.camera2.CameraMetadata.*;

import android.graphics.*;
import android.hardware.camera2.*;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.os.*;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSessionStandIn {
  public static final long FRAME_INTERVAL_MS = 250;
  public static final long CAPTURE_MS = 33;
  private static final long AUTO_EXPOSURE_NS = 4_000_000L;
  private static final int AUTO_ISO = 100;
  /** Request settings that results report back as asked. */
  private static final CaptureRequest.Key<?>[] ECHOED = {CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_AE_MODE,
      CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AE_LOCK,
      CaptureRequest.CONTROL_AWB_LOCK, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.FLASH_MODE,
      CaptureRequest.JPEG_ORIENTATION, CaptureRequest.JPEG_QUALITY};

  /** The last single capture asked of any session, as the device received it. */
  public static volatile CaptureRequest lastCapture;

  @RealObject private CameraCaptureSessionImpl session;
  private CameraDeviceStandIn device;
  private List<Surface> outputs;
  private CameraCaptureSession.StateCallback stateCallback;
  private Executor stateExecutor;
  private volatile boolean closed;
  private volatile Runnable repeating;
  private boolean dropping;
  private int sequence;
  private long frameNumber;

  void setUp(CameraDeviceStandIn device, List<Surface> outputs, CameraCaptureSession.StateCallback callback,
      Executor executor) {
    this.device = device;
    this.outputs = outputs;
    this.stateCallback = callback;
    this.stateExecutor = executor;
  }

  @Implementation
  protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
    Handler h = check(request, handler);
    int id = next();
    repeating = new Runnable() {
      @Override
      public void run() {
        // This stub never sends onCaptureSequenceCompleted or onCaptureSequenceAborted, for
        // repeating or single requests, while camera2 sends one of them when a sequence ends or is
        // stopped.
        if (repeating != this || closed) return;
        deliver(request, callback, id);
        h.postDelayed(this, FRAME_INTERVAL_MS);
      }
    };
    h.post(repeating);
    return id;
  }

  @Implementation
  protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
    int id = next();
    lastCapture = request;
    check(request, handler).postDelayed(() -> {
      if (!closed) deliver(request, callback, id);
    }, CAPTURE_MS);
    return id;
  }

  @Implementation
  protected void stopRepeating() {
    check(null, null);
    repeating = null;
  }

  @Implementation
  protected void abortCaptures() {
    // Only the repeating request stops here, and single captures already posted still deliver,
    // whereas camera2 discards pending captures, which may then fail.
    stopRepeating();
  }

  @Implementation
  protected void close() {
    if (closed) return;
    // Once closed is set, captures still in flight are dropped without callbacks and onClosed
    // comes straight away; camera2 completes such captures first and calls onClosed only after
    // them.
    closed = true;
    repeating = null;
    stateExecutor.execute(() -> stateCallback.onClosed(session));
  }

  private synchronized int next() {
    return ++sequence;
  }

  /** What camera2 checks: an open session, targets among its outputs, a looper to call back on. */
  private Handler check(CaptureRequest request, Handler handler) {
    if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
    for (Surface target : request != null ? request.getTargets() : List.<Surface>of()) {
      if (!outputs.contains(target)) throw new IllegalArgumentException("Surface not configured: " + target);
    }
    if (request == null || handler != null) return handler;
    if (Looper.myLooper() == null) throw new IllegalArgumentException("No handler given, and current thread has no looper!");
    return new Handler(Looper.myLooper());
  }

  private void deliver(CaptureRequest request, CaptureCallback callback, int id) {
    long frame, timestamp = SystemClock.elapsedRealtimeNanos();
    synchronized (this) {
      frame = ++frameNumber;
    }
    if (callback != null) callback.onCaptureStarted(session, request, timestamp, frame);
    TotalCaptureResult result = result(request, frame, id, timestamp);
    for (Surface target : request.getTargets()) {
      ImageReader reader = ImageReaderStandIn.readerOf(target);
      if (reader == null) {
        drawFrame(target, frame);
      } else if (reader.getImageFormat() == ImageFormat.JPEG) {
        ImageReaderStandIn.offer(target, jpeg(result), timestamp);
      } else if (reader.getImageFormat() == ImageFormat.RAW_SENSOR) {
        ImageReaderStandIn.offer(target, raw(result, reader.getWidth(), reader.getHeight()), timestamp);
      }
    }
    if (callback != null) callback.onCaptureCompleted(session, request, result);
  }

  /** A plain grey frame; a surface that cannot be locked (released; a SurfaceTexture's in NATIVE mode) drops it. */
  private void drawFrame(Surface surface, long frame) {
    try {
      Canvas canvas = surface.lockCanvas(null);
      canvas.drawColor(Color.rgb(96 + (int) (frame % 64), 96 + (int) (frame % 64), 96 + (int) (frame % 64)));
      surface.unlockCanvasAndPost(canvas);
    } catch (RuntimeException e) {
      if (!dropping) Log.d("CaptureSessionStandIn", "Frames dropped for " + surface + ": " + e);
      dropping = true;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private TotalCaptureResult result(CaptureRequest r, long frame, int id, long timestamp) {
    CameraCharacteristics c = device.characteristics();
    TotalCaptureResultBuilder b = TotalCaptureResultBuilder.newBuilder().setSequenceId(id);
    for (CaptureRequest.Key key : ECHOED) {
      Object value = r.get(key);
      if (value != null) b.set(new CaptureResult.Key(key.getName(), key.getNativeKey().getType()), value);
    }
    boolean aeOff = is(r.get(CaptureRequest.CONTROL_AE_MODE), CONTROL_AE_MODE_OFF)
        || is(r.get(CaptureRequest.CONTROL_MODE), CONTROL_MODE_OFF);
    Long exposure = r.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
    Integer iso = r.get(CaptureRequest.SENSOR_SENSITIVITY), steps = r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    Rational step = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    // AE reaches its metered values in the first frame and the precapture trigger is ignored, so
    // the SEARCHING and PRECAPTURE states that camera2 devices can report never occur here.
    if (!aeOff || exposure == null) {
      exposure = Math.round(AUTO_EXPOSURE_NS * Math.pow(2, steps != null && step != null ? steps * step.doubleValue() : 0));
    }
    if (!aeOff || iso == null) iso = AUTO_ISO;
    float[] apertures = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
    float[] focalLengths = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    b.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure).set(CaptureResult.SENSOR_SENSITIVITY, iso)
        .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
        .set(CaptureResult.LENS_APERTURE, apertures != null ? apertures[0] : 2f)
        .set(CaptureResult.LENS_FOCAL_LENGTH, focalLengths != null ? focalLengths[0] : 4f)
        .set(CaptureResult.CONTROL_AE_STATE, aeOff ? CONTROL_AE_STATE_INACTIVE
            : is(r.get(CaptureRequest.CONTROL_AE_LOCK), true) ? CONTROL_AE_STATE_LOCKED : CONTROL_AE_STATE_CONVERGED)
        .set(CaptureResult.CONTROL_AWB_STATE,
            is(r.get(CaptureRequest.CONTROL_AWB_LOCK), true) ? CONTROL_AWB_STATE_LOCKED : CONTROL_AWB_STATE_CONVERGED);
    focus(r, c, b);
    TotalCaptureResult result = b.build();
    ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", r);
    ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
    return result;
  }

  /** Moves the lens as the AF mode and trigger say; the lens position is the device's. */
  private void focus(CaptureRequest r, CameraCharacteristics c, TotalCaptureResultBuilder b) {
    Float minimum = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    Integer mode = r.get(CaptureRequest.CONTROL_AF_MODE), trigger = r.get(CaptureRequest.CONTROL_AF_TRIGGER);
    int state = CONTROL_AF_STATE_INACTIVE;
    synchronized (device) {
      if (minimum == null || minimum <= 0f) { // fixed focus
        device.focusDistance = 0f;
      } else if (mode == null || mode == CONTROL_AF_MODE_OFF) {
        Float asked = r.get(CaptureRequest.LENS_FOCUS_DISTANCE);
        if (asked != null) device.focusDistance = Math.max(0f, Math.min(minimum, asked));
        device.afLocked = false;
      } else {
        float subject = subject(r.get(CaptureRequest.CONTROL_AF_REGIONS), c);
        if (is(trigger, CONTROL_AF_TRIGGER_START)) device.focusDistance = subject;
        if (is(trigger, CONTROL_AF_TRIGGER_START) || is(trigger, CONTROL_AF_TRIGGER_CANCEL)) {
          device.afLocked = is(trigger, CONTROL_AF_TRIGGER_START);
        }
        // A START trigger locks in the same frame as FOCUSED_LOCKED; NOT_FOCUSED_LOCKED and the
        // ACTIVE_SCAN state that camera2 reports in AUTO and MACRO modes never occur here.
        if (device.afLocked) {
          state = CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (mode == CONTROL_AF_MODE_CONTINUOUS_PICTURE || mode == CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
          float lens = device.focusDistance + (subject - device.focusDistance) / 2f;
          device.focusDistance = Math.abs(subject - lens) < 0.01f ? subject : lens;
          state = device.focusDistance == subject ? CONTROL_AF_STATE_PASSIVE_FOCUSED : CONTROL_AF_STATE_PASSIVE_SCAN;
        }
      }
      b.set(CaptureResult.LENS_FOCUS_DISTANCE, device.focusDistance).set(CaptureResult.CONTROL_AF_STATE, state);
    }
  }

  /** The subject's distance in diopters at the AF region. */
  private static float subject(MeteringRectangle[] regions, CameraCharacteristics c) {
    Rect active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    if (regions == null || regions.length == 0 || active == null || active.width() == 0) return 1f;
    float across = (regions[0].getX() + regions[0].getWidth() / 2f - active.left) / active.width();
    return Math.round((0.5f + 2.5f * Math.max(0f, Math.min(1f, across))) * 100f) / 100f;
  }

  /** A 640x480 gradient, lighter with longer exposure or higher ISO, as JPEG with EXIF from the result. */
  private byte[] jpeg(TotalCaptureResult result) {
    long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
    int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
    Byte quality = result.get(CaptureResult.JPEG_QUALITY);
    Integer orientation = result.get(CaptureResult.JPEG_ORIENTATION);
    int[] ends = gradient(result);
    Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint();
    paint.setShader(new LinearGradient(0, 0, 0, 480, ends[0], ends[1], Shader.TileMode.CLAMP));
    new Canvas(bitmap).drawRect(0, 0, 640, 480, paint);
    File file = null;
    try {
      file = File.createTempFile("capture", ".jpg");
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality != null ? quality : 95, out);
      }
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, Double.toString(exposure / 1e9));
      exif.setAttribute(ExifInterface.TAG_F_NUMBER, Float.toString(result.get(CaptureResult.LENS_APERTURE)));
      exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, Integer.toString(iso));
      exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Math.round(result.get(CaptureResult.LENS_FOCAL_LENGTH) * 100) + "/100");
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation == null ? 1 : new int[] {1, 6, 3, 8}[orientation / 90 % 4]));
      exif.saveAttributes();
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new IllegalStateException("Unable to encode the JPEG", e);
    } finally {
      if (file != null) file.delete();
      bitmap.recycle();
    }
  }

  /** The same gradient as a RAW_SENSOR frame: RGGB, little-endian 16-bit samples from black to white level. */
  private byte[] raw(TotalCaptureResult result, int width, int height) {
    CameraCharacteristics c = device.characteristics();
    Integer white = c.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    BlackLevelPattern black = c.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    int[] ends = gradient(result);
    ByteBuffer out = ByteBuffer.allocate(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int y = 0; y < height; y++) {
      float t = (y + 0.5f) / height;
      for (int x = 0; x < width; x++) {
        int shift = y % 2 == 0 ? (x % 2 == 0 ? 16 : 8) : (x % 2 == 0 ? 8 : 0); // R G / G B
        float v = ((ends[0] >> shift & 0xff) * (1 - t) + (ends[1] >> shift & 0xff) * t) / 255f;
        int floor = black != null ? black.getOffsetForIndex(x % 2, y % 2) : 0;
        out.putShort((short) Math.round(floor + v * ((white != null ? white : 1023) - floor)));
      }
    }
    return out.array();
  }

  /** The frame's top and bottom colours, lighter with longer exposure or higher ISO. */
  private static int[] gradient(TotalCaptureResult result) {
    long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
    int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
    float gain = (float) Math.max(0.25, Math.min(2, Math.sqrt(exposure * (double) iso / (AUTO_EXPOSURE_NS * AUTO_ISO))));
    return new int[] {rgb(90, 150, 220, gain), rgb(210, 190, 140, gain)};
  }

  private static int rgb(int r, int g, int b, float gain) {
    return Color.rgb((int) Math.min(255, r * gain), (int) Math.min(255, g * gain), (int) Math.min(255, b * gain));
  }

  private static boolean is(Object value, Object expected) {
    return expected.equals(value);
  }
}
