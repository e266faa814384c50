/*
 * Stands in for the phone's hardware under Robolectric: back camera "0" and front camera "1" registered
 * with ShadowCameraManager, with plain characteristics of a mid-range phone (4000x3000 sensor, f/1.8,
 * 4.25 mm; the back one also gives 640x480 RAW_SENSOR frames, RGGB, 10-bit), and the media store provider
 * (MediaStoreStandIn). The camera answers through the shadows listed in
 * src/test/resources/robolectric.properties.
 */
package stubs.device;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.BlackLevelPattern;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import java.util.Arrays;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static android.hardware.camera2.CameraCharacteristics.*;

/**
 * Builds shadow camera characteristics from four arguments and registers a back camera with
 * autofocus, flash and RAW (10 diopters) and a fixed-focus front camera with neither, adding them
 * to the CameraManager shadow only while camera "0" is not yet listed, before installing the media
 * store.
 */
public final class DeviceStandIns {
  /**
   * HAL formats as StreamConfigurationMap keeps them: JPEG is BLOB, PRIVATE (SurfaceTexture) IMPL_DEFINED,
   * RAW_SENSOR RAW16.
   */
  private static final int HAL_RAW16 = 0x20, HAL_BLOB = 0x21, HAL_IMPLEMENTATION_DEFINED = 0x22;

  private DeviceStandIns() {}

  /** Registers the cameras (once per test) and the media store provider. */
  public static void install(Context context) {
    CameraManager manager = context.getSystemService(CameraManager.class);
    ShadowCameraManager cameras = Shadow.extract(manager);
    try {
      if (!Arrays.asList(manager.getCameraIdList()).contains("0")) {
        cameras.addCamera("0", camera(LENS_FACING_BACK, 90, 10f, true));
        cameras.addCamera("1", camera(LENS_FACING_FRONT, 270, 0f, false));
      }
    } catch (CameraAccessException e) {
      throw new IllegalStateException(e);
    }
    MediaStoreStandIn.install(context);
  }

  /** A camera; a minimum focus distance of 0 diopters means fixed focus. */
  public static CameraCharacteristics camera(int facing, int orientation, float minimumFocus, boolean flash) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(c);
    boolean autoFocus = minimumFocus > 0f, raw = facing == LENS_FACING_BACK;
    s.set(LENS_FACING, facing);
    s.set(SENSOR_ORIENTATION, orientation);
    s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    s.set(REQUEST_AVAILABLE_CAPABILITIES, Arrays.copyOf(new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
        REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
        REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS, REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE,
        REQUEST_AVAILABLE_CAPABILITIES_RAW}, raw ? 6 : 5)); // RAW on the back only
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(HAL_BLOB, new Size(4000, 3000))
        .addOutputSize(HAL_BLOB, new Size(1920, 1080))
        .addOutputSize(HAL_IMPLEMENTATION_DEFINED, new Size(1920, 1440))
        .addOutputSize(HAL_IMPLEMENTATION_DEFINED, new Size(1440, 1080))
        .addOutputSize(HAL_IMPLEMENTATION_DEFINED, new Size(1920, 1080));
    if (raw) { // what a DNG needs; frames as small as the stand-in's JPEGs
      map.addOutputSize(HAL_RAW16, new Size(640, 480));
      s.set(SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
      s.set(SENSOR_INFO_WHITE_LEVEL, 1023);
      s.set(SENSOR_BLACK_LEVEL_PATTERN, new BlackLevelPattern(new int[] {64, 64, 64, 64}));
    }
    s.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
    s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
    s.set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
    s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4032, 3024));
    s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(16, 12, 4016, 3012));
    s.set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(125_000L, 1_000_000_000L));
    s.set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
    s.set(SENSOR_MAX_ANALOG_SENSITIVITY, 800);
    s.set(LENS_INFO_AVAILABLE_APERTURES, new float[] {1.8f});
    s.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.25f});
    s.set(LENS_INFO_AVAILABLE_FILTER_DENSITIES, new float[] {0f});
    s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, minimumFocus);
    s.set(LENS_INFO_HYPERFOCAL_DISTANCE, autoFocus ? 0.2f : 0.5f);
    s.set(LENS_INFO_FOCUS_DISTANCE_CALIBRATION, autoFocus
        ? LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED : LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED);
    s.set(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, autoFocus
        ? new int[] {LENS_OPTICAL_STABILIZATION_MODE_OFF, LENS_OPTICAL_STABILIZATION_MODE_ON}
        : new int[] {LENS_OPTICAL_STABILIZATION_MODE_OFF});
    s.set(CONTROL_AF_AVAILABLE_MODES, autoFocus
        ? new int[] {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_MACRO,
            CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE}
        : new int[] {CONTROL_AF_MODE_OFF});
    s.set(CONTROL_AE_AVAILABLE_MODES, flash
        ? new int[] {CONTROL_AE_MODE_OFF, CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH,
            CONTROL_AE_MODE_ON_ALWAYS_FLASH, CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE}
        : new int[] {CONTROL_AE_MODE_OFF, CONTROL_AE_MODE_ON});
    s.set(CONTROL_AWB_AVAILABLE_MODES, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
    s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
    s.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
    s.set(CONTROL_MAX_REGIONS_AE, 1);
    s.set(CONTROL_MAX_REGIONS_AF, autoFocus ? 1 : 0);
    s.set(CONTROL_MAX_REGIONS_AWB, 0);
    s.set(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
        new int[] {CONTROL_VIDEO_STABILIZATION_MODE_OFF, CONTROL_VIDEO_STABILIZATION_MODE_ON});
    s.set(FLASH_INFO_AVAILABLE, flash);
    s.set(EDGE_AVAILABLE_EDGE_MODES, new int[] {EDGE_MODE_OFF, EDGE_MODE_FAST, EDGE_MODE_HIGH_QUALITY});
    s.set(NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
        new int[] {NOISE_REDUCTION_MODE_OFF, NOISE_REDUCTION_MODE_FAST, NOISE_REDUCTION_MODE_HIGH_QUALITY});
    return c;
  }
}
