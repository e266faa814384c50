/*
 * Stands in for camera2's DngCreator under Robolectric, whose writer is native (a no-op here): writeImage
 * writes a plain little-endian DNG of a RAW_SENSOR image (one image IFD, uncompressed 16-bit CFA samples,
 * black and white levels from the characteristics; exposure time, f-number and ISO from the capture result
 * as TIFF/EP tags, repeated in an Exif IFD for ExifInterface). No thumbnail, location or description.
 */
package stubs.device;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.BlackLevelPattern;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Build;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DngCreator.class)
public class DngCreatorStandIn {
  private static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5;
  /** CFAPattern for SENSOR_INFO_COLOR_FILTER_ARRANGEMENT RGGB, GRBG, GBRG, BGGR (0 red, 1 green, 2 blue). */
  private static final long[][] CFA = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};

  @RealObject private DngCreator creator;
  private CameraCharacteristics characteristics;
  private CaptureResult result;
  private int orientation = ExifInterface.ORIENTATION_NORMAL;

  @Implementation
  protected void __constructor__(CameraCharacteristics characteristics, CaptureResult result) {
    if (characteristics == null || result == null) throw new IllegalArgumentException("Null argument to DngCreator");
    this.characteristics = characteristics;
    this.result = result;
  }

  @Implementation
  protected DngCreator setOrientation(int orientation) {
    if (orientation < 0 || orientation > ExifInterface.ORIENTATION_ROTATE_270) throw new IllegalArgumentException();
    // Orientation 0 (undefined) is stored as 1 (normal) in this stub, whereas camera2's DngCreator
    // writes the TIFF/EP "unknown" orientation for it.
    this.orientation = Math.max(ExifInterface.ORIENTATION_NORMAL, orientation);
    return creator;
  }

  @Implementation
  protected void writeImage(OutputStream out, Image image) throws IOException {
    if (image.getFormat() != ImageFormat.RAW_SENSOR) throw new IllegalArgumentException("Unsupported image format");
    int width = image.getWidth(), height = image.getHeight();
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer samples = plane.getBuffer();
    byte[] strip = new byte[width * height * 2];
    for (int i = 0, row = plane.getRowStride(), pixel = plane.getPixelStride(); i < width * height; i++) {
      samples.get(samples.position() + i / width * row + i % width * pixel, strip, 2 * i, 2);
    }
    Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
    BlackLevelPattern black = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    Integer white = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
    Float aperture = result.get(CaptureResult.LENS_APERTURE);
    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
    Map<Integer, Entry> ifd = new TreeMap<>(), exif = new TreeMap<>();
    if (exposure != null) put(exif, 33434, RATIONAL, exposure / 1000, 1_000_000);
    if (aperture != null) put(exif, 33437, RATIONAL, Math.round(aperture * 100), 100);
    if (iso != null) put(exif, 34855, SHORT, iso);
    ifd.putAll(exif); // TIFF/EP has them in IFD 0; ExifInterface reads them from the Exif IFD
    put(ifd, 254, LONG, 0);
    put(ifd, 256, LONG, width);
    put(ifd, 257, LONG, height);
    put(ifd, 258, SHORT, 16);
    put(ifd, 259, SHORT, 1);
    put(ifd, 262, SHORT, 32803);
    text(ifd, 271, Build.MANUFACTURER);
    text(ifd, 272, Build.MODEL);
    put(ifd, 273, LONG, 0); // StripOffsets, set below
    put(ifd, 274, SHORT, orientation);
    put(ifd, 277, SHORT, 1);
    put(ifd, 278, LONG, height);
    put(ifd, 279, LONG, strip.length);
    put(ifd, 284, SHORT, 1);
    put(ifd, 33421, SHORT, 2, 2);
    put(ifd, 33422, BYTE, CFA[arrangement != null && arrangement < CFA.length ? arrangement : 0]);
    put(ifd, 34665, LONG, 0); // Exif IFD, set below
    put(ifd, 50706, BYTE, 1, 4, 0, 0);
    text(ifd, 50708, Build.MODEL + "-" + Build.MANUFACTURER + "-" + Build.BRAND);
    put(ifd, 50713, SHORT, 2, 2);
    put(ifd, 50714, LONG, black == null ? new long[4] : new long[] {black.getOffsetForIndex(0, 0),
        black.getOffsetForIndex(1, 0), black.getOffsetForIndex(0, 1), black.getOffsetForIndex(1, 1)});
    put(ifd, 50717, LONG, white != null ? white : 0xffff);
    int exifAt = 8 + length(ifd), stripAt = exifAt + length(exif);
    put(ifd, 273, LONG, stripAt);
    put(ifd, 34665, LONG, exifAt);
    ByteBuffer dng = ByteBuffer.allocate(stripAt + strip.length).order(ByteOrder.LITTLE_ENDIAN);
    dng.put(new byte[] {'I', 'I', 42, 0}).putInt(8);
    directory(dng, 8, ifd);
    directory(dng, exifAt, exif);
    out.write(dng.put(stripAt, strip).array());
  }

  @Implementation
  protected void close() {}

  /** An IFD entry; outside() is what its value takes after the directory (none when it fits), made even. */
  private record Entry(int type, int count, byte[] value) {
    int outside() { return value.length > 4 ? value.length + 1 & ~1 : 0; }
  }

  /** Little-endian values; RATIONAL ones as numerator, denominator pairs. */
  private static void put(Map<Integer, Entry> ifd, int tag, int type, long... values) {
    int size = type == SHORT ? 2 : type == LONG || type == RATIONAL ? 4 : 1;
    ByteBuffer value = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
    for (long v : values) {
      if (size == 1) value.put((byte) v);
      else if (size == 2) value.putShort((short) v);
      else value.putInt((int) v);
    }
    ifd.put(tag, new Entry(type, type == RATIONAL ? values.length / 2 : values.length, value.array()));
  }

  private static void text(Map<Integer, Entry> ifd, int tag, String text) {
    byte[] value = (text + "\0").getBytes(StandardCharsets.US_ASCII);
    ifd.put(tag, new Entry(ASCII, value.length, value));
  }

  /** Bytes of a directory with the values that do not fit in its entries, each at an even offset. */
  private static int length(Map<Integer, Entry> ifd) {
    int length = 2 + ifd.size() * 12 + 4;
    for (Entry entry : ifd.values()) length += entry.outside();
    return length;
  }

  /** Writes a directory (no next one) at the offset, the values that do not fit in its entries after it. */
  private static void directory(ByteBuffer dng, int at, Map<Integer, Entry> ifd) {
    int extra = at + 2 + ifd.size() * 12 + 4;
    dng.position(at).putShort((short) ifd.size());
    for (Map.Entry<Integer, Entry> e : ifd.entrySet()) {
      Entry entry = e.getValue();
      dng.putShort(e.getKey().shortValue()).putShort((short) entry.type).putInt(entry.count);
      if (entry.outside() == 0) dng.put(Arrays.copyOf(entry.value, 4));
      else dng.putInt(extra).put(extra, entry.value);
      extra += entry.outside();
    }
    dng.putInt(0);
  }
}
