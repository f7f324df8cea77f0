/*
 * Reads server message JSON for mentions. mentioned reports whether a user id appears in a
 * message's mentions array, and format bolds and colours the mention ranges in a body. Both
 * methods tolerate missing or malformed items.
 */
package id.co.solvinia.chat;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;

/** Safe rendering helpers for backend-authored mention ranges. */
final class MentionViews {
    static boolean mentioned(JSONObject message, String userId) {
        JSONArray mentions = message.optJSONArray("mentions");
        // An empty user id never matches, even when an item has no userId and optString returns an
        // empty string.
        if (mentions == null || userId.isEmpty()) return false;
        for (int i = 0; i < mentions.length(); i++) {
            JSONObject item = mentions.optJSONObject(i);
            if (item != null && userId.equals(item.optString("userId"))) return true;
        }
        return false;
    }

    static CharSequence format(String body, JSONArray mentions, int color) {
        SpannableString text = new SpannableString(body);
        if (mentions == null) return text;
        // Only the first ten items are read. A range is styled only if it lies inside the body and
        // reads "@" plus its name, so stale offsets leave the text plain rather than throwing.
        for (int i = 0; i < Math.min(mentions.length(), 10); i++) {
            JSONObject item = mentions.optJSONObject(i); if (item == null) continue;
            int start = item.optInt("start", -1), end = item.optInt("end", -1);
            if (start < 0 || end <= start || end > body.length()
                || !body.substring(start, end).equals("@" + item.optString("name"))) continue;
            text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
