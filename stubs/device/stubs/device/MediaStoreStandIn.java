/*
 * Stands in for the system media store (android.provider.MediaStore, authority "media") under Robolectric, so
 * that app.capture.MediaStoreHelper runs unchanged on SDK 29+. One SQLite table "files" (db in the cache dir)
 * and one file per row at <filesDir>/media/<_id>. Uris: content://media/<volume>/images/media[/id],
 * .../video/media[/id], .../file[/id]; a collection sees the rows of its kind (by mime_type), an item uri adds _id.
 * date_added is in seconds but strictly increasing per insert, so "date_added DESC" puts the newest row first even
 * under Robolectric's paused clock. Thumbnails (ContentResolver.loadThumbnail -> openTypedAssetFile with
 * EXTRA_SIZE): images are decoded with BitmapFactory and scaled down; videos have no frame decoder here and get a
 * plain 64x36 grey placeholder. Register it with install(context) in every test (Robolectric forgets providers).
 * Needs: --add-opens java.base/java.io=ALL-UNNAMED (closing any ParcelFileDescriptor), and GraphicsMode NATIVE for
 * loadThumbnail (SDK 35's ImageDecoder fd path has no LEGACY shadow).
 */
package stubs.device;

import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.*;
import java.util.List;
import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
  private static final String[] COLUMNS = {"_display_name", "mime_type", "relative_path"};
  private static MediaStoreStandIn last;
  private SQLiteDatabase db;

  /** Registers the stand-in for authority "media"; every getContentResolver() call on "media" reaches it. */
  public static synchronized MediaStoreStandIn install(Context context) {
    if (last != null) last.db.close(); // the one of an earlier test (Robolectric drops providers after each test)
    return last = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
  }

  @Override public boolean onCreate() {
    db = SQLiteDatabase.openOrCreateDatabase(new File(getContext().getCacheDir(), "media.db"), null);
    db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
        + " mime_type TEXT, relative_path TEXT, date_added INTEGER, _data TEXT, _size INTEGER)");
    return true;
  }

  /** The WHERE clause for a uri plus the caller's selection; args are the item id (if any) then the caller's. */
  private String where(Uri uri, String selection, String[] args, List<String> out) {
    List<String> seg = uri.getPathSegments();
    String kind = seg.size() > 1 ? seg.get(1) : "file", last = uri.getLastPathSegment(), w = "1";
    if (kind.equals("images")) w = "mime_type LIKE 'image/%'";
    else if (kind.equals("video")) w = "mime_type LIKE 'video/%'";
    if (last != null && last.matches("\\d+")) { w += " AND _id=?"; out.add(last); }
    if (selection != null && !selection.isEmpty()) w += " AND (" + selection + ")";
    if (args != null) out.addAll(List.of(args));
    return w;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try (Cursor c = db.rawQuery("SELECT _id, _data FROM files", null)) { // keep _size in step with the files
      while (c.moveToNext())
        db.execSQL("UPDATE files SET _size=? WHERE _id=?", new Object[] {new File(c.getString(1)).length(), c.getLong(0)});
    }
    List<String> a = new java.util.ArrayList<>();
    String w = where(uri, selection, args, a);
    return db.query("files", projection, w, a.toArray(new String[0]), null, null, sort);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues();
    // Only these three columns are kept here. Columns such as is_pending or date_taken, which the
    // system's store accepts on insert, are dropped.
    for (String k : COLUMNS) if (values != null && values.containsKey(k)) row.put(k, values.getAsString(k));
    String path = row.getAsString("relative_path"); // kept ending in "/", as the system's store keeps it
    if (path != null && !path.endsWith("/")) row.put("relative_path", path + "/");
    if (row.get("mime_type") == null && row.get("_display_name") != null) row.put("mime_type",
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(row.getAsString("_display_name"))));
    long now = System.currentTimeMillis() / 1000;
    long max = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(date_added), 0) FROM files", null);
    row.put("date_added", Math.max(now, max + 1));
    row.put("_size", 0);
    long id = db.insert("files", null, row);
    if (id < 0) return null;
    File f = new File(new File(getContext().getFilesDir(), "media"), Long.toString(id));
    try {
      f.getParentFile().mkdirs();
      new FileOutputStream(f).close();
    } catch (IOException e) {
      db.delete("files", "_id=" + id, null);
      throw new IllegalStateException("cannot create " + f, e);
    }
    db.execSQL("UPDATE files SET _data=? WHERE _id=?", new Object[] {f.getPath(), id});
    return ContentUris.withAppendedId(uri, id);
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    List<String> a = new java.util.ArrayList<>();
    return db.update("files", values, where(uri, selection, args, a), a.toArray(new String[0]));
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    List<String> a = new java.util.ArrayList<>();
    String w = where(uri, selection, args, a);
    String[] wa = a.toArray(new String[0]);
    try (Cursor c = db.query("files", new String[] {"_data"}, w, wa, null, null, null)) {
      while (c.moveToNext()) if (c.getString(0) != null) new File(c.getString(0)).delete();
    }
    return db.delete("files", w, wa);
  }

  private String column(Uri uri, String column) throws FileNotFoundException {
    String last = uri.getLastPathSegment();
    try (Cursor c = last != null && last.matches("\\d+") ? query(uri, new String[] {column}, null, null, null) : null) {
      if (c == null || !c.moveToFirst()) throw new FileNotFoundException("No media item " + uri);
      return c.getString(0);
    }
  }

  @Override public String getType(Uri uri) {
    try { return column(uri, "mime_type"); } catch (FileNotFoundException e) { return null; }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.parseMode(mode));
  }

  /** Thumbnails for loadThumbnail (opts has EXTRA_SIZE); other typed opens behave as ContentProvider's. */
  @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts) throws FileNotFoundException {
    Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
    if (size == null) return super.openTypedAssetFile(uri, filter, opts);
    String type = column(uri, "mime_type"), path = column(uri, "_data");
    Bitmap bitmap;
    if (type != null && type.startsWith("image/")) {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, o);
      o.inSampleSize = 1;
      while (o.outWidth / o.inSampleSize > size.x || o.outHeight / o.inSampleSize > size.y) o.inSampleSize *= 2;
      o.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(path, o);
      if (bitmap == null) throw new FileNotFoundException("Cannot decode " + uri);
    } else { // no video frame decoder here: a plain placeholder frame
      bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFF808080);
    }
    File thumb = new File(getContext().getCacheDir(), "thumb_" + uri.getLastPathSegment() + ".jpg");
    try (OutputStream out = new FileOutputStream(thumb)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      throw new FileNotFoundException("Cannot write thumbnail " + thumb + ": " + e);
    }
    return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
        AssetFileDescriptor.UNKNOWN_LENGTH);
  }
}
