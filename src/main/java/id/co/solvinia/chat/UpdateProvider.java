package id.co.solvinia.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Serves the downloaded update APKs in files/app-updates to the installer, read-only. */
public final class UpdateProvider extends ContentProvider {
  // Only a single path segment naming a plain file directly inside app-updates is served.
  private File file(Uri uri) throws FileNotFoundException {
    try {
      List<String> segments = uri.getPathSegments();
      if (segments.size() != 1) throw new Exception();
      File directory = new File(getContext().getFilesDir(), "app-updates").getCanonicalFile();
      // Canonical paths resolve ".." and links, so the parent check rejects anything elsewhere.
      File result = new File(directory, segments.get(0)).getCanonicalFile();
      if (!directory.equals(result.getParentFile()) || !result.isFile()) throw new Exception();
      return result;
    } catch (Exception error) {
      throw new FileNotFoundException("Pembaruan tidak tersedia");
    }
  }
  public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new FileNotFoundException("Pembaruan hanya dapat dibaca");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  public boolean onCreate() { return true; }
}
