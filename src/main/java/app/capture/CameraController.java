/*
 * Opens one camera through camera2 and keeps a single capture session whose repeating preview
 * request drives the screen, takes JPEG (and, where the sensor offers it, DNG) stills, records MP4
 * video and takes manual setting changes. connect() stores the camera's characteristics in a
 * static field, opens the device and calls createSession. When the session is configured,
 * createSession publishes the session and previewRequestBuilder together under requestLock and
 * starts the repeating request. Each setting change goes through change(), which edits
 * previewRequestBuilder under that lock and re-sends it. carry() copies those settings into still
 * requests and into sessions rebuilt when recording starts or stops. A generation counter, raised
 * by connect and release, makes callbacks from an older connection close their objects or drop
 * their results.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.dranevo.shoot.ShootActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Drives the camera through camera2: opens the current camera, keeps a preview session (preview
 * surface and a JPEG reader, plus the recorder's surface while recording), takes pictures, records
 * videos and applies the manual settings that overrides ask for.
 */
public class CameraController {
	private static final String TAG = "CameraController";

	/** The camera to open; ShootActivity keeps it in pref "cameraid". */
	public static String currentCameraId = "0";
	/**
	 * Static and shared by all instances; connect sets it before the camera opens, so the static
	 * queries below answer for the camera being opened, and they see null before the first
	 * connect.
	 */
	private static CameraCharacteristics characteristics;

	/** Settings carried over when a new repeating request replaces the old one. */
	private static final CaptureRequest.Key<?>[] CARRIED = {CaptureRequest.CONTROL_AE_MODE,
			CaptureRequest.CONTROL_AE_LOCK, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
			CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureRequest.SENSOR_SENSITIVITY, CaptureRequest.LENS_FOCUS_DISTANCE,
			CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_LOCK, CaptureRequest.FLASH_MODE,
			CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.CONTROL_AE_REGIONS};

	/**
	 * Guards session and previewRequestBuilder, which the caller's thread, the background
	 * handler's thread and the UI thread all read or change.
	 */
	public final Object requestLock = new Object();
	/**
	 * The live repeating request: null whenever no session is configured, and edits reach the
	 * camera only once updatePreview re-sends it.
	 */
	public CaptureRequest.Builder previewRequestBuilder;

	private final ShootActivity activity;
	private final CameraListener listener;
	private CameraDevice device;
	private CameraCaptureSession session;
	private ImageReader jpegReader;
	/** The DNG's source, on cameras that list the RAW capability; null elsewhere. */
	private ImageReader rawReader;
	private Size rawSize;
	private Surface previewSurface;
	private Size jpegSize;
	private boolean frontFacing;
	/**
	 * In degrees, 0 when the camera does not report it; used for the JPEG, thumbnail and DNG
	 * orientation, the recorder's hint and the aim-point mapping.
	 */
	private int sensorOrientation;
	/** Counts connect/release calls, so callbacks of a released camera are ignored. */
	private int generation;

	private boolean videoMode;
	/**
	 * Non-null from the moment recording is being set up until finishRecording; createSession and
	 * enableContinuousFocus test it to choose record settings.
	 */
	private MediaRecorder recorder;
	/**
	 * The open file of the recording in progress and its media entry; finishRecording closes the
	 * descriptor and clears both.
	 */
	private ParcelFileDescriptor recordingDescriptor;
	private MediaStoreHelper.CapturedMedia recordingMedia;

	/**
	 * Set when an AF start trigger is sent; cleared by cancel, manual focus, continuous focus and
	 * release.
	 */
	private boolean afLocked;
	/** The flash the overrides chose, as the CONTROL_AE_MODE (while AE runs) and FLASH_MODE it needs. */
	private int flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
	private int flashMode = CameraMetadata.FLASH_MODE_OFF;
	/**
	 * The last lens distance passed on, so each new value is reported once; release clears it so
	 * the first result after reconnecting is reported again.
	 */
	private Float lastFocusDistance;
	/**
	 * Last metered exposure (ns) and ISO from preview results, the starting values when manual
	 * exposure turns on; before any result they are 4 ms and ISO 100, and release keeps them.
	 */
	private long lastExposureTime = 4_000_000L;
	private int lastIso = 100;

	public interface CameraListener {
		void onCaptureSaveComplete(MediaStoreHelper.CapturedMedia media, int format);
		void onConnectionError(Exception e);
		/** On the UI thread when the lens reports a new manual distance; ShootActivity.focusDistance is set first. */
		void onFocusDistanceUpdated();
		void onCaptureFailed();
		void onConnected();
		void onCaptureStarted();
		void onCaptureCompleted(Bitmap thumbnail);
		/** For each preview frame result. */
		void onPreviewResult(long exposureTime, int iso, int focusProgress);
		void onRecordingStarted();
		void onRecordingStopped();
	}

	/**
	 * Only stores its collaborators; nothing opens until connect().
	 */
	public CameraController(ShootActivity activity, CameraListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	// ---------------------------------------------------------------- the current camera

	public static String getCurrentCameraId() {
		return currentCameraId;
	}

	/** Of the camera last opened; null before. */
	public static CameraCharacteristics getCurrentCharacteristics() {
		return characteristics;
	}

	public static boolean hasAutoFocus() {
		// E.g. AF modes {OFF} gives false and {OFF, AUTO} gives true; a minimum focus distance of
		// 0 marks a fixed lens and also gives false, while a missing minimum counts as focusable.
		int[] modes = characteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		Float minimum = characteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		return modes != null && (modes.length > 1 || (modes.length == 1 && modes[0] != CameraMetadata.CONTROL_AF_MODE_OFF))
				&& (minimum == null || minimum > 0f);
	}

	public static boolean supportsManualFocus() {
		// Needs both a positive minimum focus distance and the MANUAL_SENSOR capability; false
		// before any connect.
		Float minimum = characteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		return minimum != null && minimum > 0f && contains(characteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
				CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
	}

	public static boolean supportsEdgeOrNoiseOff() {
		// True when either processing step can be turned off; takePicture then turns off only the
		// ones each list contains.
		return contains(characteristic(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES), CameraMetadata.EDGE_MODE_OFF)
				|| contains(characteristic(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
				CameraMetadata.NOISE_REDUCTION_MODE_OFF);
	}

	private static <T> T characteristic(CameraCharacteristics.Key<T> key) {
		// Reads the static field once into a local, so a connect replacing it between the null
		// test and get cannot cause a null dereference.
		CameraCharacteristics c = characteristics;
		return c != null ? c.get(key) : null;
	}

	private static boolean contains(int[] values, int value) {
		// A null array, as when characteristics are missing, counts as not containing the value.
		if (values != null) {
			for (int v : values) {
				if (v == value) return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- connection

	/**
	 * Opens currentCameraId and starts the preview; listener.onConnected() once it runs, or
	 * listener.onConnectionError(e).
	 */
	public void connect() {
		// Reconnecting first releases the old camera, which also raises generation so its late
		// callbacks are ignored.
		if (device != null || jpegReader != null) {
			release();
		}
		// Every camera callback of this connection runs on this one handler's thread.
		final Handler handler = activity.backgroundHandler;
		// This connection's token; callbacks compare it with generation to tell whether a release
		// or a newer connect came after them.
		final int connection = ++generation;
		try {
			if (handler == null) {
				throw new IllegalStateException("No background handler (activity paused)");
			}
			CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
			final String id = currentCameraId;
			CameraCharacteristics c = manager.getCameraCharacteristics(id);
			characteristics = c;
			Integer facing = c.get(CameraCharacteristics.LENS_FACING);
			frontFacing = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
			Integer orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
			sensorOrientation = orientation != null ? orientation : 0;
			StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null) {
				throw new IllegalStateException("Camera " + id + " lists no stream configurations");
			}
			// The largest JPEG size by area, with no aspect-ratio constraint.
			jpegSize = largest(map.getOutputSizes(ImageFormat.JPEG), null);
			// A raw size only when the RAW capability is listed; a null rawSize keeps
			// createSession from making a raw reader.
			rawSize = contains(c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
					CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) ? largest(map.getOutputSizes(ImageFormat.RAW_SENSOR), null) : null;
			// The preview keeps the JPEG's aspect ratio when it can: with a 4000x3000 JPEG,
			// 1440x1080 (4:3) wins over a larger 1920x1080.
			activity.previewSize = largest(map.getOutputSizes(SurfaceTexture.class), jpegSize);
			Log.i(TAG, "Opening camera " + id + ": preview " + activity.previewSize + ", JPEG " + jpegSize);
			manager.openCamera(id, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					// Opened after a release or a newer connect: the device is closed and never
					// stored.
					if (connection != generation) {
						camera.close();
						return;
					}
					device = camera;
					try {
						// Nothing to carry on a first session, and not recording, so onConfigured
						// ends with listener.onConnected().
						createSession(null, false);
					} catch (CameraAccessException | RuntimeException e) {
						listener.onConnectionError(e);
					}
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					// Only the current device is cleared and reported; a device from an older
					// connection just closes.
					if (device == camera) {
						device = null;
						session = null;
						listener.onConnectionError(new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED,
								"Camera " + id + " disconnected"));
					}
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					if (device == camera) {
						device = null;
						session = null;
						listener.onConnectionError(new CameraAccessException(CameraAccessException.CAMERA_ERROR,
								"Camera " + id + " error " + error));
					}
				}
			}, handler);
		} catch (CameraAccessException | RuntimeException e) {
			// Failures before openCamera returns (no handler, no stream map, no output sizes,
			// access errors) are reported on the caller's thread.
			listener.onConnectionError(e);
		}
	}

	/**
	 * The largest size (by area), keeping to the aspect ratio of {@code ratio} when one of the sizes
	 * has it.
	 */
	private static Size largest(Size[] sizes, Size ratio) {
		// Empty or missing size lists fail here, which connect reports as a connection error.
		if (sizes == null || sizes.length == 0) {
			throw new IllegalStateException("No output sizes");
		}
		Size best = null;
		boolean bestMatches = false;
		for (Size size : sizes) {
			// Compares ratios by cross-multiplying in long, so 1440x1080 against 4000x3000 tests
			// 1440*3000 == 1080*4000 without rounding or int overflow.
			boolean matches = ratio != null
					&& (long) size.getWidth() * ratio.getHeight() == (long) size.getHeight() * ratio.getWidth();
			// A ratio match beats any non-match; between sizes that match equally the larger area
			// wins, and equal areas keep the earlier size. With ratio null nothing matches, so
			// this is plain largest-by-area.
			if (best == null || (matches && !bestMatches) || (matches == bestMatches
					&& (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight())) {
				best = size;
				bestMatches = matches;
			}
		}
		return best;
	}

	/**
	 * Replaces the session: preview surface, JPEG reader and (while recording) the recorder's
	 * surface, with a repeating request that keeps the settings of the last one. Then runs
	 * {@code recordingStarts} or tells the listener it is connected.
	 */
	private void createSession(final CaptureRequest.Builder carryFrom, final boolean recordingStarts)
			throws CameraAccessException {
		final Handler handler = activity.backgroundHandler;
		// Not incremented here; a release while the session configures makes onConfigured close
		// it.
		final int connection = generation;
		if (device == null || handler == null) {
			throw new IllegalStateException("Camera not open");
		}
		SurfaceTexture texture = activity.previewTexture.getSurfaceTexture();
		if (texture == null) {
			throw new IllegalStateException("Preview surface not available");
		}
		Size preview = activity.previewSize;
		// Set on each session so the texture's buffers follow the current previewSize.
		texture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
		// The preview surface and readers are reused across sessions; only release frees them.
		if (previewSurface == null) {
			previewSurface = new Surface(texture);
		}
		if (jpegReader == null) {
			// Up to two JPEGs can be held at once; each is closed as soon as its bytes are copied.
			jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
			jpegReader.setOnImageAvailableListener(this::onJpegAvailable, handler);
		}
		// A mutable list because the raw and recorder surfaces may be appended.
		List<Surface> outputs = new ArrayList<>(Arrays.asList(previewSurface, jpegReader.getSurface()));
		if (rawSize != null) {
			if (rawReader == null) {
				// The raw reader is always a session output on RAW cameras, but only stills taken
				// with the "raw" preference target it.
				rawReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 2);
			}
			outputs.add(rawReader.getSurface());
		}
		final CaptureRequest.Builder builder =
				device.createCaptureRequest(recorder != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
		builder.addTarget(previewSurface);
		if (recorder != null) {
			// The recorder's surface is both a session output and a target of the repeating
			// request, so every preview frame also goes to the recording.
			outputs.add(recorder.getSurface());
			builder.addTarget(recorder.getSurface());
		}
		if (carryFrom != null) {
			// Manual settings survive the switch between preview and recording sessions.
			carry(carryFrom, builder);
		}
		// Cleared before reconfiguring so change(), takePicture() and isSessionActive() see no
		// session until the new one is published, rather than using the one being replaced.
		synchronized (requestLock) {
			session = null;
			previewRequestBuilder = null;
		}
		device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(CameraCaptureSession configured) {
				if (connection != generation) {
					configured.close();
					return;
				}
				// Both are set together under the lock, so readers never see a session paired with
				// a stale builder.
				synchronized (requestLock) {
					session = configured;
					previewRequestBuilder = builder;
				}
				try {
					// The repeating request starts first, so frames are already flowing to the
					// recorder's surface when recorder.start() runs.
					updatePreview();
					if (recordingStarts) {
						recorder.start();
						listener.onRecordingStarted();
					} else if (carryFrom == null) {
						listener.onConnected();
					}
				} catch (CameraOverrideException | RuntimeException e) {
					// A recording that fails to start is discarded (finishRecording(false) deletes
					// its entry) and reported as a capture failure; any other failure is a
					// connection error.
					if (recordingStarts) {
						Log.e(TAG, "Unable to start recording", e);
						finishRecording(false);
						listener.onCaptureFailed();
					} else {
						listener.onConnectionError(e);
					}
				}
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession failed) {
				listener.onConnectionError(new CameraAccessException(CameraAccessException.CAMERA_ERROR,
						"Unable to configure the capture session"));
			}
		}, handler);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void carry(CaptureRequest.Builder from, CaptureRequest.Builder to) {
		synchronized (requestLock) {
			for (CaptureRequest.Key key : CARRIED) {
				Object value = from.get(key);
				if (value != null) {
					to.set(key, value);
				}
			}
			// Manual focus stays manual; automatic focus keeps the new template's mode.
			Integer afMode = from.get(CaptureRequest.CONTROL_AF_MODE);
			if (afMode != null && afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
				to.set(CaptureRequest.CONTROL_AF_MODE, afMode);
			}
		}
	}

	/** Closes the session, the camera, the reader and the recorder. */
	public void release() {
		// Raised first, so any callback of this connection still queued sees a mismatch and closes
		// or drops what it gets.
		generation++;
		if (recorder != null) {
			// A recording in progress is stopped and reported as saved before its session closes.
			finishRecording(true);
		}
		synchronized (requestLock) {
			if (session != null) {
				session.close();
			}
			session = null;
			previewRequestBuilder = null;
		}
		if (device != null) {
			device.close();
			device = null;
		}
		if (jpegReader != null) {
			jpegReader.close();
			jpegReader = null;
		}
		if (rawReader != null) {
			rawReader.close();
			rawReader = null;
		}
		if (previewSurface != null) {
			previewSurface.release();
			previewSurface = null;
		}
		// Per-connection state goes back to defaults: no AF lock, no reported distance, flash off
		// with auto exposure on.
		afLocked = false;
		lastFocusDistance = null;
		flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
		flashMode = CameraMetadata.FLASH_MODE_OFF;
	}

	/** Re-sends the repeating request from previewRequestBuilder. */
	public void updatePreview() throws CameraOverrideException {
		// Also called from change() while that already holds requestLock; Java monitors are
		// reentrant, so this nests.
		synchronized (requestLock) {
			if (session == null || previewRequestBuilder == null) {
				throw new CameraOverrideException("No camera session", new IllegalStateException("Camera not connected"));
			}
			try {
				// frameCallback receives each preview frame's result.
				session.setRepeatingRequest(previewRequestBuilder.build(), frameCallback, activity.backgroundHandler);
			} catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
				throw new CameraOverrideException("Unable to update the preview", e);
			}
		}
	}

	private final CameraCaptureSession.CaptureCallback frameCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
			Long exposure = result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
			Integer iso = result.get(TotalCaptureResult.SENSOR_SENSITIVITY);
			Float distance = result.get(TotalCaptureResult.LENS_FOCUS_DISTANCE);
			// Keeps the metered values so disableAutoExposure can start from them.
			if (exposure != null) lastExposureTime = exposure;
			if (iso != null) lastIso = iso;
			// Only the lens' answer to a manual distance is reported, on the UI thread, while that
			// distance is still the one asked for.
			final Float asked = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
			// Read on the background thread, then compared on the UI thread to drop results from a
			// released connection.
			final int connection = generation;
			// Reports only frames whose request had AF off and asked a distance, and only when the
			// lens reports a distance not yet passed on.
			if (distance != null && asked != null && Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AF_MODE))
					&& !distance.equals(lastFocusDistance)) {
				lastFocusDistance = distance;
				activity.runOnUiThread(() -> {
					synchronized (requestLock) {
						// Dropped if the camera was released or reconnected, or if the builder now
						// asks for a different distance, as when the user has moved on.
						if (connection != generation || previewRequestBuilder == null
								|| !asked.equals(previewRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE))) return;
					}
					activity.focusDistance = distance;
					listener.onFocusDistanceUpdated();
				});
			}
			Float minimum = characteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
			// Distance as a percentage of the minimum focus distance (the nearest, in diopters):
			// with a minimum of 10 and a distance of 2.5, progress is 25; clamped to 0..100, and 0
			// when either value is unknown or the lens is fixed.
			int progress = distance == null || minimum == null || minimum <= 0f ? 0
					: Math.max(0, Math.min(100, Math.round(100f * distance / minimum)));
			// Missing values are sent as 0.
			listener.onPreviewResult(exposure != null ? exposure : 0L, iso != null ? iso : 0, progress);
		}
	};

	public boolean isSessionActive() {
		synchronized (requestLock) {
			return session != null && previewRequestBuilder != null;
		}
	}

	public boolean isMirrored() {
		// The same value as isFrontFacing: the front camera is mirrored.
		return frontFacing;
	}

	public boolean isFrontFacing() {
		return frontFacing;
	}

	// ---------------------------------------------------------------- photos

	public void setVideoMode(boolean video) {
		videoMode = video;
	}

	public boolean inVideoMode() {
		return videoMode;
	}

	/**
	 * Takes a JPEG: listener.onCaptureStarted(), then once saved onCaptureCompleted(thumbnail) and
	 * onCaptureSaveComplete(media, ImageFormat.JPEG); onCaptureFailed() when it goes wrong.
	 */
	public void takePicture() {
		try {
			CaptureRequest.Builder builder;
			CameraCaptureSession current;
			// The still builder is made and filled under the lock, so it copies one consistent set
			// of preview settings.
			synchronized (requestLock) {
				current = session;
				if (current == null || previewRequestBuilder == null || jpegReader == null) {
					throw new IllegalStateException("Camera not connected");
				}
				builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				carry(previewRequestBuilder, builder);
			}
			// Only the JPEG reader (and the raw reader below) are targets; the preview surface
			// does not take this frame.
			builder.addTarget(jpegReader.getSurface());
			builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
			builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
			// With auto exposure off (manual ISO or shutter speed) the flash fires only when asked for this shot.
			if (!isAeEnabled() && flashAeMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
				builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
			}
			// The output override: "lowprocessing" turns edge enhancement and noise reduction off, "raw" adds a DNG.
			if (activity.preferences.getBoolean("lowprocessing", false)) {
				if (contains(characteristic(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES), CameraMetadata.EDGE_MODE_OFF)) {
					builder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_OFF);
				}
				if (contains(characteristic(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
						CameraMetadata.NOISE_REDUCTION_MODE_OFF)) {
					builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_OFF);
				}
			}
			// A DNG only when the preference is on and the camera has a raw reader.
			final ImageReader raw = activity.preferences.getBoolean("raw", false) ? rawReader : null;
			if (raw != null) {
				builder.addTarget(raw.getSurface());
			}
			// The JPEG arrives through onJpegAvailable whatever this callback does; the DNG waits
			// for onCaptureCompleted because DngCreator needs the frame's result.
			current.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureStarted(CameraCaptureSession s, CaptureRequest request, long timestamp, long frame) {
					listener.onCaptureStarted();
				}

				@Override
				public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
					if (raw != null) {
						saveDng(raw, result);
					}
				}

				@Override
				public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, CaptureFailure failure) {
					listener.onCaptureFailed();
				}
			}, activity.backgroundHandler);
		} catch (CameraAccessException | RuntimeException e) {
			Log.e(TAG, "Unable to take a picture", e);
			listener.onCaptureFailed();
		}
	}

	private void onJpegAvailable(ImageReader reader) {
		byte[] jpeg;
		// try-with-resources closes the image, freeing one of the reader's two slots.
		try (Image image = reader.acquireNextImage()) {
			// acquireNextImage gives null when no image is queued; then nothing is reported.
			if (image == null) return;
			// A JPEG image carries its whole compressed file in its single plane.
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			jpeg = new byte[buffer.remaining()];
			buffer.get(jpeg);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to read the JPEG", e);
			listener.onCaptureFailed();
			return;
		}
		MediaStoreHelper.CapturedMedia media =
				new MediaStoreHelper.CapturedMedia(activity, "image/jpeg", "IMG_" + timeStamp() + ".jpg");
		Bitmap thumbnail;
		try {
			// Both saving and decoding the thumbnail must succeed; either failure reports
			// onCaptureFailed and neither completion callback.
			media.saveToStorage(jpeg);
			thumbnail = thumbnail(jpeg);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to save the JPEG", e);
			listener.onCaptureFailed();
			return;
		}
		// The thumbnail goes out before the save-complete callback.
		listener.onCaptureCompleted(thumbnail);
		listener.onCaptureSaveComplete(media, ImageFormat.JPEG);
	}

	/** Saves the shot's raw frame as a DNG, as the JPEG is saved; onCaptureSaveComplete(media, RAW_SENSOR). */
	private void saveDng(ImageReader reader, TotalCaptureResult result) {
		MediaStoreHelper.CapturedMedia media =
				new MediaStoreHelper.CapturedMedia(activity, "image/x-adobe-dng", "IMG_" + timeStamp() + ".dng");
		// Both the raw image and the DngCreator are closed on every path.
		try (Image image = reader.acquireNextImage(); DngCreator dng = new DngCreator(characteristics, result)) {
			if (image == null) throw new IOException("No raw frame");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// sensorOrientation / 90 % 4 picks the EXIF orientation: 90 gives index 1, ROTATE_90;
			// 270 gives index 3, ROTATE_270.
			dng.setOrientation(new int[] {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
					ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270}[sensorOrientation / 90 % 4]);
			dng.writeImage(out, image);
			// The whole DNG is built in memory before it is stored.
			media.saveToStorage(out.toByteArray());
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to save the DNG", e);
			listener.onCaptureFailed();
			return;
		}
		listener.onCaptureSaveComplete(media, ImageFormat.RAW_SENSOR);
	}

	/** The picture scaled down to about 512 pixels on its longer side, turned upright. */
	private Bitmap thumbnail(byte[] jpeg) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, allocating no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the result would still be at least 512 pixels: for a
		// 4000-pixel side, 2 gives 2000 and 4 gives 1000, while 8 would give 500, so it stops at 4
		// and the thumbnail is about 1000 pixels long.
		while (longer / (options.inSampleSize * 2) >= 512) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		// A null bitmap, from an undecodable JPEG, is returned as is; orientation 0 needs no
		// rotation.
		if (bitmap == null || sensorOrientation % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(sensorOrientation);
		// Rotates by the sensor orientation, with filtering, into a new bitmap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static String timeStamp() {
		// Locale.US keeps the digits ASCII whatever the device's language.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	// ---------------------------------------------------------------- videos

	public boolean isRecording() {
		return recorder != null;
	}

	/**
	 * Records into a new "video/mp4" capture: a session with the recorder's surface, then
	 * listener.onRecordingStarted().
	 */
	public void startRecording() {
		// A second start while recording does nothing.
		if (recorder != null) return;
		CaptureRequest.Builder carryFrom;
		synchronized (requestLock) {
			// The current settings are read under the lock so the recording session carries them
			// over.
			carryFrom = previewRequestBuilder;
		}
		try {
			// With no configured session or device there is nothing to record from; this is
			// reported as a capture failure.
			if (carryFrom == null || device == null) {
				throw new IllegalStateException("Camera not connected");
			}
			recordingMedia = new MediaStoreHelper.CapturedMedia(activity, "video/mp4", "VID_" + timeStamp() + ".mp4");
			// Creates the media entry with no bytes before its descriptor is opened for the
			// recorder to write into.
			recordingMedia.saveToStorage(new byte[0]);
			recordingDescriptor = recordingMedia.openDescriptor();
			// The video has the preview's size, so the recorder's surface matches the preview
			// stream.
			Size size = activity.previewSize;
			recorder = new MediaRecorder(activity);
			// MediaRecorder needs this order: sources, then output format, then output file and
			// encoding parameters, then encoders, then prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(recordingDescriptor.getFileDescriptor());
			// 10 Mbit/s at 30 frames per second.
			recorder.setVideoEncodingBitRate(10_000_000);
			recorder.setVideoFrameRate(30);
			recorder.setVideoSize(size.getWidth(), size.getHeight());
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Marks the video with the sensor's orientation for players.
			recorder.setOrientationHint(sensorOrientation);
			recorder.prepare();
			// recorder.start() runs later, in onConfigured, once the repeating request targets the
			// recorder's surface.
			createSession(carryFrom, true);
		} catch (CameraAccessException | IOException | RuntimeException e) {
			Log.e(TAG, "Unable to start recording", e);
			finishRecording(false);
			listener.onCaptureFailed();
		}
	}

	/**
	 * Stops the recorder: listener.onRecordingStopped(), then onCaptureSaveComplete(media,
	 * MPEG_4), then back to the preview session.
	 */
	public void stopRecording() {
		if (recorder == null) return;
		// The recording is stopped and reported before the session is rebuilt without the
		// recorder's surface.
		finishRecording(true);
		CaptureRequest.Builder carryFrom;
		synchronized (requestLock) {
			// Still the recording session's builder, since finishRecording does not clear it, so
			// its settings carry back to the preview.
			carryFrom = previewRequestBuilder;
		}
		try {
			if (device != null) {
				// The preview session has no recorder, so it gets the preview template.
				createSession(carryFrom, false);
			}
		} catch (CameraAccessException | RuntimeException e) {
			listener.onConnectionError(e);
		}
	}

	/** Stops and frees the recorder; when {@code saved}, reports the recording. */
	private void finishRecording(boolean saved) {
		MediaRecorder stopping = recorder;
		// Cleared first, so isRecording is false and any session built from here on leaves the
		// recorder out.
		recorder = null;
		if (stopping != null) {
			synchronized (requestLock) {
				try {
					// Stops frames reaching the recorder's surface before the recorder stops.
					if (session != null) session.stopRepeating();
				} catch (CameraAccessException | IllegalStateException e) {
					Log.w(TAG, "Unable to stop the recording request", e);
				}
			}
			try {
				// Stopped only when keeping the file; MediaRecorder.stop() throws a
				// RuntimeException when no valid data was recorded, which is logged.
				if (saved) stopping.stop();
			} catch (RuntimeException e) {
				Log.w(TAG, "Recorder stopped with no data", e);
			}
			// reset then release frees the recorder whether or not it was stopped.
			stopping.reset();
			stopping.release();
		}
		if (recordingDescriptor != null) {
			try {
				recordingDescriptor.close();
			} catch (IOException e) {
				Log.w(TAG, "Unable to close the recording", e);
			}
			recordingDescriptor = null;
		}
		MediaStoreHelper.CapturedMedia media = recordingMedia;
		recordingMedia = null;
		// A discarded recording's entry is deleted only if one was created.
		if (!saved && media != null && (media.uri != null || media.file != null)) {
			media.delete();
		}
		// Reported only when a recorder was actually running; the format passed is MediaRecorder's
		// MPEG_4 constant, not an ImageFormat value.
		if (saved && stopping != null) {
			listener.onRecordingStopped();
			listener.onCaptureSaveComplete(media, MediaRecorder.OutputFormat.MPEG_4);
		}
	}

	// ---------------------------------------------------------------- settings

	private interface Change {
		/**
		 * Edits the builder in place; may throw its own CameraOverrideException, which change()
		 * lets through.
		 */
		void apply(CaptureRequest.Builder builder) throws CameraOverrideException;
	}

	/** Changes previewRequestBuilder under requestLock and re-sends it. */
	private void change(String what, Change change) throws CameraOverrideException {
		// Every setter goes through here, so editing the builder and re-sending it happen as one
		// step under the lock.
		synchronized (requestLock) {
			if (session == null || previewRequestBuilder == null) {
				throw new CameraOverrideException("No camera session for " + what,
						new IllegalStateException("Camera not connected"));
			}
			try {
				change.apply(previewRequestBuilder);
			} catch (IllegalArgumentException | IllegalStateException e) {
				throw new CameraOverrideException("Unable to set " + what, e);
			}
			updatePreview();
		}
	}

	/** A one-off request with the current settings plus an AF trigger, e.g. to lock or unlock focus. */
	private void triggerAutoFocus(CaptureRequest.Builder builder, int trigger) throws CameraOverrideException {
		try {
			builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
			// Only reached from change(), so the session is non-null and the lock is held.
			session.capture(builder.build(), null, activity.backgroundHandler);
			// Reset to IDLE so the repeating request that change() re-sends next does not trigger
			// again on every frame.
			builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
		} catch (CameraAccessException e) {
			throw new CameraOverrideException("Unable to trigger auto focus", e);
		}
	}

	/** The flash setting; auto exposure goes (back) on when {@code aeOn}, else keeps its state. */
	private void applyFlash(CaptureRequest.Builder b, boolean aeOn) {
		Integer aeMode = b.get(CaptureRequest.CONTROL_AE_MODE);
		// The AE mode is rewritten when auto exposure is wanted back, unset or already running;
		// under manual exposure only FLASH_MODE changes. E.g. setFlashAlways with AE off keeps AE
		// off, and takePicture then fires the flash with FLASH_MODE_SINGLE.
		if (aeOn || aeMode == null || aeMode != CameraMetadata.CONTROL_AE_MODE_OFF) {
			b.set(CaptureRequest.CONTROL_AE_MODE, flashAeMode);
		}
		b.set(CaptureRequest.FLASH_MODE, flashMode);
	}

	public void setFlashAlways() throws CameraOverrideException {
		// In "always" the AE routine fires the flash, so FLASH_MODE stays off.
		flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
		flashMode = CameraMetadata.FLASH_MODE_OFF;
		change("flash", b -> applyFlash(b, false));
	}

	public void setFlashOff() throws CameraOverrideException {
		flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
		flashMode = CameraMetadata.FLASH_MODE_OFF;
		change("flash", b -> applyFlash(b, false));
	}

	public void setFlashTorch() throws CameraOverrideException {
		flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
		// The torch is lit through FLASH_MODE with plain auto exposure.
		flashMode = CameraMetadata.FLASH_MODE_TORCH;
		change("flash", b -> applyFlash(b, false));
	}

	public void disableFlash() throws CameraOverrideException {
		setFlashOff();
	}

	/** Auto exposure back on, with the flash setting. */
	public void enableAutoExposure() throws CameraOverrideException {
		// With aeOn the AE mode becomes flashAeMode, so the chosen flash comes back with auto
		// exposure.
		change("auto exposure", b -> applyFlash(b, true));
	}

	public void setAwbMode(final int mode) throws CameraOverrideException {
		change("white balance", b -> b.set(CaptureRequest.CONTROL_AWB_MODE, mode));
	}

	public void applyManualFocus() throws CameraOverrideException {
		// Refused up front on fixed lenses or without the manual sensor capability.
		if (!supportsManualFocus()) {
			throw new CameraOverrideException("Manual focus not supported by camera " + currentCameraId,
					new UnsupportedOperationException("fixed focus"));
		}
		change("manual focus", b -> {
			// The lens stays at whatever LENS_FOCUS_DISTANCE the builder already holds.
			b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
			afLocked = false;
		});
	}

	/** In diopters, 0 (infinity) to LENS_INFO_MINIMUM_FOCUS_DISTANCE. */
	public void setFocusDistance(final float distance) throws CameraOverrideException {
		Float minimum = characteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		// With a minimum of 10 diopters, 12 becomes 10 and -1 becomes 0 (infinity); with no
		// minimum every value becomes 0.
		final float clamped = Math.max(0f, Math.min(minimum != null ? minimum : 0f, distance));
		change("focus distance", b -> b.set(CaptureRequest.LENS_FOCUS_DISTANCE, clamped));
	}

	public void enableContinuousFocus() throws CameraOverrideException {
		change("continuous focus", b -> {
			// No auto focus leaves AF off; while recording the video mode is chosen, otherwise the
			// picture mode.
			b.set(CaptureRequest.CONTROL_AF_MODE, !hasAutoFocus() ? CameraMetadata.CONTROL_AF_MODE_OFF
					: recorder != null ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
					: CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			afLocked = false;
		});
	}

	/** EV / CONTROL_AE_COMPENSATION_STEP steps. */
	public void setExposureCompensation(Rational ev) throws CameraOverrideException {
		Rational step = characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		// Refused when there is no value or no usable step size, so the division below never
		// divides by zero.
		if (ev == null || step == null || step.floatValue() == 0f) {
			throw new CameraOverrideException("No exposure compensation for " + ev,
					new IllegalArgumentException("no compensation step"));
		}
		// Rounded to whole steps: +1 EV with a step of 1/3 gives 3 steps.
		setExposureCompensationSteps(Math.round(ev.floatValue() / step.floatValue()));
	}

	public void setExposureCompensationSteps(int steps) throws CameraOverrideException {
		Range<Integer> range = characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		// Kept within the camera's range, e.g. 15 becomes 12 when the range is -12..12; unclamped
		// when no range is listed.
		final int clamped = range != null ? range.clamp(steps) : steps;
		change("exposure compensation", b -> b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, clamped));
	}

	/** Manual exposure, starting from the last metered exposure time and ISO. */
	public void disableAutoExposure() throws CameraOverrideException {
		change("manual exposure", b -> {
			b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
			// An exposure time or ISO already in the builder, from an earlier manual setting or
			// carried over, is kept; only missing ones take the last metered values.
			if (b.get(CaptureRequest.SENSOR_EXPOSURE_TIME) == null) b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, lastExposureTime);
			if (b.get(CaptureRequest.SENSOR_SENSITIVITY) == null) b.set(CaptureRequest.SENSOR_SENSITIVITY, lastIso);
		});
	}

	public void setIso(int iso) throws CameraOverrideException {
		Range<Integer> range = characteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
		// Clamped to the sensor's ISO range when it is listed.
		final int clamped = range != null ? range.clamp(iso) : iso;
		change("ISO", b -> b.set(CaptureRequest.SENSOR_SENSITIVITY, clamped));
	}

	/** In nanoseconds. */
	public void setExposureTime(long nanoseconds) throws CameraOverrideException {
		Range<Long> range = characteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
		final long clamped = range != null ? range.clamp(nanoseconds) : nanoseconds;
		change("exposure time", b -> {
			b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, clamped);
			// The frame lasts at least 33,333,333 ns, one frame at 30 fps; a longer exposure
			// lengthens it, e.g. 250 ms exposure gives a 250 ms frame.
			b.set(CaptureRequest.SENSOR_FRAME_DURATION, Math.max(clamped, 33_333_333L));
		});
	}

	public void lockAe() throws CameraOverrideException {
		change("AE lock", b -> b.set(CaptureRequest.CONTROL_AE_LOCK, true));
	}

	public void unlockAe() throws CameraOverrideException {
		change("AE unlock", b -> b.set(CaptureRequest.CONTROL_AE_LOCK, false));
	}

	public void lockAwb() throws CameraOverrideException {
		change("AWB lock", b -> b.set(CaptureRequest.CONTROL_AWB_LOCK, true));
	}

	public void unlockAwb() throws CameraOverrideException {
		change("AWB unlock", b -> b.set(CaptureRequest.CONTROL_AWB_LOCK, false));
	}

	/** Locks focus where auto focus has it (an AF trigger). */
	public void lockAf() throws CameraOverrideException {
		change("AF lock", b -> {
			// With AF off there is nothing to lock: no trigger is sent and afLocked stays as it
			// was.
			if (isAfEnabled(b)) {
				triggerAutoFocus(b, CameraMetadata.CONTROL_AF_TRIGGER_START);
				afLocked = true;
			}
		});
	}

	/** Cancels an AF lock or scan; auto focus goes on. */
	public void cancelAutoFocus() throws CameraOverrideException {
		change("AF cancel", b -> {
			// The cancel trigger goes only to a running AF, but the lock flag clears either way.
			if (isAfEnabled(b)) {
				triggerAutoFocus(b, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
			}
			afLocked = false;
		});
	}

	/**
	 * Meters and focuses around a normalised point of the preview (0..1 each way, as seen on the
	 * screen at the display's rotation, ShootActivity.previewRotation).
	 */
	public void setAimPoint(PointF point) throws CameraOverrideException {
		Rect active = characteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if (point == null || active == null) {
			throw new CameraOverrideException("No aim point", new IllegalStateException("no active array"));
		}
		// From the screen to the sensor: mirror the front camera, then undo the turn between sensor and display.
		float x = frontFacing ? 1f - point.x : point.x, y = point.y, sx, sy;
		// The turn between screen and sensor: sensor orientation plus previewRotation for the
		// front camera, minus for the back, kept non-negative by the added 360. E.g. a back sensor
		// at 90 with previewRotation 0 gives 90, mapping screen (x, y) to sensor (y, 1 - x).
		switch ((sensorOrientation + (frontFacing ? 1 : -1) * ShootActivity.previewRotation + 360) % 360) {
			case 90: sx = y; sy = 1f - x; break;
			case 180: sx = 1f - x; sy = 1f - y; break;
			case 270: sx = 1f - y; sy = x; break;
			default: sx = x; sy = y;
		}
		// The region is a square whose side is a fifth of the array's shorter side: 4000x3000
		// gives half 300 and a 600-pixel square.
		int half = Math.min(active.width(), active.height()) / 10;
		int cx = active.left + Math.round(sx * active.width()), cy = active.top + Math.round(sy * active.height());
		// Keeps the square inside the active array: on a 4000-wide array starting at 0, a centre
		// at 3900 gives left = min(3400, 3600) = 3400.
		int left = Math.max(active.left, Math.min(active.right - 2 * half, cx - half));
		int top = Math.max(active.top, Math.min(active.bottom - 2 * half, cy - half));
		final MeteringRectangle[] region = {new MeteringRectangle(left, top, 2 * half, 2 * half,
				MeteringRectangle.METERING_WEIGHT_MAX)};
		// A missing maximum is treated as allowing regions; 0 means the camera takes none, so that
		// region is not set.
		final Integer afRegions = characteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
		final Integer aeRegions = characteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
		change("aim point", b -> {
			if (afRegions == null || afRegions > 0) b.set(CaptureRequest.CONTROL_AF_REGIONS, region);
			if (aeRegions == null || aeRegions > 0) b.set(CaptureRequest.CONTROL_AE_REGIONS, region);
		});
	}

	// ---------------------------------------------------------------- state queries

	private static boolean isAfEnabled(CaptureRequest.Builder b) {
		Integer mode = b.get(CaptureRequest.CONTROL_AF_MODE);
		// An unset AF mode counts as off.
		return mode != null && mode != CameraMetadata.CONTROL_AF_MODE_OFF;
	}

	public boolean isAfEnabled() {
		synchronized (requestLock) {
			return previewRequestBuilder != null && isAfEnabled(previewRequestBuilder);
		}
	}

	public boolean isAfLocked() {
		// The flag alone is not enough: AF must also still be on in the current builder.
		return afLocked && isAfEnabled();
	}

	public boolean isAeEnabled() {
		synchronized (requestLock) {
			// No builder, no session: reported as off.
			if (previewRequestBuilder == null) return false;
			Integer mode = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
			return mode != null && mode != CameraMetadata.CONTROL_AE_MODE_OFF;
		}
	}

	public boolean isAeLocked() {
		return builderFlag(CaptureRequest.CONTROL_AE_LOCK);
	}

	public boolean isAwbLocked() {
		return builderFlag(CaptureRequest.CONTROL_AWB_LOCK);
	}

	private boolean builderFlag(CaptureRequest.Key<Boolean> key) {
		synchronized (requestLock) {
			// An unset key counts as unlocked.
			return previewRequestBuilder != null && Boolean.TRUE.equals(previewRequestBuilder.get(key));
		}
	}
}
