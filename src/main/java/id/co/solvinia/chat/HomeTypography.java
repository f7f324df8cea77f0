/*
 * Body text uses HankenGrotesk and display text uses Sora, each with its own cache keyed by
 * weight. Both accessors are synchronized on the class, which also guards the SparseArrays, since
 * those aren't thread-safe.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/** Variable-font typefaces from assets, cached per weight. */
final class HomeTypography {
  private static final SparseArray<Typeface> body = new SparseArray<>();
  private static final SparseArray<Typeface> display = new SparseArray<>();

  static synchronized Typeface body(Context context, int weight) {
    return face(context, body, "HankenGrotesk.ttf", weight);
  }

  static synchronized Typeface display(Context context, int weight) {
    return face(context, display, "Sora.ttf", weight);
  }

  private static Typeface face(
      Context context,
      SparseArray<Typeface> cache,
      String fileName,
      int weight) {
    var value = cache.get(weight);
    if (value != null) return value;
    // The weight becomes the wght axis value; for example, weight 600 gives "'wght' 600".
    value = new Typeface.Builder(context.getAssets(), fileName)
        .setFontVariationSettings("'wght' " + weight)
        .build();
    cache.put(weight, value);
    return value;
  }
}
