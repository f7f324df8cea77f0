/*
 * Builds the hub home screen in code: a navy hero with a time-of-day greeting, a metrics card
 * overlapping the hero's lower edge, a list of follow-up tasks, a row of quick actions and a
 * timeline of the newest conversation messages. The constructor builds the fixed parts first. It
 * then calls update with -1 counts and an empty array, so every number starts as a dash or loading
 * text until the caller supplies data. Later update calls rebuild the task and activity lists from
 * scratch. Every tap goes out as a string key through Actions, and permitted checks the optional
 * access JSON to disable entries for modules the account lacks.
 */
package id.co.solvinia.chat;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only tasks, activities, badge, activeValue and unreadValue change after construction. All five
 * are created before the constructor's final update call, which needs each of them.
 */
final class HubHomeView extends LinearLayout {
    /**
     * Receives keys such as "projects", "chat", "quotes", "activities", "ready" or "channel:" plus
     * a conversation id. The view never interprets them beyond passing them on.
     */
    interface Actions {
        void open(String action);
    }

    private final ChatStyle style;
    private final Actions actions;
    private final boolean commercial;
    /**
     * Maps a module name to flags such as "view" and "create". When it is null or has no keys,
     * permitted allows every action.
     */
    private final JSONObject access;
    private final String first;
    /**
     * Emptied and refilled on every update, so they hold only the rows for the latest data.
     */
    private LinearLayout tasks;
    private LinearLayout activities;
    /**
     * Shows the total of the known task counts. It is hidden whenever a count it needs is unknown.
     */
    private TextView badge;
    /**
     * Assigned inside metrics() while the constructor runs, then rewritten by each update.
     */
    private TextView activeValue;
    private TextView unreadValue;

    HubHomeView(ChatStyle style, String userName, String roleTitle, boolean commercial, JSONObject access, Actions actions) {
        super(style.context);
        this.style = style;
        this.actions = actions;
        this.commercial = commercial;
        this.access = access;
        String cleanName = userName == null ? "" : userName.trim();
        // A blank or null name falls back to "Tim". Otherwise only the first whitespace-separated
        // word is kept, so a two-word name greets by its first word.
        first = cleanName.isEmpty() ? "Tim" : cleanName.split("\\s+")[0];

        setOrientation(VERTICAL);
        setBackgroundColor(style.chrome);

        // metrics() runs here and assigns activeValue and unreadValue. It must come before the
        // update call at the end of the constructor, which writes into both.
        addView(new HeroMetrics(hero(roleTitle), metrics()), new LayoutParams(-1, -2));

        LinearLayout body = column();
        body.setPadding(style.dp(16), 0, style.dp(16), style.dp(26));
        addView(body, new LayoutParams(-1, -2));

        // heading returns its row so the badge can sit right after the title. INVISIBLE rather
        // than GONE keeps the badge's space, so the heading does not shift when a total appears.
        LinearLayout taskHeading = heading(body, "Perlu ditindaklanjuti", null);
        badge = label("", 12, 700, style.surface, 1.3f);
        badge.setTypeface(style.monoBold);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(style.dp(23));
        badge.setPadding(style.dp(8), 0, style.dp(8), 0);
        badge.setBackground(style.shape(style.navy, 21, 0));
        badge.setVisibility(INVISIBLE);
        LayoutParams badgeParams = new LayoutParams(-2, style.dp(23));
        badgeParams.leftMargin = style.dp(10);
        taskHeading.addView(badge, badgeParams);

        tasks = column();
        tasks.setBackground(style.shape(style.surface, 18, style.line));
        // Clipping to the rounded background keeps row ripples and the left stripes inside the
        // card's corners.
        tasks.setClipToOutline(true);
        tasks.setElevation(style.dp(1));
        tasks.setPadding(style.dp(1), style.dp(1), style.dp(1), style.dp(1));
        body.addView(tasks);

        heading(body, "Aksi cepat", null);
        LinearLayout quickRow = new LinearLayout(getContext());
        body.addView(quickRow);
        // Both branches add four tiles. Only the first gets the primary navy style, and each
        // tile's action key is checked by permitted.
        if (commercial) {
            quick(quickRow, R.drawable.ic_hub_file_plus, "Quotation", "quotes", true);
            quick(quickRow, R.drawable.ic_hub_user_plus, "Klien baru", "new-client", false);
            quick(quickRow, R.drawable.ic_hub_folder_search, "Cari proyek", "projects", false);
            quick(quickRow, R.drawable.ic_hub_folder_plus, "Buat proyek", "new-project", false);
        } else {
            quick(quickRow, R.drawable.ic_hub_package_check, "Catat kirim", "ready", true);
            quick(quickRow, R.drawable.ic_hub_folder_search, "Cari proyek", "projects", false);
            quick(quickRow, R.drawable.ic_users, "Tim", "chat", false);
            quick(quickRow, R.drawable.ic_sliders_horizontal, "Pengaturan", "settings", false);
        }

        heading(body, "Aktivitas terbaru", "Lihat semua");
        activities = column();
        body.addView(activities);
        // Renders the placeholder state: dashes for both metrics, loading titles for the tasks and
        // the empty-activity message.
        update(-1, -1, -1, -1, -1, false, new JSONArray());
    }

    private View hero(String roleTitle) {
        LinearLayout hero = new RoundedHero();
        // The 56dp bottom padding leaves room under the stitch line for the metrics card.
        // HeroMetrics overlaps the card 38dp into the hero.
        hero.setPadding(style.dp(18), style.dp(26), style.dp(18), style.dp(56));
        hero.setBackground(style.weaveNavy());

        // Locale.ROOT keeps the uppercase result the same on every device locale.
        TextView eyebrow = label(("Contoso Apparel · " + roleTitle).toUpperCase(Locale.ROOT), 10.5f, 700, style.goldLight, 1f);
        eyebrow.setTypeface(style.monoBold);
        eyebrow.setLetterSpacing(.2f);
        hero.addView(eyebrow);
        TextView greeting = label("Selamat " + slot() + ", " + first + ".", 27, 700, style.surface, 1.18f);
        greeting.setTypeface(HomeTypography.display(getContext(), 700));
        greeting.setLetterSpacing(-.025f);
        add(hero, greeting, 10, 0);
        add(hero, label("Ini yang perlu Anda perhatikan hari ini.", 13, 400, Color.argb(158, 255, 255, 255), 1.5f), 6, 0);

        ChatStyle.Stitch stitch = new ChatStyle.Stitch(style, Color.argb(97, 240, 195, 107));
        LayoutParams params = new LayoutParams(-1, style.dp(2));
        params.topMargin = style.dp(20);
        hero.addView(stitch, params);
        return hero;
    }

    /**
     * Buckets the current device-local hour. For example, 0–10 gives "pagi", 11–14 "siang", 15–18
     * "sore" and 19–23 "malam".
     */
    private static String slot() {
        int hour = LocalTime.now().getHour();
        return hour < 11 ? "pagi" : hour < 15 ? "siang" : hour < 19 ? "sore" : "malam";
    }

    /**
     * Builds a two-cell card with a 1dp divider inset 16dp from top and bottom. It returns the
     * card and stores each cell's value view in a field.
     */
    private LinearLayout metrics() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(HORIZONTAL);
        card.setElevation(style.dp(2));
        card.setBackground(style.shape(style.surface, 20, style.line));
        card.setClipToOutline(true);
        activeValue = metric(card, "PROYEK AKTIF", "Pantau pekerjaan tim", "projects", true);
        View divider = new View(getContext());
        divider.setBackgroundColor(style.chrome2);
        LayoutParams params = new LayoutParams(style.dp(1), -1);
        params.topMargin = style.dp(16);
        params.bottomMargin = style.dp(16);
        card.addView(divider, params);
        unreadValue = metric(card, "PESAN BARU", "Lanjutkan percakapan", "chat", false);
        return card;
    }

    /**
     * Makes a whole tappable cell that opens the given action. It returns the large value TextView
     * so update can set the number later. The primary (left) cell gets 2dp more left padding.
     */
    private TextView metric(LinearLayout row, String title, String detail, String action, boolean primary) {
        LinearLayout cell = column();
        cell.setPadding(primary ? style.dp(18) : style.dp(16), style.dp(17), style.dp(15), style.dp(15));
        cell.setMinimumHeight(style.dp(92));
        cell.setFocusable(true);
        cell.setContentDescription(title);
        cell.setOnClickListener(v -> actions.open(action));

        TextView label = label(title, 10.5f, 700, style.context.getColor(R.color.hp_ink_3), 1f);
        label.setTypeface(style.monoBold);
        label.setLetterSpacing(.14f);
        label.setGravity(Gravity.CENTER_VERTICAL);
        cell.addView(label);

        LinearLayout valueLine = new LinearLayout(getContext());
        valueLine.setOrientation(HORIZONTAL);
        valueLine.setGravity(Gravity.BOTTOM);
        TextView value = label("—", 31, 700, style.navy, 1f);
        value.setTypeface(style.monoBold);
        value.setGravity(Gravity.CENTER_VERTICAL);
        // The value's height is fixed to its text size in pixels instead of its padded line
        // height. Its bottom then sits close to the chevron, which is bottom-aligned in the same
        // row.
        valueLine.addView(value, new LayoutParams(-2, Math.round(value.getTextSize())));
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setImageTintList(ColorStateList.valueOf(style.context.getColor(R.color.hp_ink_3)));
        // The 20dp chevron box holds a 16dp icon offset 2dp, so 2 + 16 + 2 = 20 centres it.
        svg(chevron, 16, 2, 2);
        LayoutParams chevronParams = new LayoutParams(style.dp(20), style.dp(20));
        chevronParams.leftMargin = style.dp(6);
        chevronParams.bottomMargin = style.dp(3);
        valueLine.addView(chevron, chevronParams);
        add(cell, valueLine, 9, 0);
        add(cell, label(detail, 11.5f, 400, style.muted, 1.45f), 8, 0);
        // Width 0 with weight 1 makes both cells share the width left after the 1dp divider
        // equally.
        row.addView(cell, new LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * Appends one row to tasks. A null count shows only the title and detail, and the divider flag
     * adds a rule above every row except the first.
     */
    private void task(int icon, String count, String title, String detail,
                      int accent, int softBackground, int countColor, String action, boolean divider) {
        if (divider) rule(tasks, style.chrome2);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout cell = new FrameLayout(getContext());

        // An ImageView without an image measures no height of its own, where a plain View takes all
        // that a stretched home offers; the stripe then matches the row's height.
        View stripe = new ImageView(getContext());
        GradientDrawable stripeShape = new GradientDrawable();
        stripeShape.setColor(countColor);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // right-hand corners round by 3dp.
        stripeShape.setCornerRadii(new float[] { 0, 0, style.dp(3), style.dp(3), 0, 0, style.dp(3), style.dp(3) });
        stripe.setBackground(stripeShape);
        FrameLayout.LayoutParams stripeParams = new FrameLayout.LayoutParams(style.dp(3), -1);
        // The 15dp margins match the content's vertical padding, so the stripe spans the content
        // area rather than the full row.
        stripeParams.setMargins(0, style.dp(15), 0, style.dp(15));
        cell.addView(stripe, stripeParams);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(style.dp(18), style.dp(15), style.dp(15), style.dp(15));
        content.setMinimumHeight(style.dp(78));
        cell.addView(content, new FrameLayout.LayoutParams(-1, -2));

        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(accent));
        // The 43dp icon box holds a 21dp icon offset 11dp, so 11 + 21 + 11 = 43 centres it on the
        // soft background.
        svg(iconView, 21, 11, 11);
        iconView.setBackground(style.shape(softBackground, 14, 0));
        content.addView(iconView, new LayoutParams(style.dp(43), style.dp(43)));
        LinearLayout text = column();
        SpannableStringBuilder line = new SpannableStringBuilder();
        // The description's base size is 12sp, so the count's 1.3333 factor renders at 16sp and
        // the title's 1.2083 factor at 14.5sp. The trailing detail stays at 12sp in the muted
        // colour. For example, count "4" gives "4 quotation perlu ditindaklanjuti …".
        if (count != null) {
            int start = line.length();
            line.append(count);
            line.setSpan(new RelativeSizeSpan(1.3333334f), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.setSpan(new ForegroundColorSpan(countColor), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A font span is needed because TextView has no per-range typeface setter. The count
            // uses the mono face and the title the 600-weight body face.
            line.setSpan(font(style.monoBold), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append(" ");
        }
        int titleStart = line.length();
        line.append(title);
        line.setSpan(new RelativeSizeSpan(1.2083334f), titleStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new ForegroundColorSpan(style.ink), titleStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(font(HomeTypography.body(getContext(), 600)), titleStart, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.append(" ").append(detail);
        TextView description = label("", 12, 400, style.muted, 1.5f);
        description.setText(line);
        text.addView(description, new LayoutParams(-1, -2));
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = style.dp(13);
        textParams.rightMargin = style.dp(11);
        content.addView(text, textParams);

        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setImageTintList(ColorStateList.valueOf(style.context.getColor(R.color.hp_ink_3)));
        svg(chevron, 17, 1, 1);
        content.addView(chevron, new LayoutParams(style.dp(20), style.dp(20)));
        // A disabled view does not fire its click listener, so the listener can be attached
        // unconditionally. Unlike quick tiles, a blocked task keeps full opacity.
        content.setEnabled(permitted(action));
        content.setFocusable(permitted(action));
        content.setOnClickListener(v -> actions.open(action));
        content.setBackground(style.ripple(Color.TRANSPARENT, 0, 0));
        tasks.addView(cell, new LayoutParams(-1, -2));
    }

    /**
     * Adds a 54dp icon tile with a caption to the quick-action row. A blocked action is disabled,
     * dimmed to 45% and announced as unavailable.
     */
    private void quick(LinearLayout row, int icon, String label, String action, boolean primary) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setMinimumHeight(style.dp(91));
        ImageView tile = new ImageView(getContext());
        tile.setImageResource(icon);
        if (primary) {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{style.navyLight, style.navy});
            fill.setCornerRadius(style.dp(17));
            // Math.max(1, …) keeps the stroke at least one pixel even if dp(1) rounds to zero.
            fill.setStroke(Math.max(1, style.dp(1)), Color.argb(82, 0xf0, 0xc3, 0x6b));
            // With a null mask the ripple is clipped to the gradient layer, so it follows the
            // tile's 17dp rounded corners.
            tile.setBackground(new RippleDrawable(ColorStateList.valueOf(style.line), fill, null));
            tile.setImageTintList(ColorStateList.valueOf(style.goldLight));
        } else {
            tile.setBackground(style.ripple(style.surface, 17, style.line));
            tile.setImageTintList(ColorStateList.valueOf(style.navy));
        }
        // For the plain tile, 16 + 22 + 16 = 54 centres the icon in the 54dp tile.
        svg(tile, primary ? 23 : 22, primary ? 15 : 16, primary ? 15 : 16);
        if (primary) {
            tile.setElevation(style.dp(5));
            // Coloured outline shadows exist only from API 28. Older devices keep the default
            // shadow colour.
            if (Build.VERSION.SDK_INT >= 28) {
                tile.setOutlineAmbientShadowColor(style.navy);
                tile.setOutlineSpotShadowColor(style.navy);
            }
        }
        item.addView(tile, new LayoutParams(style.dp(54), style.dp(54)));
        TextView text = label(label, 11.5f, primary ? 600 : 500, primary ? style.navy : style.ink, 1.35f);
        text.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(-1, -2);
        textParams.topMargin = style.dp(9);
        item.addView(text, textParams);
        boolean enabled = permitted(action);
        item.setEnabled(enabled);
        item.setAlpha(enabled ? 1f : .45f);
        item.setContentDescription(label + (enabled ? "" : ", akses tidak tersedia"));
        item.setFocusable(enabled);
        item.setOnClickListener(v -> actions.open(action));
        LayoutParams params = new LayoutParams(0, -2, 1);
        // Only tiles after the first get a 10dp gap, so the row starts flush at its left edge.
        if (row.getChildCount() > 0) params.leftMargin = style.dp(10);
        row.addView(item, params);
    }

    /**
     * Adds one timeline row: a dot with an optional highlight ring, a stem below it, and text with
     * title, PO chip, detail, time and author. Tapping the row opens the conversation by id.
     */
    private void activityItem(LinearLayout parent, String title, String poNumber, String detail, String time, String author, boolean system, boolean latest, String channelId) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        LinearLayout timeline = column();
        timeline.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout dotStack = new FrameLayout(getContext());
        // Only the newest entry gets the translucent 22dp ring drawn behind its 12dp dot.
        if (latest) {
            View ring = new View(getContext());
            GradientDrawable ringShape = new GradientDrawable();
            ringShape.setShape(GradientDrawable.OVAL);
            ringShape.setColor(0x24_0e94_88);
            ring.setBackground(ringShape);
            dotStack.addView(ring, new FrameLayout.LayoutParams(style.dp(22), style.dp(22), Gravity.CENTER));
        }
        View dot = new View(getContext());
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        // System messages get a soft green fill with a teal ring. User messages get a white fill
        // with a grey ring.
        dotShape.setColor(system ? style.context.getColor(R.color.hp_hub_green_soft) : Color.WHITE);
        dotShape.setStroke(Math.max(1, style.dp(2)), system ? style.teal : style.context.getColor(R.color.hp_chrome_400));
        dot.setBackground(dotShape);
        dotStack.addView(dot, new FrameLayout.LayoutParams(style.dp(12), style.dp(12), Gravity.CENTER));
        LayoutParams dotParams = new LayoutParams(-2, -2);
        dotParams.topMargin = style.dp(4);
        timeline.addView(dotStack, dotParams);
        View stem = new ImageView(getContext());
        stem.setBackgroundColor(style.context.getColor(R.color.hp_chrome_300));
        // Zero height with weight 1 lets the stem fill whatever height the timeline column gets
        // below the dot; as an ImageView it asks for none itself (see the task stripe).
        LayoutParams stemParams = new LayoutParams(style.dp(2), 0);
        stemParams.weight = 1f;
        stemParams.setMargins(style.dp(8), 0, 0, 0);
        timeline.addView(stem, stemParams);
        // The 18dp column matches the row's height, which is what gives the weighted stem room to
        // stretch below the dot.
        row.addView(timeline, new LayoutParams(style.dp(18), -1));

        LinearLayout text = column();
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = style.dp(16);
        row.addView(text, textParams);
        LinearLayout titleLine = new LinearLayout(getContext());
        titleLine.setOrientation(HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        // Missing or empty title, PO number, detail or author parts are left out rather than drawn
        // as empty views.
        if (title != null && !title.isEmpty()) titleLine.addView(label(title, 13.5f, 600, style.ink, 1.35f), new LayoutParams(-2, -2));
        if (poNumber != null && !poNumber.isEmpty()) {
            TextView po = label(poNumber, 11, 600, style.navyLight, 1.3f);
            po.setTypeface(style.monoBold);
            po.setBackground(style.shape(style.chrome, 7, style.line));
            po.setPadding(style.dp(8), style.dp(4), style.dp(8), style.dp(4));
            po.setMaxLines(1);
            // Middle ellipsis keeps both the start and the end of a long PO number visible.
            po.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LayoutParams poParams = new LayoutParams(-2, -2);
            poParams.leftMargin = style.dp(8);
            titleLine.addView(po, poParams);
        }
        text.addView(titleLine);
        if (detail != null && !detail.isEmpty()) {
            TextView description = label(detail, 12.5f, 400, style.muted, 1.5f);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams detailParams = new LayoutParams(-1, -2);
            detailParams.topMargin = style.dp(4);
            text.addView(description, detailParams);
        }
        LinearLayout meta = new LinearLayout(getContext());
        meta.setOrientation(HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.addView(label(time, 11, 400, style.context.getColor(R.color.hp_ink_3), 1.4f), new LayoutParams(-2, -2));
        if (author != null && !author.isEmpty()) {
            TextView by = label(author.toUpperCase(Locale.ROOT), 9.5f, 600, style.muted, 1.4f);
            by.setBackground(style.shape(style.surface, 11, style.line));
            by.setPadding(style.dp(8), style.dp(4), style.dp(8), style.dp(4));
            LayoutParams byParams = new LayoutParams(-2, -2);
            byParams.leftMargin = style.dp(8);
            meta.addView(by, byParams);
        }
        LayoutParams metaParams = new LayoutParams(-1, -2);
        metaParams.topMargin = style.dp(6);
        text.addView(meta, metaParams);
        row.setFocusable(true);
        // The conversation id is read when the row is built, so a missing id becomes part of the
        // key as whatever optString returned.
        row.setOnClickListener(v -> actions.open("channel:" + channelId));
        parent.addView(row, new LayoutParams(-1, -2));
    }

    /**
     * Central text factory. style.text receives the rounded size, then the exact fractional size
     * times the user's text scale replaces it. For example, 10.5 reaches style.text as 11 but is
     * drawn at 10.5sp × scale.
     */
    private TextView label(String text, float sizeSp, int weight, int color, float lineFactor) {
        TextView view = style.text(text, Math.round(sizeSp), color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * ChatPreferences.textScale(getContext()));
        view.setTypeface(HomeTypography.body(getContext(), weight));
        view.setPadding(0, 0, 0, 0);
        view.setLetterSpacing(0f);
        // Target line height in pixels is sp × text scale × scaledDensity × lineFactor. For
        // example, 12sp at scale 1, density 2 and factor 1.5 gives 36px.
        leading(view, sizeSp * ChatPreferences.textScale(getContext()) * getResources().getDisplayMetrics().scaledDensity * lineFactor, view.getTextSize(), view.getTypeface());
        return view;
    }

    /**
     * The typeface is set in both the draw and the measure pass, so span widths match what is
     * drawn.
     */
    private MetricAffectingSpan font(Typeface typeface) {
        return new MetricAffectingSpan() {
            @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(typeface); }
            @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(typeface); }
        };
    }

    // Pads the text view so each line takes the requested line height.
    private void leading(TextView view, float lineHeight, float textSize, Typeface typeface) {
        // Works on a copy so the view's own paint is not changed while measuring.
        Paint measured = new Paint(view.getPaint());
        measured.setTextSize(textSize);
        measured.setTypeface(typeface);
        Paint.FontMetricsInt metrics = measured.getFontMetricsInt();
        // If the font's ascent-to-descent span is 28px and the target is 36px, extra is 8. Each
        // line gains 8px of spacing, and the padding is split 4 top and 4 bottom so the first and
        // last lines also get their share. A font taller than the target gives zero extra and
        // never negative spacing.
        float extra = Math.max(0f, lineHeight - (metrics.descent - metrics.ascent));
        view.setLineSpacing(extra, 1f);
        view.setPadding(0, (int) Math.floor(extra / 2f), 0, (int) Math.ceil(extra / 2f));
        view.setMinHeight(Math.round(lineHeight));
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(VERTICAL);
        return value;
    }

    /**
     * Adds a full-width child with the given top and bottom margins in dp.
     */
    private void add(LinearLayout parent, View child, int topDp, int bottomDp) {
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = style.dp(topDp);
        params.bottomMargin = style.dp(bottomDp);
        parent.addView(child, params);
    }

    private void rule(LinearLayout parent, int color) {
        View line = new View(getContext());
        line.setBackgroundColor(color);
        // The rule is at least one pixel tall even where dp(1) would round to zero.
        parent.addView(line, new LayoutParams(-1, Math.max(1, style.dp(1))));
    }

    /**
     * With no action, the title wraps its content so items added later, such as the badge, follow
     * it. With an action, the title takes the spare width to push the link to the right edge.
     */
    private LinearLayout heading(LinearLayout parent, String title, String action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(style.dp(34));
        TextView label = label(title, 15.5f, 700, style.ink, 1.4f);
        label.setTypeface(HomeTypography.display(getContext(), 700));
        label.setLetterSpacing(-.015f);
        row.addView(label, action == null ? new LayoutParams(-2, -2) : new LayoutParams(0, -2, 1));
        if (action != null) {
            TextView link = label(action, 12, 600, style.navy, 1.4f);
            link.setGravity(Gravity.CENTER);
            link.setMinHeight(style.dp(36));
            link.setFocusable(true);
            link.setContentDescription(action);
            // The link always opens "activities", whatever text it shows.
            link.setOnClickListener(v -> actions.open("activities"));
            row.addView(link);
        }
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = style.dp(26);
        params.bottomMargin = style.dp(8);
        parent.addView(row, params);
        return row;
    }

    /**
     * Only "quotes", "new-client" and "new-project" are gated. "quotes" needs "view" on
     * "quotation", and the other two need "create" on "klien" or "proyek". A non-empty map that
     * lacks the module denies the action, and every other key is always allowed.
     */
    private boolean permitted(String action) {
        if (access == null || access.length() == 0) return true;
        String module = action.equals("quotes") ? "quotation" : action.equals("new-client") ? "klien" : action.equals("new-project") ? "proyek" : null;
        if (module == null) return true;
        JSONObject item = access.optJSONObject(module);
        return item != null && item.optBoolean(action.equals("quotes") ? "view" : "create");
    }

    /**
     * Scales the drawable from its intrinsic size to a square of the given dp, then shifts it by
     * the offsets. This places icons exactly inside boxes whose padding has been cleared.
     */
    private void svg(ImageView view, float size, float offsetX, float offsetY) {
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        // getDrawable() must already hold an image, so callers set the image resource before
        // calling this.
        matrix.setScale((float) style.dp(size) / view.getDrawable().getIntrinsicWidth(), (float) style.dp(size) / view.getDrawable().getIntrinsicHeight());
        matrix.postTranslate(style.dp(offsetX), style.dp(offsetY));
        view.setImageMatrix(matrix);
    }

    /**
     * Negative counts mean unknown and render as a dash or loading text. Each call clears and
     * rebuilds the task rows, the badge and up to three activity entries.
     */
    void update(int active, long unread, int readyPo, int drafts, int openQuotes, boolean quoteError, JSONArray conversations) {
        activeValue.setText(active < 0 ? "—" : String.valueOf(active));
        unreadValue.setText(unread >= 0 ? String.valueOf(unread) : "—");
        tasks.removeAllViews();
        int green = style.context.getColor(R.color.hp_hub_green_ink);
        int greenSoft = style.context.getColor(R.color.hp_hub_green_soft);
        // The task row always appears. Only its count and title wording switch between the loading
        // and the loaded form.
        if (readyPo < 0) {
            task(R.drawable.ic_hub_package_check, null, "Memuat PO siap dikirim", "Tindak lanjuti tujuan dan ketentuan kirim.", green, greenSoft, green, "ready", false);
        } else {
            task(R.drawable.ic_hub_package_check, String.valueOf(readyPo), "PO siap dikirim", "Tindak lanjuti tujuan dan ketentuan kirim.", green, greenSoft, green, "ready", false);
        }

        if (commercial) {
            // If either quote count is unknown, the combined total is unknown (-1). Otherwise, for
            // example, 3 drafts plus 1 open quote gives 4.
            int quotePriority = drafts >= 0 && openQuotes >= 0 ? drafts + openQuotes : -1;
            int gold = style.context.getColor(R.color.hp_hub_gold_ink);
            int goldSoft = style.context.getColor(R.color.hp_hub_gold_soft);
            // Unknown totals show a tap prompt if the quote count failed. Otherwise they show
            // loading text when the account can view quotations, else an access-check message.
            String detail = quotePriority < 0
                    ? (quoteError ? "Ketuk untuk memuat data quotation."
                       : access != null && access.optJSONObject("quotation") != null && access.optJSONObject("quotation").optBoolean("view")
                            ? "Memuat ringkasan quotation…" : "Memeriksa akses akun Anda…")
                    : drafts + " draf dan " + openQuotes + " menunggu respons.";
            if (quotePriority < 0) {
                task(R.drawable.ic_file_text, null, "Quotation perlu ditindaklanjuti", detail, gold, goldSoft, gold, "quotes", true);
            } else {
                task(R.drawable.ic_file_text, String.valueOf(quotePriority), "quotation perlu ditindaklanjuti", detail, gold, goldSoft, gold, "quotes", true);
            }
            // The badge needs both totals. For example, 2 ready POs plus 4 quotes shows 6, and if
            // either is unknown it is hidden.
            if (readyPo >= 0 && quotePriority >= 0) {
                badge.setVisibility(VISIBLE);
                badge.setText(String.valueOf(readyPo + quotePriority));
            } else {
                badge.setVisibility(INVISIBLE);
            }
        } else {
            if (unread < 0) {
                task(R.drawable.ic_messages_square, null, "Pesan pekerjaan", "Lanjutkan koordinasi dengan tim.", style.navy, style.chrome, style.navy, "chat", true);
            } else {
                task(R.drawable.ic_messages_square, String.valueOf(unread), "pesan baru", "Lanjutkan koordinasi dengan tim.", style.navy, style.chrome, style.navy, "chat", true);
            }
            // Non-commercial accounts badge only the ready-PO count. Its text is clamped to 0
            // while hidden, so it never shows a negative number.
            badge.setVisibility(readyPo >= 0 ? VISIBLE : INVISIBLE);
            badge.setText(String.valueOf(Math.max(readyPo, 0)));
        }

        activities.removeAllViews();
        int shown = 0;
        // Stops after three entries are shown. Skipped conversations do not count toward the
        // three.
        for (int index = 0; index < conversations.length() && shown < 3; index++) {
            JSONObject conversation = conversations.optJSONObject(index);
            JSONObject last = conversation == null ? null : conversation.optJSONObject("lastMessage");
            // Entries without a last message or with an empty body are skipped.
            if (last == null || last.optString("body").isEmpty()) continue;
            shown++;
            // Collapsing runs of whitespace into one space keeps the index arithmetic below on
            // single-spaced text.
            String raw = last.optString("body").replaceAll("\\s+", " ").trim();
            boolean isSystemMessage = last.optBoolean("isSystemMessage");
            String actionTitle;
            String poNumber = null;
            String detail = null;
            if (isSystemMessage) {
                // "PO:" is searched first and "PO " only if it is absent. Both markers are three
                // characters long, which the later offset of 3 relies on.
                int poMarker = raw.indexOf("PO:");
                if (poMarker < 0) poMarker = raw.indexOf("PO ");
                // A marker at position 0 would leave no title text before it, so that case falls
                // through to the length rules.
                if (poMarker > 0) {
                    actionTitle = titleCase(raw.substring(0, poMarker).trim());
                    int start = poMarker + 3;
                    if (start < raw.length() && raw.charAt(start) == ' ') start++;
                    int end = raw.indexOf(' ', start);
                    // For "pesanan dikirim PO: AB-12 ke gudang", the marker is at 16 and the
                    // number starts at 20 after skipping the space. The number ends at the next
                    // space (25), giving "AB-12" and detail "ke gudang". With no later space, or
                    // one more than 40 characters past the marker, end equals start: the chip is
                    // then omitted and the detail keeps the rest.
                    if (end < 0 || end > poMarker + 40) end = start;
                    poNumber = raw.substring(start, end).trim();
                    detail = raw.substring(end).trim();
                } else if (raw.length() <= 38) {
                    actionTitle = titleCase(raw);
                } else {
                    // Long system text splits at the last space within the first 38 characters. If
                    // that space falls at index 12 or earlier (or is absent), it cuts hard at 38.
                    int split = raw.lastIndexOf(' ', 38);
                    actionTitle = titleCase(raw.substring(0, split > 12 ? split : 38));
                    detail = raw.substring(split > 12 ? split : 38).trim();
                }
            } else {
                // User messages up to 44 characters are used whole as the title. Longer ones split
                // at the last space within 44 characters if it lies past index 16, otherwise at
                // 44, and the remainder becomes the detail.
                actionTitle = raw.length() <= 44 ? raw : raw.substring(0, raw.lastIndexOf(' ', 44) > 16 ? raw.lastIndexOf(' ', 44) : 44);
                detail = raw.length() <= 44 ? null : raw.substring(raw.lastIndexOf(' ', 44) > 16 ? raw.lastIndexOf(' ', 44) : 44).trim();
            }
            // The author falls back to the conversation's name when the message has no userName.
            // The first entry shown is marked as the latest.
            activityItem(activities, actionTitle, poNumber, detail, relative(last.optString("createdAt")),
                    last.optString("userName", conversation.optString("name")), isSystemMessage, shown == 1,
                    conversation.optString("id"));
        }
        if (shown == 0) {
            activities.addView(label("Belum ada aktivitas terbaru.", 13, 400, style.muted, 1.5f));
        } else {
            // Two weighted stitch lines share the width around an 18dp scissors icon, drawn only
            // below a non-empty list.
            LinearLayout divider = new LinearLayout(getContext());
            divider.setOrientation(HORIZONTAL);
            divider.setGravity(Gravity.CENTER_VERTICAL);
            divider.addView(new ChatStyle.Stitch(style, style.context.getColor(R.color.hp_chrome_300)),
                    new LayoutParams(0, style.dp(2), 1));
            ImageView scissors = new ImageView(getContext());
            scissors.setImageResource(R.drawable.ic_scissors);
            scissors.setImageTintList(ColorStateList.valueOf(style.context.getColor(R.color.hp_ink_3)));
            // 2 + 14 + 2 = 18 centres the scissors icon in its box.
            svg(scissors, 14, 2, 2);
            LayoutParams scissorParams = new LayoutParams(style.dp(18), style.dp(18));
            scissorParams.leftMargin = style.dp(9);
            scissorParams.rightMargin = style.dp(9);
            divider.addView(scissors, scissorParams);
            divider.addView(new ChatStyle.Stitch(style, style.context.getColor(R.color.hp_chrome_300)),
                    new LayoutParams(0, style.dp(2), 1));
            LayoutParams dividerParams = new LayoutParams(-1, -2);
            dividerParams.topMargin = style.dp(24);
            dividerParams.bottomMargin = style.dp(4);
            activities.addView(divider, dividerParams);
        }
    }

    /**
     * Lowercases the text, then capitalises each space-separated word. "PESANAN  DIBUAT" becomes
     * "Pesanan Dibuat", and empty parts from repeated spaces are dropped.
     */
    private static String titleCase(String title) {
        if (title.isEmpty()) return title;
        String[] parts = title.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder value = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (value.length() > 0) value.append(' ');
            value.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return value.toString();
    }

    private String relative(String createdAt) {
        try {
            // Future timestamps clamp to zero minutes. For example, 150 minutes gives "2 jam lalu"
            // and 3000 minutes "2 hari lalu", with integer division dropping the remainder.
            long minutes = Math.max(0, Duration.between(Instant.parse(createdAt), Instant.now()).toMinutes());
            if (minutes < 1) return "Baru saja";
            if (minutes < 60) return minutes + " menit lalu";
            if (minutes < 1_440) return minutes / 60 + " jam lalu";
            return minutes / 1_440 + " hari lalu";
        } catch (Exception ignored) {
            return "Pembaruan terbaru";
        }
    }


    // Clips the hero so only its bottom corners are rounded.
    private final class RoundedHero extends LinearLayout {
        /**
         * The path is kept as a field and reset on each draw, so drawing allocates no new path.
         */
        private final Path clip = new Path();

        RoundedHero() {
            super(HubHomeView.this.getContext());
            setOrientation(VERTICAL);
        }

        @Override
        public void draw(Canvas canvas) {
            float radius = style.dp(30);
            clip.reset();
            // The radii array gives zero for the top-left and top-right corners and 30dp for the
            // bottom two.
            clip.addRoundRect(0, 0, getWidth(), getHeight(),
                    new float[]{0, 0, 0, 0, radius, radius, radius, radius},
                    Path.Direction.CW);
            // Saving and restoring around super.draw limits the clip to this view's own drawing.
            int saved = canvas.save();
            canvas.clipPath(clip);
            super.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    // Lays the metrics card so it overlaps the bottom edge of the hero.
    private final class HeroMetrics extends ViewGroup {
        /**
         * Both children are owned here. The card is the one created by metrics(), and the hero
         * comes from hero().
         */
        private final View hero;
        private final View card;

        HeroMetrics(View hero, View card) {
            super(HubHomeView.this.getContext());
            this.hero = hero;
            this.card = card;
            // Turning off clipping lets the card's elevation shadow draw outside this view's
            // bounds.
            setClipChildren(false);
            setClipToPadding(false);
            addView(hero);
            addView(card);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The hero takes its natural height. The card is 32dp narrower, matching the 16dp
            // margins onLayout applies on each side.
            hero.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
            card.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - style.dp(32)), MeasureSpec.EXACTLY), unspecified);
            // Total height is the hero plus the card minus the 38dp overlap. For example, a 300px
            // hero and a 200px card at 3× density give 300 + 200 − 114 = 386px.
            int height = hero.getMeasuredHeight() + card.getMeasuredHeight() - style.dp(38);
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            hero.layout(0, 0, getWidth(), hero.getMeasuredHeight());
            // The card starts 38dp above the hero's bottom edge. Being added after the hero, it
            // draws on top of it.
            int cardTop = hero.getMeasuredHeight() - style.dp(38);
            int margin = style.dp(16);
            card.layout(margin, cardTop, getWidth() - margin, cardTop + card.getMeasuredHeight());
        }
    }
}
