/*
 * Builds a horizontally scrolling row of chips, one per id, each with a label and a count badge,
 * and reports taps through Select. paint sets the on or off look of one chip; select repaints all
 * of them, counts fills the badges from a JSON object, and available disables every chip except
 * "all". Tapping a chip does not repaint it, so the caller has to call select with the new id.
 */
package id.co.solvinia.chat;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Single-row segmented filter with press feedback and per-chip counts. */
final class ProjectFilterBar extends HorizontalScrollView {
    interface Select { void accept(String value); }

    private final ChatStyle style;
    /**
     * Secondary bars use smaller text and chips, rounder corners, muted labels and no elevation.
     */
    private final boolean secondary;
    private final String[] ids;
    private final String[] labels;
    private final LinearLayout[] chips;
    private final TextView[] counts;

    ProjectFilterBar(ChatStyle style, String[] ids, String[] labels, String current, Select select) {
        this(style, ids, labels, current, select, false);
    }

    /**
     * labels is read at each index of ids, so it needs at least as many entries; every chip has
     * the label as child 0, which paint relies on.
     */
    ProjectFilterBar(ChatStyle style, String[] ids, String[] labels, String current,
                     Select select, boolean secondary) {
        super(style.context);
        this.style = style;
        this.secondary = secondary;
        this.ids = ids;
        this.labels = labels;
        counts = new TextView[ids.length];
        chips = new LinearLayout[ids.length];
        setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, style.dp(3), 0, style.dp(3));
        // WRAP_CONTENT width lets the row grow past the bar's width and scroll.
        addView(row, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < ids.length; i++) {
            final String value = ids[i];
            boolean on = value.equals(current);
            LinearLayout chip = new LinearLayout(getContext());
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setFocusable(true);
            chip.setContentDescription(labels[i]);
            chip.setOnClickListener(v -> select.accept(value));
            TextView label = style.text(labels[i], secondary ? 12 : 13, on ? style.surface : style.navy);
            label.setSingleLine(true);
            chip.addView(label, new LinearLayout.LayoutParams(-2, -2));
            TextView number = style.text("", 11, on ? style.navyDeep : style.muted);
            number.setTypeface(style.monoBold);
            number.setGravity(Gravity.CENTER);
            number.setMinWidth(style.dp(secondary ? 15 : 19));
            number.setPadding(style.dp(secondary ? 4 : 5), 0, style.dp(secondary ? 4 : 5), 0);
            // The count is hidden from accessibility because counts appends it to the chip's
            // description instead.
            number.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            counts[i] = number;
            LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(-2, style.dp(secondary ? 15 : 19));
            numberLp.leftMargin = style.dp(6);
            chip.addView(number, numberLp);
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, style.dp(secondary ? 29 : 36));
            chipLp.rightMargin = style.dp(6);
            row.addView(chip, chipLp);
            chips[i] = chip;
            paint(i, on);
            // Posted because getLeft is 0 before layout; the scroll brings the selected chip into
            // view with 8 dp to spare on its left.
            if (on) chip.post(() -> smoothScrollTo(Math.max(0, chip.getLeft() - style.dp(8)), 0));
        }
    }

    private void paint(int i, boolean on) {
        LinearLayout chip = chips[i];
        chip.setSelected(on);
        // Clears any resource background before a new ripple is set over the fill, whose colour
        // and border change with the state.
        chip.setBackgroundResource(0);
        GradientDrawable fill = style.shape(on ? style.navy : style.surface,
                secondary ? 15 : 11, on ? 0 : style.line);
        chip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(style.line), fill, null));
        if (on && !secondary) {
            chip.setElevation(style.dp(4));
            if (Build.VERSION.SDK_INT >= 28) {
                chip.setOutlineAmbientShadowColor(style.navy);
                chip.setOutlineSpotShadowColor(style.navy);
            }
        } else {
            chip.setElevation(0);
        }
        TextView label = (TextView) chip.getChildAt(0);
        label.setTextColor(on ? style.surface : (secondary ? style.muted : style.navy));
        label.setTypeface(on ? style.semibold : style.medium);
        counts[i].setTextColor(on ? style.navyDeep : style.muted);
        counts[i].setBackground(style.shape(on ? style.gold
                : (secondary ? Color.TRANSPARENT : style.chrome), 10, Color.TRANSPARENT));
    }

    /**
     * A key that is missing gives -1 and hides the badge; for {"open":3} the "open" chip shows 3
     * and reads as "label, 3".
     */
    void counts(JSONObject source) {
        for (int i = 0; i < ids.length; i++) {
            int count = source.optInt(ids[i], -1);
            counts[i].setText(count < 0 ? "" : String.valueOf(count));
            counts[i].setVisibility(count < 0 ? View.GONE : View.VISIBLE);
            chips[i].setContentDescription(labels[i] + (count < 0 ? "" : ", " + count));
        }
    }

    void available(boolean available) {
        for (int i = 0; i < ids.length; i++) {
            // The "all" chip stays usable so a filter can always be cleared.
            boolean enabled = available || ids[i].equals("all");
            chips[i].setEnabled(enabled);
            chips[i].setAlpha(enabled ? 1f : 0.45f);
        }
    }

    void select(String current) {
        for (int i = 0; i < ids.length; i++) paint(i, ids[i].equals(current));
    }
}
