/*
 * Stands in for the kernel's dup(2) (native libcore.io.Linux.dup, which Robolectric leaves returning null)
 * on Robolectric's ShadowLinux: android.media.ExifInterface(FileDescriptor) dups the descriptor it is
 * given, as CameraCallbackHandler does to read a saved photo's EXIF. The copy is the same open file,
 * opened again through /proc/self/fd (needs --add-opens java.base/java.io for the descriptor's number).
 */
package stubs.device;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DupStandIn extends ShadowLinux {
  @Implementation
  protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
    try {
      File file = new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
      // Unlike dup(2), the copy has its own file offset, starting at 0, not one shared with fd.
      return new RandomAccessFile(file, file.canWrite() ? "rw" : "r").getFD();
    } catch (IOException | RuntimeException e) {
      throw new ErrnoException("dup", OsConstants.EBADF, e);
    }
  }
}
