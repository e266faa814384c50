/*
 * Stands in for the camera device (camera2 CameraDeviceImpl) under Robolectric, on Robolectric's own shadow:
 * request templates with the usual 3A defaults, and sessions that configure at once and answer through
 * CaptureSessionStandIn. A new session closes the one before, as camera2 does; so does closing the device.
 */
package stubs.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {
  @RealObject private CameraDeviceImpl device;
  private CameraCaptureSessionImpl current;
  /** The lens position (diopters) and whether AF holds it, kept across sessions. */
  float focusDistance;
  boolean afLocked;

  CameraCharacteristics characteristics() {
    return ReflectionHelpers.getField(device, "mCharacteristics");
  }

  @Implementation
  @Override
  protected CaptureRequest.Builder createCaptureRequest(int template) {
    CaptureRequest.Builder b = super.createCaptureRequest(template);
    Float minimumFocus = characteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    boolean manual = template == CameraDevice.TEMPLATE_MANUAL;
    b.set(CaptureRequest.CONTROL_MODE, manual ? CameraMetadata.CONTROL_MODE_OFF : CameraMetadata.CONTROL_MODE_AUTO);
    b.set(CaptureRequest.CONTROL_AE_MODE, manual ? CameraMetadata.CONTROL_AE_MODE_OFF : CameraMetadata.CONTROL_AE_MODE_ON);
    b.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
    // TEMPLATE_MANUAL turns off AE and AF here but leaves AWB on auto, whereas camera2 documents
    // the manual template as disabling all three.
    b.set(CaptureRequest.CONTROL_AF_MODE, manual || minimumFocus == null || minimumFocus == 0f
        ? CameraMetadata.CONTROL_AF_MODE_OFF
        : template == CameraDevice.TEMPLATE_RECORD ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
    b.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
    b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template); // TEMPLATE_* and CAPTURE_INTENT_* share values
    if (template == CameraDevice.TEMPLATE_STILL_CAPTURE) {
      b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
    }
    return b;
  }

  @Implementation
  @Override
  protected void createCaptureSession(
      List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
      throws CameraAccessException {
    checkIfCameraClosedOrInError();
    Handler h = handler != null ? handler : new Handler(Looper.myLooper());
    open(outputs, callback, h::post);
  }

  @Implementation
  @Override
  protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
    checkIfCameraClosedOrInError();
    List<Surface> outputs = new ArrayList<>();
    for (OutputConfiguration output : config.getOutputConfigurations()) {
      outputs.addAll(output.getSurfaces());
    }
    // Only the surfaces are taken from the SessionConfiguration; its session type and session
    // parameters are ignored here, while camera2 applies them.
    open(outputs, config.getStateCallback(), config.getExecutor());
  }

  private void open(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Executor executor) {
    closeSession();
    CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
    ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
    ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
    CaptureSessionStandIn shadow = Shadow.extract(session);
    shadow.setUp(this, new ArrayList<>(outputs), callback, executor);
    current = session;
    // Configuration never fails here, and onConfigured follows for any outputs, where camera2 can
    // report onConfigureFailed.
    executor.execute(() -> callback.onConfigured(session));
  }

  private void closeSession() {
    if (current != null) {
      current.close();
      current = null;
    }
  }

  @Implementation
  @Override
  protected void close() {
    closeSession();
    super.close();
  }
}
