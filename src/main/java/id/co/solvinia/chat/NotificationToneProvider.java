/*
 * A read-only content provider that serves one bundled WAV tone under a single fixed content URI.
 * Every read path first checks the URI with valid. openAssetFile returns the raw resource
 * descriptor directly. openFile copies the resource to a no-backup file when that copy is missing
 * or has the wrong length, then opens it read-only. query returns one metadata row, and every
 * write operation throws.
 */
package id.co.solvinia.chat;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NotificationToneProvider extends ContentProvider {

  /**
   * Static, so one lock is shared by every instance in the process and the copy steps in openFile
   * never run concurrently.
   */
  private static final Object FILE_LOCK = new Object();

  /**
   * A URI is accepted only with the content scheme, the authority formed from the package name
   * plus ".notification-sounds", the exact path "/tiga-denting.wav", and no query or fragment, so
   * "/tiga-denting.wav?x=1" is rejected.
   */
  private boolean valid(Uri uri) {
    return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        && (getContext().getPackageName() + ".notification-sounds").equals(uri.getAuthority())
        && "/tiga-denting.wav".equals(uri.getPath())
        && uri.getQuery() == null
        && uri.getFragment() == null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return valid(uri) ? "audio/wav" : null;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode "r" is allowed; modes such as "w" or "rw" fail like an unknown URI.
    if (!valid(uri) || !"r".equals(mode)) throw new FileNotFoundException("Audio tidak tersedia.");
    return getContext().getResources().openRawResourceFd(R.raw.solvinia_tiga_denting);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!valid(uri) || !"r".equals(mode)) throw new FileNotFoundException("Audio tidak tersedia.");
    synchronized (FILE_LOCK) {
      // The raw tone is copied to no-backup storage so a plain file descriptor can be handed out.
      File directory = getContext().getNoBackupFilesDir();
      File tone = new File(directory, "notification-tiga-denting-f53394c3.wav");
      File temporary = new File(directory, "notification-tiga-denting-f53394c3.tmp");
      try {
        long expected;
        try (AssetFileDescriptor descriptor =
            getContext().getResources().openRawResourceFd(R.raw.solvinia_tiga_denting)) {
          // The resource's declared length is the reference size, and it is the only check used to
          // decide whether the stored copy is current.
          expected = descriptor.getDeclaredLength();
        }
        // A copy is made when the file is absent or its size differs, for example after an earlier
        // write was cut short.
        if (!tone.isFile() || tone.length() != expected) {
          try (InputStream input = getContext().getResources().openRawResource(R.raw.solvinia_tiga_denting);
              FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            // The bytes are synced to disk before the rename, so the final name only ever points
            // at fully written data.
            output.getFD().sync();
          }
          // Writing to the temporary file first and renaming it means readers never open a
          // half-written tone; a short copy or a failed rename is treated as an error.
          if (temporary.length() != expected || !temporary.renameTo(tone)) {
            throw new IOException("Audio belum siap.");
          }
        }
        return ParcelFileDescriptor.open(tone, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (IOException failure) {
        // The temporary file is removed on any I/O failure, and the caller sees only a
        // FileNotFoundException.
        temporary.delete();
        throw new FileNotFoundException("Audio belum dapat dibuka.");
      }
    }
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (!valid(uri)) return null;
    // Only plain projections are supported; any selection, selection argument or sort order is
    // refused.
    if (selection != null || selectionArgs != null || sortOrder != null) {
      throw new IllegalArgumentException("Kueri tidak didukung.");
    }
    String[] columns =
        projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
    Object[] values = new Object[columns.length];
    // The size stays 0 if the resource descriptor cannot be opened, so the query still succeeds.
    long size = 0L;
    try (AssetFileDescriptor descriptor =
        getContext().getResources().openRawResourceFd(R.raw.solvinia_tiga_denting)) {
      size = descriptor.getDeclaredLength();
    } catch (Exception ignored) {
    }
    for (int index = 0; index < columns.length; index++) {
      switch (columns[index]) {
        case OpenableColumns.DISPLAY_NAME:
        case MediaStore.MediaColumns.TITLE:
          values[index] = "Tiga Denting";
          break;
        case OpenableColumns.SIZE:
          values[index] = size;
          break;
        case MediaStore.MediaColumns._ID:
          values[index] = 1;
          break;
        case MediaStore.MediaColumns.MIME_TYPE:
          values[index] = "audio/wav";
          break;
        case MediaStore.MediaColumns.DATA:
          values[index] = null;
          break;
        // An unknown column name fails the whole query rather than returning a null value.
        default:
          throw new IllegalArgumentException("Kolom tidak didukung.");
      }
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.addRow(values);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Insert, delete and update all throw, because the tone is read-only.
    throw new UnsupportedOperationException("Audio hanya dapat dibaca.");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Audio hanya dapat dibaca.");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Audio hanya dapat dibaca.");
  }
}
