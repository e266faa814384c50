package app.capture;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A helper class for saving files to external storage or the Media Store.
 */
public class MediaStoreHelper
{
	/**
	 * Media Store location used both when inserting records and when checking for name clashes, so
	 * the two must stay identical. It ends in a separator, as the Media Store stores relative paths.
	 */
	public static final  String  cameraRelativePath = Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
	/**
	 * Filesystem path used below Android Q; it names the same DCIM/Camera folder as the relative
	 * path.
	 */
	public static final  String  cameraDirPath      = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM) + File.separator + "Camera";

	/**
	 * Helper class for information about a captured image or video.
	 *
	 * We can't simply use a File object, since on Android Q or higher we actually save to the Media Store.
	 * Additionally, unlike File, a Uri can be passed to an intent as extra_stream.
	 */
	public static class CapturedMedia
	{
		public Uri     uri;
		public File    file;
		public String  displayName;
		public String  mimeType;
		public Context context;

		/**
		 * Constructor to use for Android Q or higher.
		 *
		 * @param context     The context.
		 * @param mimeType    The MIME type e.g. "image/jpeg".
		 * @param displayName The name e.g. 'IMG_1234.jpg'.
		 */
		public CapturedMedia ( Context context, String mimeType, String displayName )
		{
			this.context     = context;
			this.mimeType    = mimeType;
			this.displayName = displayName;
		}

		/**
		 * Constructor to use for Android Q or higher.
		 *
		 * @param context     The context.
		 * @param mimeType    The MIME type e.g. "image/jpeg".
		 * @param displayName The name e.g. 'IMG_1234.jpg'.
		 * @param uri         The Uri.
		 */
		public CapturedMedia ( Context context, String mimeType, String displayName, Uri uri )
		{
			this.context     = context;
			this.mimeType    = mimeType;
			this.displayName = displayName;
			this.uri         = uri;
		}

		/**
		 * Constructor to use below Android Q.
		 *
		 * @param context     The context.
		 * @param mimeType    The MIME type e.g. "image/jpeg".
		 * @param displayName The name e.g. 'IMG_1234.jpg'.
		 * @param file        The File representing the capture.
		 */
		public CapturedMedia ( Context context, String mimeType, String displayName, File file )
		{
			this.context     = context;
			this.mimeType    = mimeType;
			this.displayName = displayName;
			this.file        = file;
		}

		/**
		 * Deletes this file.
		 */
		public void delete ()
		{
			// On Android Q or higher only the uri is consulted, below it only the file, so an
			// object built with the wrong constructor for the running version logs a warning and
			// deletes nothing.
			String tag = logTag();

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				if ( uri != null )
				{
					deleteFromMediaStore( context.getContentResolver(), uri );
				}
				else
				{
					Log.w( tag, "Failed to delete from Media Store as uri is null" );
				}
			}
			else
			{
				if ( file != null )
				{
					deleteFromExternalStorage( file );
				}
				else
				{
					Log.w( tag, "Failed to delete from external storage as file is null" );
				}
			}
		}


		/**
		 * Get this file's descriptor.
		 *
		 * @return If on Android Q or higher this will be for the Media Store, otherwise the descriptor
		 * is opened on the public file. Will return null if the underlying file or uri is null.
		 */
		public ParcelFileDescriptor openDescriptor () throws FileNotFoundException
		{
			String tag = logTag();

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				if ( uri != null )
				{
					// Opened read-write; the caller owns the returned descriptor and must close
					// it.
					return context.getContentResolver().openFileDescriptor( uri, "rw" );
				}
				else
				{
					Log.w( tag, "Unable to open file descriptor for null uri" );
					return null;
				}
			}
			else
			{
				if ( file != null )
				{
					return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_WRITE );
				}
				else
				{
					Log.w( tag, "Unable to open file descriptor for null file" );
					return null;
				}
			}
		}

		/**
		 * Get the underlying file.
		 *
		 * @return If Android Q or higher, this method *must not* be used!
		 */
		public File getFile ()
		{
			// Below Android Q the result is null unless the file constructor or saveToStorage set
			// it.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				throw new RuntimeException(
						"The getFile() method should never be accessed on Android Q or higher! Use getDescriptor() " +
								"instead." );
			}

			return file;
		}

		/**
		 * Get the thumbnail for this media, suitable for showing in a view used for capture preview.
		 *
		 * @return The Bitmap thumbnail.
		 */
		public Bitmap getThumbnail () throws IOException
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				// A null uri here is passed straight to the resolver rather than being checked
				// first.
				return loadThumbnail( context.getContentResolver(), uri );
			}
			else
			{
				return createThumbnail( file );
			}
		}

		/**
		 * Get the Uri for this file, suitable for use as EXTRA_STREAM for a share intent.
		 *
		 * @return The Uri.
		 */
		public Uri getUri ()
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				return uri;
			}
			else
			{
				// The authority string must match the FileProvider declared for the app, otherwise
				// getUriForFile rejects the file.
				return FileProvider.getUriForFile( context, "com.dranevo.shoot.le.provider", file );
			}
		}

		/**
		 * Get whether this content is empty, i.e. length = 0.
		 *
		 * @return true if the media size is 0 or less or cannot be determined, false otherwise.
		 */
		public boolean isEmpty ()
		{
			String tag = logTag();

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				if ( uri != null )
				{
					// A size of -1 from an unreadable uri also counts as empty.
					return MediaStoreHelper.getContentSize( context.getContentResolver(), uri ) <= 0;
				}
				else
				{
					Log.w( tag, "Failed to get size from Media Store for uri " + uri );
					return true;
				}
			}
			else
			{
				if ( file != null )
				{
					// The stored file is measured, wherever it was found and whatever its suffix.
					return file.length() <= 0;
				}
				else
				{
					Log.w( tag, "Failed to get size from external storage as file is null" );
					return true;
				}
			}
		}

		/**
		 * Saves the given file content.
		 *
		 * @param data The content.
		 */
		public void saveToStorage ( byte[] data ) throws IOException
		{
			String tag = logTag();

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				Log.d( tag, "saveToMediaStore: " + data.length + " bytes" );
				ContentResolver resolver = context.getContentResolver();

				int    length   = data.length;
				String type     = mimeType;
				String filename = displayName;
				Log.d( tag, "saveToMediaStore(): type=" + type + ", name=" + filename );

				String extension = "";
				// The extension is taken only when a dot has at least one character on each side;
				// "IMG_1.jpg" gives ".jpg" and prefix "IMG_1", while "README" keeps an empty
				// extension.
				if ( filename.matches( "^.+\\..+$" ) )
				{
					extension = filename.replaceAll( ".*\\.", "." );
				}
				// The extension is used as a regex here, so its dot matches any character;
				// anchoring at the end keeps it to the suffix.
				String prefix  = filename.replaceAll( extension + "$", "" );
				int    counter = 0;
				// Appends an increasing counter until the name is free, e.g. "IMG_1.jpg" becomes
				// "IMG_1_1.jpg", then "IMG_1_2.jpg".
				while ( existsInMediaStore( resolver, filename ) )
				{
					counter++;
					filename = prefix + "_" + counter + extension;
				}

				ContentValues cv = new ContentValues();
				cv.put( MediaStore.MediaColumns.MIME_TYPE, type );
				cv.put( MediaStore.MediaColumns.DISPLAY_NAME, filename );
				cv.put( MediaStore.MediaColumns.RELATIVE_PATH, cameraRelativePath );

				Log.d( tag, "saveToMediaStore(): filename=" + filename );

				Uri uri = null;

				OutputStream outputStream = null;
				try
				{
					Uri contentUri;
					// Any type not starting with "image/" goes into the video collection.
					if ( type.startsWith( "image/" ) )
					{
						contentUri = MediaStore.Images.Media.getContentUri( MediaStore.VOLUME_EXTERNAL );
					}
					else
					{
						contentUri = MediaStore.Video.Media.getContentUri( MediaStore.VOLUME_EXTERNAL );
					}

					try
					{
						uri = resolver.insert( contentUri, cv );
					}
					catch ( IllegalStateException exception )
					{
						throw new IOException( "Exception while trying to insert new MediaStore record for uri: " +
								contentUri, exception );
					}

					if ( uri != null )
					{
						outputStream = resolver.openOutputStream( uri );
						if ( outputStream != null )
						{
							outputStream.write( data, 0, length );
							Log.i( tag, "Inserted content into MediaStore: " + uri );
						}
						else
						{
							throw new IOException( "Failed to get output stream for uri: " + uri );
						}
					}
					else
					{
						throw new IOException( "Failed to create new MediaStore record for uri: " + contentUri );
					}

				}
				catch ( IOException e )
				{
					// Removes the half-created record so a failed write leaves no empty entry
					// behind, then rethrows.
					if ( uri != null )
					{
						resolver.delete( uri, null, null );
					}

					throw e;
				}
				finally
				{
					if ( outputStream != null )
					{
						outputStream.close();
					}
				}

				// The uri is stored only after a successful write, so a failure leaves the
				// previous value untouched.
				this.uri = uri;
				Log.d( tag, "mUri=" + this.uri );
			}
			else
			{
				Log.d( tag, "saveToExternalStorage: " + data.length + " bytes" );
				Context context  = this.context;
				int     length   = data.length;
				String  filename = displayName;

				File storageDir = new File( cameraDirPath );
				// mkdirs returns false when the directory already exists, so false here is not
				// treated as an error.
				if ( storageDir.mkdirs() )
				{
					Log.i( tag, "Created storage directory '" + storageDir + "'" );
				}
				File outputFile = new File( storageDir, filename );

				String extension = "";
				if ( filename.matches( "^.+\\..+$" ) )
				{
					extension = filename.replaceAll( ".*\\.", "." );
				}
				String prefix  = filename.replaceAll( extension + "$", "" );
				int    counter = 0;
				while ( outputFile.exists() )
				{
					counter++;
					outputFile = new File( storageDir, prefix + "_" + counter + extension );
				}

				try ( FileOutputStream output = new FileOutputStream( outputFile ) )
				{
					output.write( data, 0, length );
				}
				Log.i( tag, "Wrote file to storage: " + outputFile );

				// Empty files are written but not handed to the media scanner.
				if ( data.length > 0 )
				{
					String[] paths = new String[ 1 ];

					paths[ 0 ] = outputFile.getAbsolutePath();
					MediaScanListener mediaScanner = new MediaScanListener();

					MediaScannerConnection.scanFile( context, // Context
							paths,                            // String[] paths
							null,                             // String[] mimeTypes
							mediaScanner );                   // OnScanCompletedListener callback

				}

				this.file = outputFile;
			}
		}

		@Override
		public String toString ()
		{
			// Building this string queries storage and the Media Store, so it is not cheap to
			// call, for example in logging.
			return "" + CapturedMedia.class.getSimpleName() + " " +
					"{" +
					"type=" + mimeType +
					", name=" + displayName +
					", uri=" + uri +
					", file=" + file +
					", exists=" + ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) ?
					existsInMediaStore( context.getContentResolver(), displayName ) :
					existsInCameraDir( displayName ) ) +
					", isEmpty=" + isEmpty() +
					"}";
		}
	}

	/**
	 * Creates a thumbnail bitmap for the given image or video file.
	 */

	public static Bitmap createThumbnail ( File targetFile ) throws IOException
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl( targetFile.getAbsolutePath() );
		String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );

		Bitmap bitmap;

		if ( "image/jpeg".equals( mediaType ) )
		{
			Bitmap source      = BitmapFactory.decodeFile( targetFile.getAbsolutePath() );
			// Width over height of the decoded bitmap before rotation; a 4000x3000 image gives
			// 1.333.
			float  pictureAspect = (float) source.getWidth() / source.getHeight();    // Picture aspect ratio
			//orientation handling
			int orientation = ( new ExifInterface( targetFile.getAbsolutePath() ) )
					.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			float  rotationAngle = 0;
			Matrix m             = new Matrix();

			if ( ExifInterface.ORIENTATION_ROTATE_90 == orientation )
			{
				rotationAngle = 90;
				// A quarter turn swaps width and height, so the ratio is inverted, e.g. 1.333
				// becomes 0.75.
				pictureAspect = 1 / pictureAspect;
			}
			else if ( ExifInterface.ORIENTATION_ROTATE_180 == orientation )
			{
				rotationAngle = 180;
			}
			else if ( ExifInterface.ORIENTATION_ROTATE_270 == orientation )
			{
				rotationAngle = 270;
				pictureAspect = 1 / pictureAspect;
			}

			m.preRotate( rotationAngle );

			bitmap = Bitmap.createBitmap( source, 0, 0, source.getWidth(), source.getHeight(), m, true );
			// The longer side is capped at 256: aspect 1.333 gives 256x192, aspect 0.75 gives
			// 192x256.
			bitmap = ThumbnailUtils.extractThumbnail( bitmap,
					pictureAspect >= 1 ? 256 : Math.round( 256 * pictureAspect ),
					pictureAspect >= 1 ? Math.round( 256 / pictureAspect ) : 256 );

		}
		else if ( "video/mp4".equals( mediaType ) )
		{
			// Only JPEG and MP4 get a thumbnail; every other type yields null.
			bitmap = ThumbnailUtils.createVideoThumbnail( targetFile.getAbsolutePath(),
					MediaStore.Images.Thumbnails.MINI_KIND );

		}
		else
		{
			Log.w( logTag(), "Unknown content type '" + mediaType + "', so skipping creating thumbnail" );
			bitmap = null;
		}

		return bitmap;

	}

	/**
	 * Get the thumbnail from the media store using the given uri.
	 *
	 * @param resolver The ContentResolver.
	 * @param uri      The uri for the content.
	 * @return The thumbnail.
	 */
	public static Bitmap loadThumbnail ( ContentResolver resolver, Uri uri ) throws IOException
	{
		// The 512x512 size is a requested bound handed to the platform.
		return resolver.loadThumbnail( uri, new Size( 512, 512 ), null );
	}

	/**
	 * Helper method to get the size of this content.
	 *
	 * @param resolver The ContentResolver.
	 * @param uri      The uri for the content.
	 * @return The size.
	 */
	public static long getContentSize ( ContentResolver resolver, Uri uri )
	{
		long size;

		try
		{
			try ( ParcelFileDescriptor descriptor = resolver.openFileDescriptor( uri, "r", null ) )
			{
				size = descriptor.getStatSize();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			size = -1;
		}

		return size;
	}

	/**
	 * Helper method to get the size of a file in the Camera directory.
	 *
	 * @param name The file name.
	 * @return The size.
	 */
	public static long getFileSizeInCameraDir ( String name )
	{
		long size;

		File file = new File( cameraDirPath, name );
		if ( file.exists() )
		{
			size = new File( cameraDirPath, name ).length();
		}
		else
		{
			// -1 marks a missing file, which callers treat as empty.
			size = -1;
		}

		return size;
	}

	/**
	 * Helper method to delete content from the Media Store.
	 *
	 * @param resolver The ContentResolver.
	 * @param uri      The uri for the content.
	 */
	public static void deleteFromMediaStore ( ContentResolver resolver, Uri uri )
	{
		if ( resolver.delete( uri, null, null ) > 0 )
		{
			Log.i( logTag(), "Deleted content from MediaStore: " + uri );
		}
		else
		{
			Log.w( logTag(), "Failed to delete content from MediaStore: " + uri );
		}
	}

	/**
	 * Helper method to delete a file from external storage.
	 *
	 * @param file The file.
	 */
	public static void deleteFromExternalStorage ( File file )
	{
		if ( file.exists() )
		{
			if ( file.delete() )
			{
				Log.i( logTag(), "Deleted content from external storage: " + file );
			}
			else
			{
				Log.w( logTag(), "Failed to delete content from external storage: " + file );
			}
		}
	}

	/**
	 * Method to determine if the given file exists in the Camera dir.
	 *
	 * @param filename The file name.
	 * @return true if it exists, false otherwise.
	 */
	public static boolean existsInCameraDir ( String filename )
	{
		return new File( cameraDirPath, filename ).exists();
	}

	/**
	 * Method to determine if the given file exists in the Media Store under the Camera path.
	 *
	 * @param resolver The ContentResolver.
	 * @param filename The file name.
	 * @return true if it exists, false otherwise.
	 */
	@TargetApi( Build.VERSION_CODES.Q )
	public static boolean existsInMediaStore ( ContentResolver resolver, String filename )
	{
		try
		{
			Uri contentUri = MediaStore.Files.getContentUri( MediaStore.VOLUME_EXTERNAL );
			// Matches on both name and Camera relative path, so a same-named file in another
			// folder does not count as a clash.
			Cursor cursor =
					resolver.query( contentUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH},
							MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
									MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{filename, cameraRelativePath}, null );
			if ( cursor != null )
			{
				if ( cursor.getCount() > 0 )
				{
					cursor.close();
					return true;
				}
				else
				{
					cursor.close();
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch ( SQLiteException e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Finds the most recent image or video capture.
	 *
	 * @param context The context.
	 * @return The latest capture, or null if none was found.
	 */
	public static CapturedMedia getLatestCapture ( Context context )
	{
		String tag = logTag();

		Log.d( tag, "getLatestCapture()" );

		CapturedMedia capturedMedia = null;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
		{
			try
			{
				// The JPEG and MP4 files in DCIM and its folders, as below Q, sorted newest first, so
				// only the first row is read.
				Cursor cursor =
						context.getContentResolver().query( MediaStore.Files.getContentUri( MediaStore.VOLUME_EXTERNAL ),
								new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE,
										MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns
										.DATE_ADDED, MediaStore.Files.FileColumns.RELATIVE_PATH},
								MediaStore.Files.FileColumns.MIME_TYPE + " IN (?, ?) AND " +
										MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?",
								new String[]{"image/jpeg", "video/mp4", Environment.DIRECTORY_DCIM + File.separator + "%"},
								MediaStore.Files.FileColumns.DATE_ADDED + " DESC" );

				if ( cursor != null )
				{
					if ( cursor.getCount() > 0 )
					{
						Log.d( tag, "Cursor size: " + cursor.getCount() );

						cursor.moveToFirst();

						String relativePath = cursor.getString( cursor.getColumnIndex( MediaStore.Files.FileColumns.RELATIVE_PATH ) );

						Log.d( tag, "Relative path: " + relativePath );

						String mimeType = cursor.getString( cursor.getColumnIndex( MediaStore.Files.FileColumns.MIME_TYPE ) );
						String displayName =
								cursor.getString( cursor.getColumnIndex( MediaStore.Files.FileColumns.DISPLAY_NAME ) );

						Uri baseUri;

						// A missing or non-image MIME type is treated as video when building the
						// content uri.
						if ( TextUtils.isEmpty( mimeType ) || !mimeType.startsWith( "image/" ) )
						{
							baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						}
						else
						{
							baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}

						Uri captureUri = ContentUris.withAppendedId( baseUri,
								cursor.getInt( cursor.getColumnIndex( MediaStore.Files.FileColumns._ID ) ) );

						Log.d( tag, "Capture: uri=" + captureUri + ", type=" + mimeType + ", displayName=" + displayName );

						capturedMedia = new CapturedMedia( context, mimeType, displayName, captureUri );

					}
					cursor.close();
				}
			}
			catch ( SQLiteException e )
			{
				Log.w( tag, "Unable to find any existing captures" );
				e.printStackTrace();
			}
		}
		else
		{
			long startTime = SystemClock.elapsedRealtime();

			// Search DCIM and its visible subdirectories for JPEG and MP4 files
			File searchPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
			File file;

			ArrayList<File> files = new ArrayList<>();

			file = searchPath;
			// Matches .jpg, .jpeg and .mp4 in any letter case, directly in DCIM.
			File[] filesInFolder = file.listFiles( ( dir, name ) -> name.toLowerCase().matches( ".*\\.jp[e]?g$|" +
					".*\\" + ".mp4$" ) );
			if ( filesInFolder != null )
			{
				Collections.addAll( files, filesInFolder );
			}

			file = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
			// Only one level of visible subdirectories is searched; deeper folders are skipped.
			File subdirs[] = file.listFiles( file1 -> file1.isDirectory() && !file1.isHidden() );
			if ( subdirs != null )
			{
				for ( File subdir : subdirs )
				{
					filesInFolder = subdir.listFiles( ( dir, name ) -> name.toLowerCase().matches( ".*\\.jp[e]?g$|.*\\" +
							".mp4$" ) );
					if ( filesInFolder != null )
					{
						Collections.addAll( files, filesInFolder );
					}
				}
			}

			if ( files.size() > 0 )
			{
				Log.i( tag, "Found " + files.size() + " media thumbnail candidate files in " +
						( SystemClock.elapsedRealtime() - startTime ) + " ms" );
				startTime = SystemClock.elapsedRealtime();

				File latestFile = null;
				for ( File f : files )
				{
					// Strictly newer wins, so among equal modification times the first file listed
					// is kept.
					if ( null == latestFile || latestFile.lastModified() < f.lastModified() )
					{
						latestFile = f;
					}
				}

				Log.i( tag, "Located the latest media file '" + latestFile + "' in " +
						( SystemClock.elapsedRealtime() - startTime ) + " ms" );

				String displayName = latestFile.getName();
				String extension   = MimeTypeMap.getFileExtensionFromUrl( displayName );
				String mimeType    = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );

				capturedMedia = new CapturedMedia( context, mimeType, displayName, latestFile );
			}
			else
			{
				Log.i( tag, "No media files found, can't get thumbnail" );
			}

		}
		return capturedMedia;
	}

	/**
	 * Get the tag that should be used for logging.
	 *
	 * @return The tag.
	 */
	public static String logTag ()
	{
		// Shared logging tag, also used literally by MediaScanListener.
		return "n0";
	}
}
