/*
 * Builds a production-detail card from a JSON snapshot and appends it to a container supplied by
 * the caller, with one expandable row per task and one per project's order documents. render
 * creates the card, stores the snapshot's projects and the list container, then calls fill, which
 * wipes and rebuilds that list from the stored array. Each toggle row flips its key in the
 * caller's expanded set and calls fill again, so the set is the only expansion state and render
 * must run before any fill. task and documents add nested views below a row, and the static
 * helpers turn JSON fields into text.
 */
package id.co.solvinia.chat;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The production detail card under a project's info: the marketing line, then each snapshot project
 * with its visible tasks and its order documents. Tasks and the order entry expand by the key
 * "<project id>:<task id>" or "<project id>:order", kept in the caller's expanded set so the state
 * survives re-renders and save()/restore().
 */
final class ProjectDetailsView {
  private final ChatStyle style;
  /**
   * The caller's container; render appends the finished card and a gap to it.
   */
  private final LinearLayout content;
  private final ChatResourcesView.Actions actions;
  /**
   * Owned by the caller and changed by toggle taps; a key looks like "7:12" for task 12 of project
   * 7.
   */
  private final Set<String> expanded;
  /**
   * Both stay null until render finds a snapshot; fill reads them on every rebuild.
   */
  private LinearLayout list;
  private JSONArray projects;

  ProjectDetailsView(ChatStyle style, LinearLayout content, ChatResourcesView.Actions actions, Set<String> expanded) {
    this.style = style; this.content = content; this.actions = actions; this.expanded = expanded;
  }

  /** Appends nothing unless productionDetails holds a snapshot. project may be null. */
  void render(JSONObject project, JSONObject productionDetails) {
    JSONObject snapshot = productionDetails == null ? null : productionDetails.optJSONObject("snapshot");
    // Without a snapshot nothing is appended and list stays null, so no toggle rows exist that
    // could call fill.
    if (snapshot == null) return;
    // ProjectUi.marketing reads the same shape as the info object: "project" and "productionDetails".
    JSONObject info = new JSONObject();
    try { info.put("project", project).put("productionDetails", productionDetails); } catch (Exception ignored) { }
    LinearLayout card = column(); card.setPadding(dp(12), dp(11), dp(12), dp(11)); card.setBackground(style.shape(style.surface, 14, style.line));
    card.addView(ProjectUi.text(style, "Rincian produksi", 17, true));
    TextView marketing = ProjectUi.text(style, ProjectUi.marketing(info), 13, false); marketing.setTextColor(style.navy); card.addView(marketing);
    // May be null when the snapshot has no "projects" array; fill then shows a placeholder.
    projects = snapshot.optJSONArray("projects");
    list = column(); card.addView(list, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    fill();
    content.addView(card); gap(content, 14);
  }

  /** Rebuilds the project list; called again after every expand or collapse. */
  private void fill() {
    // Clearing first lets every toggle rebuild the whole list without duplicating rows.
    list.removeAllViews();
    if (projects == null || projects.length() == 0) { gap(list, 8); list.addView(muted("Belum ada proyek produksi.", 13)); return; }
    for (int i = 0; i < projects.length(); i++) {
      JSONObject project = projects.optJSONObject(i); if (project == null) continue;
      // Task and order keys start with this id, so a task's key combines both ids, e.g. "3:5".
      String id = id(project, i + 1);
      // Math.max keeps the divider at least one pixel tall if dp(1) rounds to zero.
      gap(list, 12); View divider = new View(style.context); divider.setBackgroundColor(style.line); list.addView(divider, new LayoutParams(MATCH_PARENT, Math.max(1, dp(1)))); gap(list, 10);
      LinearLayout top = ProjectUi.row(style);
      // A missing, null or blank name falls back to the 1-based position, e.g. "Proyek 2".
      TextView name = ProjectUi.text(style, project.isNull("name") || project.optString("name").trim().isEmpty() ? "Proyek " + (i + 1) : project.optString("name").trim(), 16, true);
      name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END); top.addView(name, new LayoutParams(0, WRAP_CONTENT, 1));
      String kind = ProjectUi.kind(project);
      if (!kind.isEmpty()) { LayoutParams badge = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT); badge.leftMargin = dp(8); top.addView(ProjectUi.badge(style, kind), badge); }
      list.addView(top, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      String facts = facts(project); if (!facts.isEmpty()) list.addView(muted(facts, 12));
      // A value of -1 means neither progress field is present, so no bar is drawn.
      int percent = percent(project);
      if (percent >= 0) { gap(list, 4); list.addView(ProjectUi.progress(style, percent), new LayoutParams(MATCH_PARENT, dp(5))); }
      JSONArray tasks = ProjectUi.visibleTasks(project);
      for (int t = 0; t < tasks.length(); t++) {
        JSONObject task = tasks.optJSONObject(t); if (task == null) continue;
        String title = task.isNull("title") || task.optString("title").trim().isEmpty() ? "Tugas " + (t + 1) : task.optString("title").trim();
        int taskPercent = percent(task);
        String key = id + ":" + id(task, t + 1);
        // The row text adds the percent when it is known, e.g. "Jahit · 40%".
        toggle(key, title + (taskPercent >= 0 ? " · " + taskPercent + "%" : ""));
        // Expanded content is added right after its row, so it appears beneath it.
        if (expanded.contains(key)) task(task);
      }
      JSONArray documents = project.optJSONArray("documents");
      if (documents != null && documents.length() > 0) {
        String key = id + ":order";
        // The count is the array length, which includes entries that documents later skips because
        // they are not objects.
        toggle(key, "Dokumen pesanan · " + documents.length());
        if (expanded.contains(key)) documents(indented(), documents);
      }
    }
  }

  /** One expandable row. A tap flips the key in the expanded set and re-renders the list. */
  private void toggle(String key, String title) {
    // Read once while building; since a tap rebuilds the whole list, a row never needs updating in
    // place.
    boolean open = expanded.contains(key);
    LinearLayout row = ProjectUi.row(style); row.setMinimumHeight(dp(48)); row.setPadding(dp(4), dp(4), dp(4), dp(4));
    row.setBackground(style.ripple(style.surface, 10, 0));
    TextView label = ProjectUi.text(style, title, 14, open); label.setMaxLines(3); label.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(label, new LayoutParams(0, WRAP_CONTENT, 1));
    ImageView chevron = new ImageView(style.context); chevron.setImageResource(R.drawable.ic_chevron_right);
    // A 90-degree rotation turns the chevron down for an open row.
    chevron.setImageTintList(ColorStateList.valueOf(style.navy)); chevron.setRotation(open ? 90 : 0);
    // The row's content description already says open or close, so the icon is hidden from screen
    // readers.
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron, new LayoutParams(dp(18), dp(18)));
    row.setFocusable(true); row.setContentDescription(title + (open ? ", tutup rincian" : ", buka rincian"));
    // remove returns false when the key was absent, and add then opens it, so one tap flips the
    // state; fill then redraws every row to match.
    row.setOnClickListener(view -> { if (!expanded.remove(key)) expanded.add(key); fill(); });
    list.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  /** The expanded part of a task: its known fields, notes and documents. */
  private void task(JSONObject task) {
    // indented appends the box to list straight away, placing it under the task's row.
    LinearLayout box = indented();
    if (!task.isNull("status") && !task.optString("status").isEmpty()) box.addView(ProjectUi.text(style, "Status: " + task.optString("status"), 13, false));
    int percent = percent(task);
    // The gap after the bar separates it from the facts line below.
    if (percent >= 0) { box.addView(ProjectUi.text(style, "Progres: " + percent + "%", 13, false)); box.addView(ProjectUi.progress(style, percent), new LayoutParams(MATCH_PARENT, dp(5))); gap(box, 4); }
    String facts = facts(task); if (!facts.isEmpty()) box.addView(muted(facts, 12));
    // Notes and description each get their own line when non-blank, so both can show.
    for (String field : new String[] { "notes", "description" }) if (!task.isNull(field) && !task.optString(field).trim().isEmpty()) box.addView(ProjectUi.text(style, task.optString(field).trim(), 13, false));
    JSONArray documents = task.optJSONArray("documents");
    if (documents != null && documents.length() > 0) documents(box, documents);
    // Only the fields above add views to the box, so an empty box gets a placeholder instead of
    // leaving a blank gap.
    if (box.getChildCount() == 0) box.addView(muted("Belum ada rincian tugas.", 12));
  }

  /** Each document opens through actions.document. */
  private void documents(LinearLayout parent, JSONArray documents) {
    for (int i = 0; i < documents.length(); i++) {
      JSONObject document = documents.optJSONObject(i); if (document == null) continue;
      String label = ProjectUi.documentLabel(document, i + 1), meta = ProjectUi.documentMeta(document);
      LinearLayout row = column(); row.setMinimumHeight(dp(48)); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(6), dp(10), dp(6));
      row.setBackground(style.ripple(style.surface, 10, style.line));
      // Middle ellipsis keeps both the start and the end of a long label visible.
      TextView title = ProjectUi.text(style, label, 14, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.MIDDLE); row.addView(title);
      row.addView(muted(meta, 12));
      row.setFocusable(true); row.setContentDescription("Buka " + label + ", " + meta);
      // Each listener captures its own document, so a tap opens the entry of that row.
      row.setOnClickListener(view -> actions.document(document));
      gap(parent, 5); parent.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
  }

  /** Quantity and dates that are present, joined with " · ". */
  private static String facts(JSONObject item) {
    ArrayList<String> parts = new ArrayList<>();
    // totalQty wins over qty; a value of 0 still shows as "0 pcs", because only null or absent
    // fields are skipped.
    if (!item.isNull("totalQty")) parts.add(item.optLong("totalQty") + " pcs");
    else if (!item.isNull("qty")) parts.add(item.optLong("qty") + " pcs");
    if (!item.isNull("vendorQty")) parts.add("Selesai di vendor: " + item.optLong("vendorQty") + " pcs");
    // isNull is also true for absent keys, so a missing date adds nothing.
    if (!item.isNull("dueDate")) parts.add("Target: " + day(item.optString("dueDate")));
    return TextUtils.join(" · ", parts);
  }

  /** "percent", else "progress", clamped to 0–100; -1 when neither is given. */
  private static int percent(JSONObject item) {
    // "percent" beats "progress"; e.g. progress 150 gives 100, percent -5 gives 0, and a
    // non-numeric value reads as 0 through optInt.
    String field = !item.isNull("percent") ? "percent" : !item.isNull("progress") ? "progress" : null;
    return field == null ? -1 : Math.max(0, Math.min(100, item.optInt(field)));
  }

  /** The item's id when it is a positive number, as restore() expects, otherwise its position. */
  private static String id(JSONObject item, int position) {
    String value = item.optString("id");
    // "12" is kept, while "0", "012", "-3", "abc" or a missing id fall back to the position, so
    // keys are never empty.
    return value.matches("[1-9][0-9]*") ? value : String.valueOf(position);
  }

  /** An ISO instant in Jakarta time, or a plain date; anything else is shown as it is. */
  private static String day(String value) {
    DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("id", "ID"));
    // Jakarta is seven hours ahead of UTC, so an instant late in the UTC evening shows as the next
    // day.
    try { return format.withZone(ZoneId.of("Asia/Jakarta")).format(Instant.parse(value)); } catch (Exception notInstant) { }
    // A plain ISO date is formatted without any zone; text that parses as neither is returned
    // unchanged.
    try { return format.format(LocalDate.parse(value)); } catch (Exception notDate) { return value; }
  }

  /**
   * Always appended to list rather than to a given parent, so it must be called right after the
   * row it belongs to.
   */
  private LinearLayout indented() { LinearLayout box = column(); box.setPadding(dp(12), 0, 0, dp(6)); list.addView(box, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return box; }
  private TextView muted(String value, int size) { TextView view = ProjectUi.text(style, value, size, false); view.setTextColor(style.muted); return view; }
  private LinearLayout column() { LinearLayout column = new LinearLayout(style.context); column.setOrientation(LinearLayout.VERTICAL); return column; }
  /**
   * An empty view one pixel wide and the given height in dp serves as vertical spacing.
   */
  private void gap(LinearLayout parent, int height) { parent.addView(new View(style.context), new LayoutParams(1, dp(height))); }
  private int dp(float value) { return style.dp(value); }
}
