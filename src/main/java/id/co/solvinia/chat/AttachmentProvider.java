/*
 * Serves files from two cache subfolders, "attachments" and "captures", through content URIs. A
 * one-segment path names a file in attachments, and a two-segment path names the folder and then
 * the file. Reads are allowed for both folders, writes only for captures URIs, and queries report
 * a file's display name and size. Inserts, updates and deletes are rejected.
 */
package id.co.solvinia.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public final class AttachmentProvider extends ContentProvider {
  // Only plain files lying directly inside the allowed cache folders are served.
  private File file(Uri uri) throws FileNotFoundException {
    try {
      List<String> segments = uri.getPathSegments();
      // "/photo.jpg" maps to attachments, "/captures/a.jpg" to captures; "/other/a.jpg" or three
      // segments give an empty family and are rejected.
      String family = segments.size() == 1 ? "attachments" : segments.size() == 2 ? segments.get(0) : "";
      if (!family.equals("attachments") && !family.equals("captures")) throw new Exception();
      File directory = new File(getContext().getCacheDir(), family).getCanonicalFile();
      // Both sides are canonical, so a last segment such as ".." resolves to the cache folder
      // itself, fails the parent check and is refused.
      File result = new File(directory, uri.getLastPathSegment()).getCanonicalFile();
      if (!result.getParentFile().equals(directory) || !result.isFile()) throw new Exception();
      return result;
    } catch (Exception error) {
      // Every lookup failure surfaces as the same FileNotFoundException.
      throw new FileNotFoundException("Lampiran tidak tersedia");
    }
  }
  public String getType(Uri uri) {
    // The type comes from the extension of the whole URI string; no extension or an unknown one
    // gives application/octet-stream.
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.ROOT);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type == null ? "application/octet-stream" : type;
  }
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File source = file(uri);
    boolean mediaMutation = "captures".equals(uri.getPathSegments().get(0));
    // Any mode other than "r" requires a two-segment captures URI: "w" on "/captures/a.jpg" is
    // allowed, on "/a.jpg" refused.
    if (!"r".equals(mode) && (uri.getPathSegments().size() != 2 || !mediaMutation)) throw new FileNotFoundException("Lampiran hanya dapat dibaca");
    return ParcelFileDescriptor.open(source, ParcelFileDescriptor.parseMode(mode));
  }
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try {
      // A null projection means both display name and size.
      File source = file(uri); if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
      // Requested columns other than name and size are filled with null.
      for (int i = 0; i < row.length; i++) row[i] = OpenableColumns.SIZE.equals(projection[i]) ? source.length() : OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? source.getName() : null;
      // Any failure, including a file that cannot be found, returns null instead of throwing.
      cursor.addRow(row); return cursor;
    } catch (Exception error) { return null; }
  }
  /**
   * The provider only exposes existing files, so row changes are unsupported.
   */
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  public boolean onCreate() { return true; }
}
