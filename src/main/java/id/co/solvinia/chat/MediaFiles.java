package id.co.solvinia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/** Sizes, downloads and previews of attachments kept in the cache's "attachments" folder. */
final class MediaFiles {
  /** AttachmentProvider's authority from the manifest. */
  static final String AUTHORITY = "id.co.solvinia.chat.attachments";
  private static final Locale INDONESIAN = Locale.forLanguageTag("id-ID");
  private MediaFiles() {}

  /**
   * Whole bytes below 1 KB, otherwise one decimal with a comma, e.g. "512 B", "1,5 KB", "15,0 MB".
   * A negative size means unknown.
   */
  static String label(long bytes) {
    if (bytes < 0) return "Ukuran belum tersedia";
    if (bytes < 1024) return bytes + " B";
    String[] units = { "KB", "MB", "GB", "TB" };
    double value = bytes / 1024d; int unit = 0;
    // 1023.95 and up would print as "1024,0", so it moves to the next unit.
    while (value >= 1023.95 && unit < units.length - 1) { value /= 1024; unit++; }
    return String.format(INDONESIAN, "%.1f %s", value, units[unit]);
  }

  /**
   * Fetches apiPath through the API client and writes it to attachments/<fileName>, replacing an
   * older copy. The name is reduced to a plain file name, so the file always lies directly in that
   * folder.
   */
  static File download(Context context, ApiClient api, String apiPath, String fileName) throws Exception {
    byte[] data = api.request("GET", apiPath, null, "application/json");
    File directory = new File(context.getCacheDir(), "attachments");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Penyimpanan lampiran belum tersedia.");
    directory = directory.getCanonicalFile();
    File target = new File(directory, plainName(fileName));
    if (!directory.equals(target.getCanonicalFile().getParentFile())) throw new Exception("Nama lampiran tidak valid.");
    // Written to a temporary file first, so a reader never sees a half-written attachment.
    File part = File.createTempFile("download-", ".part", directory);
    try {
      try (FileOutputStream output = new FileOutputStream(part)) { output.write(data); output.getFD().sync(); }
      if (!part.renameTo(target)) throw new Exception("Lampiran belum dapat disimpan.");
      return target;
    } finally { if (part.exists()) part.delete(); }
  }

  /**
   * Keeps the last path part, maps anything but letters, digits, '.', '_' and '-' to '_', drops
   * leading dots and caps the length at 120. An empty result becomes "lampiran".
   */
  private static String plainName(String fileName) {
    String name = fileName == null ? "" : fileName.replace('\\', '/');
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^\\.+", "");
    if (name.length() > 120) name = name.substring(name.length() - 120);
    return name.isEmpty() ? "lampiran" : name;
  }

  /** The content URI AttachmentProvider serves for a file in the attachments folder. */
  static Uri uri(File file) { return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build(); }

  /**
   * Decodes the image at uri with a power-of-two sample size, then scales it so its longer edge is
   * at most maxEdge. Returns null when it cannot be read or decoded.
   */
  static Bitmap thumbnail(Context context, Uri uri, int maxEdge) {
    if (uri == null || maxEdge < 1) return null;
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      try (InputStream input = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      int longest = Math.max(bounds.outWidth, bounds.outHeight), sample = 1;
      while (longest / (sample * 2) >= maxEdge) sample *= 2;
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
      Bitmap image;
      try (InputStream input = context.getContentResolver().openInputStream(uri)) { image = BitmapFactory.decodeStream(input, null, options); }
      if (image == null) return null;
      int edge = Math.max(image.getWidth(), image.getHeight());
      if (edge <= maxEdge) return image;
      float scale = maxEdge / (float) edge;
      Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
      if (scaled != image) image.recycle();
      return scaled;
    } catch (Exception | OutOfMemoryError error) { return null; }
  }
}
