/*
 * Stands in for the native buffer queue behind android.media.ImageReader under Robolectric (replaces
 * ShadowImageReader): the camera stand-in hands the reader's Surface encoded buffers with offer();
 * acquireNextImage()/acquireLatestImage() give Images whose one plane holds those bytes (JPEG layout, or
 * RAW_SENSOR's 16-bit samples row after row), and the OnImageAvailableListener is told as the native side
 * tells it (postEventFromNative), on its handler.
 */
package stubs.device;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class ImageReaderStandIn {
  private static final int ACQUIRE_SUCCESS = 0, ACQUIRE_NO_BUFS = 1, ACQUIRE_MAX_IMAGES = 2;

  @RealObject private ImageReader reader;
  private final ArrayDeque<Object[]> queued = new ArrayDeque<>(); // {byte[] data, Long timestamp}
  private int acquired;
  private ReaderSurface surface;

  /** The reader behind a surface, or null when the surface is not an ImageReader's. */
  public static ImageReader readerOf(Surface surface) {
    return surface instanceof ReaderSurface ? ((ReaderSurface) surface).owner.reader : null;
  }

  /** Queues a buffer for the reader behind the surface (dropped when maxImages are held); false if none. */
  public static boolean offer(Surface surface, byte[] data, long timestamp) {
    if (!(surface instanceof ReaderSurface)) return false;
    ImageReaderStandIn me = ((ReaderSurface) surface).owner;
    synchronized (me.queued) {
      if (me.queued.size() + me.acquired >= me.reader.getMaxImages()) {
        Log.w("ImageReaderStandIn", "Buffer queue full, dropping a " + data.length + " byte buffer");
        return true;
      }
      me.queued.add(new Object[] {data, timestamp});
    }
    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
        ClassParameter.from(Object.class, new WeakReference<>(me.reader)));
    return true;
  }

  @Implementation
  protected Surface nativeGetSurface() {
    if (surface == null) surface = new ReaderSurface(this);
    return surface;
  }

  @Implementation
  protected int nativeImageSetup(Image image) {
    synchronized (queued) {
      if (acquired >= reader.getMaxImages()) return ACQUIRE_MAX_IMAGES;
      Object[] buffer = queued.poll();
      if (buffer == null) return ACQUIRE_NO_BUFS;
      acquired++;
      SurfaceImageStandIn shadow = Shadow.extract(image);
      shadow.data = (byte[]) buffer[0];
      ReflectionHelpers.setField(image, "mTimestamp", (Long) buffer[1]);
      return ACQUIRE_SUCCESS;
    }
  }

  @Implementation
  protected void nativeReleaseImage(Image image) {
    synchronized (queued) {
      acquired = Math.max(0, acquired - 1);
    }
  }

  @Implementation
  protected void nativeClose() {
    synchronized (queued) {
      queued.clear();
    }
  }

  /** The producer end; canvas drawing yields no image, only offer() does. */
  private static final class ReaderSurface extends Surface {
    final ImageReaderStandIn owner;
    private final Canvas canvas = new Canvas();

    ReaderSurface(ImageReaderStandIn owner) {
      this.owner = owner;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas c) {}
  }

  /** An image acquired from the reader: plane 0 holds the buffer's bytes. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class SurfaceImageStandIn {
    @RealObject private Image image;
    byte[] data = new byte[0];

    private ImageReader reader() {
      return ReflectionHelpers.getField(image, "this$0");
    }

    @Implementation
    protected int getFormat() {
      return reader().getImageFormat();
    }

    @Implementation
    protected int getWidth() {
      return reader().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return reader().getHeight();
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
      final ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
      final int pixelStride = getFormat() == ImageFormat.RAW_SENSOR ? 2 : 0, rowStride = pixelStride * getWidth();
      return new Image.Plane[] {new Image.Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
      }};
    }
  }
}
