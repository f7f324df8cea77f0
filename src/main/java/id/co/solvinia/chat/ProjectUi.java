/*
 * Turns project JSON from a chat's production details into display strings and small Android
 * views. The project type comes from kind(JSONObject), which kind(JSONArray) folds over the
 * snapshot projects that projects returns; label and badge then render that code. Document helpers
 * pick a readable label, skipping UUID-style storage names in favour of a numbered generic title,
 * and build a type-and-size line. visibleTasks filters a project's tasks by its kind, and the
 * remaining methods build views from a ChatStyle.
 */
package id.co.solvinia.chat;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectUi {
    /**
     * Distinct marketing names from the snapshot projects win, in first-seen order with whitespace
     * collapsed. The project's own pic is used only when that array is missing or empty. info
     * must not be null.
     */
    static String marketing(JSONObject info) {
        JSONArray projectArray = projects(info);
        if (projectArray != null && projectArray.length() > 0) {
            // The set drops repeats after whitespace collapsing, so items " Ana  Budi" and "Ana
            // Budi" give "Marketing: Ana Budi".
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (int index = 0; index < projectArray.length(); index++) {
                JSONObject item = projectArray.optJSONObject(index);
                if (item != null && !item.isNull("marketing")) {
                    String name = item.optString("marketing").trim()
                            .replaceAll("\\s+", " ");
                    if (!name.isEmpty()) names.add(name);
                }
            }
            return "Marketing: "
                    + (names.isEmpty() ? "belum ditetapkan" : TextUtils.join(", ", names));
        }
        JSONObject projectDetail = info.optJSONObject("project");
        JSONObject picObject = projectDetail == null
                ? null : projectDetail.optJSONObject("pic");
        String picName = "";
        if (picObject != null && !picObject.isNull("name")) {
            picName = picObject.optString("name").trim()
                    .replaceAll("\\s+", " ");
        }
        return "Marketing: " + (picName.isEmpty() ? "belum tersedia" : picName);
    }

    /**
     * True when value is a UUID in 8-4-4-4-12 hex form, in any case, optionally followed by a dot
     * and a 1–10 character letter-or-digit suffix; such names are treated as storage keys rather
     * than names worth showing.
     */
    private static boolean storageName(String value) {
        return value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
                        + "(?:\\.[a-z0-9]{1,10})?");
    }

    /**
     * Takes the text after the last dot of name and lowercases it, or returns "" when there is no
     * dot or that text is not 1–10 ASCII letters or digits; "report.tar.GZ" gives "gz", while "a.b
     * c" gives "".
     */
    private static String extension(JSONObject document) {
        String name = document.optString("name");
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1);
        return extension.matches("[A-Za-z0-9]{1,10}")
                ? extension.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The label wins only if it is non-empty, not storage-style and differs from the name; the
     * name comes next if it is not storage-style; otherwise a title is generated. An index below 1
     * is shown as 1, so a storage-style name ending ".PNG" with no label at index 0 gives "Gambar
     * proyek 1.png".
     */
    static String documentLabel(JSONObject document, int index) {
        String name = document.isNull("name") ? "" : document.optString("name").trim();
        String label = document.isNull("label")
                ? "" : document.optString("label").trim();
        if (!label.isEmpty() && !storageName(label) && !label.equals(name)) {
            return label;
        }
        if (!name.isEmpty() && !storageName(name)) return name;
        String extension = extension(document);
        boolean image = document.optString("mimeType").startsWith("image/")
                || extension.matches("jpg|jpeg|png|webp|gif|bmp|heic|avif");
        return (image ? "Gambar proyek " : "Dokumen proyek ")
                + Math.max(1, index)
                + (extension.isEmpty() ? "" : "." + extension);
    }

    static String documentMeta(JSONObject document) {
        String extension = extension(document);
        // A valid extension is shown upper-cased; only without one does mimeType choose between
        // the image and document wording.
        String type = extension.isEmpty()
                ? (document.optString("mimeType").startsWith("image/")
                ? "Gambar" : "Dokumen")
                : extension.toUpperCase(Locale.ROOT);
        // A missing size falls back to -1, which selects the placeholder text instead of
        // MediaFiles.label.
        long size = document.optLong("size", -1);
        return type + " · " + (size < 0
                ? "Ukuran belum tersedia" : MediaFiles.label(size));
    }

    /**
     * READY_MADE projects show no tasks. FULL_MAKLUN keeps only quality-related tasks but returns
     * the full list when none match, so it never hides every task. All other kinds, including "",
     * get every task, and a missing "tasks" array yields an empty one.
     */
    static JSONArray visibleTasks(JSONObject project) {
        JSONArray tasks = project.optJSONArray("tasks");
        if (tasks == null) tasks = new JSONArray();
        String kind = kind(project);
        if (kind.equals("READY_MADE")) return new JSONArray();
        if (kind.equals("FULL_MAKLUN")) {
            JSONArray qualityTasks = new JSONArray();
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject task = tasks.optJSONObject(index);
                if (task == null) continue;
                String title = task.optString("title").toLowerCase(Locale.ROOT);
                // Any title containing "quality", "qc" or "q.c." counts, case-insensitively.
                if (title.contains("quality control") || title.contains("qc")
                        || title.contains("quality check") || title.contains("q.c.")
                        || title.contains("quality")) {
                    qualityTasks.put(task);
                }
            }
            if (qualityTasks.length() > 0) return qualityTasks;
        }
        return tasks;
    }

    /**
     * Only the three known codes pass through. If projectType is present but unrecognised, for
     * example "OTHER", the result is "" even when fullMaklun is true; the fullMaklun flag is read
     * only when the projectType key is absent.
     */
    static String kind(JSONObject project) {
        if (project == null) return "";
        String kind = project.optString("projectType");
        if (kind.equals("PRODUCTION")
                || kind.equals("FULL_MAKLUN")
                || kind.equals("READY_MADE")) {
            return kind;
        }
        if (project.has("projectType")) return "";
        return project.optBoolean("fullMaklun")
                ? "FULL_MAKLUN" : "";
    }

    /**
     * MIXED is produced only by kind(JSONArray); any other code, including "", gets the
     * not-available wording.
     */
    static String label(String kind) {
        if (kind.equals("PRODUCTION")) return "Produksi";
        if (kind.equals("FULL_MAKLUN")) return "Full Maklun";
        if (kind.equals("READY_MADE")) return "Beli Jadi";
        if (kind.equals("MIXED")) return "Beragam jenis proyek";
        return "Jenis belum tersedia";
    }

    /**
     * Returns null when productionDetails, snapshot or projects is missing at any level; info must
     * not be null.
     */
    static JSONArray projects(JSONObject info) {
        JSONObject details = info.optJSONObject("productionDetails");
        JSONObject snapshot = details == null ? null : details.optJSONObject("snapshot");
        return snapshot == null ? null : snapshot.optJSONArray("projects");
    }

    /**
     * Returns early as soon as it finds either an unresolvable project or a mismatch, so order
     * matters: PRODUCTION, FULL_MAKLUN, unknown gives "MIXED", but PRODUCTION, unknown,
     * FULL_MAKLUN gives "".
     */
    static String kind(JSONArray projects) {
        if (projects == null || projects.length() == 0) return "";
        String kind = null;
        for (int index = 0; index < projects.length(); index++) {
            String value = kind(projects.optJSONObject(index));
            if (value.isEmpty()) return "";
            if (kind == null) kind = value;
            else if (!kind.equals(value)) return "MIXED";
        }
        return kind == null ? "" : kind;
    }

    static TextView text(ChatStyle style, String value, int size, boolean bold) {
        TextView view = style.text(value, size, style.onSurface);
        view.setPadding(0, style.dp(1), 0, style.dp(1));
        if (bold) view.setTypeface(style.semibold);
        return view;
    }

    /**
     * FULL_MAKLUN gets the green ink on the soft progress colour; every other kind, including ""
     * and MIXED, uses navy on chrome.
     */
    static TextView badge(ChatStyle style, String kind) {
        TextView view = text(style, label(kind), 12, true);
        boolean maklun = kind.equals("FULL_MAKLUN");
        view.setTextColor(maklun
                ? style.context.getColor(R.color.hp_progress_green_ink) : style.navy);
        view.setPadding(style.dp(8), style.dp(5), style.dp(8), style.dp(5));
        view.setBackground(style.shape(maklun
                ? style.context.getColor(R.color.hp_progress_soft)
                : style.chrome, 7, 0));
        return view;
    }

    /**
     * Stacks a small muted caption above a bold 14-size value.
     */
    static LinearLayout metric(ChatStyle style, String label, String value) {
        LinearLayout layout = new LinearLayout(style.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(style, label, 11, false);
        labelView.setTextColor(style.muted);
        layout.addView(labelView);
        layout.addView(text(style, value, 14, true));
        return layout;
    }

    static ProgressBar progress(ChatStyle style, int progress) {
        // The track colour is supplied when the bar is built, and the progress value is passed on
        // unchanged.
        ProjectProgressBar bar = new ProjectProgressBar(style,
                style.context.getColor(R.color.hp_progress_track));
        bar.setProgress(progress);
        return bar;
    }

    static LinearLayout row(ChatStyle style) {
        // A LinearLayout is horizontal by default, so this yields a row whose children are centred
        // vertically.
        LinearLayout row = new LinearLayout(style.context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }
}
