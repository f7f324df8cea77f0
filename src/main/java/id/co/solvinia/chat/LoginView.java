/*
 * Builds the whole login screen in code as one vertical LinearLayout, stacking a brand row,
 * headings, email and password fields, an optional saved-account pill, the login button, a hidden
 * error banner, a connection-settings pill and a version footer in that order. Taps and the
 * keyboard Done action go to the Callbacks passed in. The host then drives the screen through
 * setBusy and setStatus and reaches the inputs through email() and password(). The field helper
 * adds its caption and box to this view as it runs, so the order of its calls sets the on-screen
 * order, and it also assigns the eye button used by togglePassword.
 */
package id.co.solvinia.chat;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class LoginView extends LinearLayout {
    /**
     * submit receives the trimmed email and the untouched password; connection and saved fire from
     * the two pill rows.
     */
    interface Callbacks {
        void submit(String email, String password);
        void connection();
        void saved();
    }

    private final ChatStyle style;
    private final Callbacks callbacks;
    private final EditText email;
    private final EditText password;
    private final Button login;
    private final TextView bannerText;
    private final FrameLayout banner;
    /**
     * Not final because it is assigned inside field(), and only for the field that passes an eye
     * action.
     */
    private ImageButton eyeIcon;
    /**
     * Starts true to match the masked password input type and the initial eye icon.
     */
    private boolean hidden = true;

    /**
     * version must not be null, since the footer upper-cases it.
     */
    LoginView(ChatStyle style, String version, Callbacks actions) {
        super(style.context);
        this.style = style;
        callbacks = actions;
        setOrientation(VERTICAL);
        setBackground(style.weaveNavy(style.navy, style.navyDeep, 0xFF0A1140));
        setPadding(style.dp(26), style.dp(10), style.dp(26), style.dp(30));
        // White at reduced alpha for secondary text: 148 of 255 for the tagline, 168 for the
        // subtitle.
        final int quiet = Color.argb(148, 255, 255, 255);
        final int copy = Color.argb(168, 255, 255, 255);

        LinearLayout brand = new LinearLayout(getContext());
        brand.setOrientation(HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.ic_hub_brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Logo Solvinia Hub");
        brand.addView(logo, new LayoutParams(style.dp(37), style.dp(37)));
        LinearLayout names = column();
        names.setPadding(style.dp(12), 0, 0, 0);
        TextView brandName = label("Solvinia Hub", 17, style.surface, style.bold);
        brandName.setTypeface(HomeTypography.display(getContext(), 700));
        brandName.setLetterSpacing(-0.010f);
        names.addView(brandName);
        names.addView(label("Ruang kerja tim", 11, quiet, style.regular));
        brand.addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, the same shorthand used for the layout
        // params below.
        LayoutParams brandParams = new LayoutParams(-1, -2);
        brandParams.topMargin = style.dp(6);
        addView(brand, brandParams);

        TextView eyebrow = label("RUANG KERJA TIM", 11, style.goldLight, style.monoBold);
        eyebrow.setLetterSpacing(0.24f);
        LayoutParams eyebrowParams = new LayoutParams(-1, -2);
        eyebrowParams.topMargin = style.dp(40);
        addView(eyebrow, eyebrowParams);
        TextView heading = label("Masuk ke", 30, style.surface, style.bold);
        heading.setTypeface(HomeTypography.display(getContext(), 700));
        heading.setLetterSpacing(-0.025f);
        LayoutParams headingParams = new LayoutParams(-1, -2);
        headingParams.topMargin = style.dp(10);
        addView(heading, headingParams);
        TextView accent = label("Solvinia Hub", 30, style.goldLight, style.bold);
        accent.setTypeface(HomeTypography.display(getContext(), 700));
        accent.setLetterSpacing(-0.025f);
        LayoutParams accentParams = new LayoutParams(-1, -2);
        accentParams.topMargin = style.dp(3);
        addView(accent, accentParams);
        TextView subtitle = label("Gunakan akun GarmentPro Anda — satu akun untuk Chat dan CRM.",
                14, copy, style.regular);
        subtitle.setTypeface(HomeTypography.body(getContext(), 400));
        subtitle.setSingleLine(false);
        subtitle.setMaxLines(2);
        LayoutParams subParams = new LayoutParams(-1, -2);
        subParams.topMargin = style.dp(8);
        addView(subtitle, subParams);
        ChatStyle.Stitch rule = new ChatStyle.Stitch(style, Color.argb(97, 240, 195, 107));
        LayoutParams ruleParams = new LayoutParams(-1, style.dp(2));
        ruleParams.topMargin = style.dp(22);
        addView(rule, ruleParams);

        // field() adds the caption and input box to this view right away, so the email field lands
        // below the rule and the password field below it.
        email = field("EMAIL KERJA", R.drawable.ic_mail, "nama@solvinia.co.id",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Passing togglePassword makes field() add the eye button and set eyeIcon before any click
        // can reach togglePassword.
        password = field("KATA SANDI", R.drawable.ic_lock, "Masukkan kata sandi",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, this::togglePassword);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard submits exactly like the login button. Returning true consumes the
        // action; any other action returns false and is left to default handling.
        password.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit();
            return true;
        });

        LinearLayout savedAction = pill();
        ImageView keyIcon = new ImageView(getContext());
        keyIcon.setImageResource(R.drawable.ic_key_round);
        keyIcon.setImageTintList(ColorStateList.valueOf(style.goldLight));
        keyIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        savedAction.addView(keyIcon, new LayoutParams(style.dp(14), style.dp(14)));
        TextView savedText = label("Isi akun tersimpan", 12, style.goldLight, style.semibold);
        savedText.setTypeface(HomeTypography.body(getContext(), 600));
        LayoutParams savedTextParams = new LayoutParams(-2, -2);
        savedTextParams.leftMargin = style.dp(7);
        savedAction.addView(savedText, savedTextParams);
        savedAction.setOnClickListener(view -> callbacks.saved());
        // The availability check runs once, at construction. A service enabled later does not show
        // the pill until the view is rebuilt.
        AutofillManager manager = getContext().getSystemService(AutofillManager.class);
        if (null == manager || !manager.isEnabled()) savedAction.setVisibility(GONE);
        LayoutParams savedParams = new LayoutParams(-2, style.dp(48));
        savedParams.topMargin = style.dp(6);
        savedParams.gravity = Gravity.RIGHT;
        addView(savedAction, savedParams);

        login = new Button(getContext());
        login.setText("Masuk");
        login.setAllCaps(false);
        login.setTypeface(HomeTypography.body(getContext(), 700));
        login.setTextSize(15);
        login.setTextColor(style.navyDeep);
        login.setPadding(style.dp(14), 0, style.dp(14), 0);
        login.setMinHeight(style.dp(54));
        login.setMinimumHeight(style.dp(54));
        login.setGravity(Gravity.CENTER);
        // Removing the state list animator drops the default press elevation animation, so the
        // fixed elevation set below stays constant.
        login.setStateListAnimator(null);
        GradientDrawable buttonBase = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{style.goldLight, style.gold});
        buttonBase.setCornerRadius(style.dp(14));
        buttonBase.setStroke(Math.max(1, style.dp(1)), Color.argb(71, 255, 255, 255));
        // With a null mask, the ripple is clipped to the gradient layer and keeps the rounded
        // corners.
        login.setBackground(new RippleDrawable(ColorStateList.valueOf(style.navyDeep), buttonBase, null));
        login.setElevation(style.dp(6));
        // Coloured outline shadows exist only from API 28, so older devices keep the default
        // shadow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            login.setOutlineAmbientShadowColor(style.gold);
            login.setOutlineSpotShadowColor(style.gold);
        }
        login.setOnClickListener(view -> submit());
        LayoutParams loginParams = new LayoutParams(-1, style.dp(54));
        loginParams.topMargin = style.dp(26);
        addView(login, loginParams);

        // The banner starts hidden and only setStatus shows it, and only for a non-empty error.
        banner = new FrameLayout(getContext());
        banner.setVisibility(GONE);
        GradientDrawable bannerBackground = style.shape(Color.argb(41, 210, 72, 62), 12,
                Color.argb(102, 210, 72, 62));
        banner.setBackground(bannerBackground);
        View bannerEdge = new View(getContext());
        bannerEdge.setBackground(style.thread(style.red));
        FrameLayout.LayoutParams edgeParams = new FrameLayout.LayoutParams(style.dp(3), -1);
        edgeParams.setMargins(0, style.dp(10), 0, style.dp(10));
        banner.addView(bannerEdge, edgeParams);
        LinearLayout bannerContent = new LinearLayout(getContext());
        bannerContent.setOrientation(HORIZONTAL);
        bannerContent.setPadding(style.dp(15), style.dp(11), style.dp(12), style.dp(11));
        ImageView errorIcon = new ImageView(getContext());
        errorIcon.setImageResource(R.drawable.ic_alert);
        errorIcon.setImageTintList(ColorStateList.valueOf(Color.rgb(255, 180, 173)));
        errorIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bannerContent.addView(errorIcon, new LayoutParams(style.dp(17), style.dp(17)));
        bannerText = new TextView(getContext());
        bannerText.setTextSize(13);
        bannerText.setTypeface(HomeTypography.body(getContext(), 400));
        bannerText.setTextColor(Color.argb(235, 255, 255, 255));
        bannerText.setIncludeFontPadding(false);
        bannerText.setLineSpacing(style.dp(3), 1);
        bannerText.setSingleLine(false);
        // The banner is capped at four lines with an ellipsis, so a long server message cannot
        // push the pills and footer far down.
        bannerText.setMaxLines(4);
        bannerText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams errorTextParams = new LayoutParams(0, -2, 1);
        errorTextParams.leftMargin = style.dp(10);
        bannerContent.addView(bannerText, errorTextParams);
        banner.addView(bannerContent, new FrameLayout.LayoutParams(-1, -2));
        LayoutParams bannerParams = new LayoutParams(-1, -2);
        bannerParams.topMargin = style.dp(14);
        addView(banner, bannerParams);

        LinearLayout connection = pill();
        connection.setGravity(Gravity.CENTER);
        // Replaces the gold ripple from pill() with a neutral translucent one.
        connection.setBackground(style.ripple(Color.argb(20, 255, 255, 255), 24, Color.argb(36, 255, 255, 255)));
        ImageView tune = new ImageView(getContext());
        tune.setImageResource(R.drawable.ic_sliders_horizontal);
        tune.setImageTintList(ColorStateList.valueOf(Color.argb(184, 255, 255, 255)));
        tune.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        connection.addView(tune, new LayoutParams(style.dp(15), style.dp(15)));
        TextView connectionText = label("Pengaturan koneksi", 13, Color.argb(184, 255, 255, 255), style.semibold);
        connectionText.setTypeface(HomeTypography.body(getContext(), 600));
        LayoutParams connectionTextParams = new LayoutParams(-2, -2);
        connectionTextParams.leftMargin = style.dp(8);
        connection.addView(connectionText, connectionTextParams);
        connection.setOnClickListener(view -> callbacks.connection());
        LayoutParams connectionParams = new LayoutParams(-2, style.dp(48));
        connectionParams.topMargin = style.dp(16);
        connectionParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(connection, connectionParams);

        // Version footer.
        TextView proof = label("SOLVINIA HUB • ANDROID " + version.toUpperCase(Locale.ROOT), 11,
                Color.argb(107, 255, 255, 255), style.mono);
        proof.setLetterSpacing(0.060f);
        proof.setGravity(Gravity.CENTER);
        LayoutParams proofParams = new LayoutParams(-1, -2);
        proofParams.topMargin = style.dp(34);
        addView(proof, proofParams);
        LinearLayout tail = new LinearLayout(getContext());
        tail.setOrientation(HORIZONTAL);
        tail.setGravity(Gravity.CENTER_VERTICAL);
        ChatStyle.Stitch leftTail = new ChatStyle.Stitch(style, Color.argb(56, 255, 255, 255));
        tail.addView(leftTail, new LayoutParams(0, style.dp(2), 1));
        ImageView cutter = new ImageView(getContext());
        cutter.setImageResource(R.drawable.ic_scissors);
        cutter.setImageTintList(ColorStateList.valueOf(Color.argb(102, 255, 255, 255)));
        cutter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams cutterParams = new LayoutParams(style.dp(16), style.dp(16));
        cutterParams.leftMargin = style.dp(9);
        cutterParams.rightMargin = style.dp(9);
        tail.addView(cutter, cutterParams);
        ChatStyle.Stitch rightTail = new ChatStyle.Stitch(style, Color.argb(56, 255, 255, 255));
        tail.addView(rightTail, new LayoutParams(0, style.dp(2), 1));
        LayoutParams tailParams = new LayoutParams(-1, -2);
        tailParams.topMargin = style.dp(16);
        addView(tail, tailParams);
    }

    EditText email() { return email; }
    EditText password() { return password; }

    /**
     * The disabled button blocks repeat taps while a login runs. The label and alpha show the
     * state, and removing focusability keeps keyboard focus off the button.
     */
    void setBusy(boolean busy) {
        login.setText(busy ? "Menghubungkan…" : "Masuk");
        login.setEnabled(!busy);
        login.setAlpha(busy ? 0.72f : 1f);
        login.setFocusable(!busy);
    }

    /**
     * Any non-error status, or a null or empty message, hides the banner. Plain status text is
     * therefore never shown here.
     */
    void setStatus(String text, boolean error) {
        if (!error || null == text || text.isEmpty()) {
            banner.setVisibility(GONE);
            return;
        }
        bannerText.setText(boldHead(text));
        banner.setVisibility(VISIBLE);
    }

    /** Bolds a short leading sentence and puts the rest of the message on the next line. */
    private static CharSequence boldHead(String text) {
        // A head is taken only when ". " occurs after index 0 and before 80. For example, "Login
        // gagal. Periksa sandi." gives period 11, so "Login gagal." is bolded and "Periksa sandi."
        // goes on the next line. Text without ". " is returned unstyled in full.
        int period = text.indexOf(". ");
        String head = period > 0 && period < 80 ? text.substring(0, period + 1) : null;
        String rest = null == head ? text : text.substring(period + 2);
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (null != head) {
            out.append(head);
            out.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), 0);
            // When the text ends right after ". ", rest is empty and no trailing newline is added.
            if (!rest.isEmpty()) out.append("\n");
        }
        out.append(rest);
        return out;
    }

    /**
     * Only the email is trimmed; spaces in the password are kept, as they may be part of it.
     */
    private void submit() {
        callbacks.submit(email.getText().toString().trim(), password.getText().toString());
    }

    /**
     * A null transformation shows the password as plain text. The icon shows the action a tap will
     * take next: the open eye while masked, the crossed eye while visible.
     */
    private void togglePassword() {
        hidden = !hidden;
        password.setTransformationMethod(hidden
                ? PasswordTransformationMethod.getInstance() : null);
        eyeIcon.setImageResource(hidden ? R.drawable.ic_eye : R.drawable.ic_eye_off);
        eyeIcon.setContentDescription(hidden ? "Tampilkan kata sandi" : "Sembunyikan kata sandi");
        // Moves the cursor back to the end, because swapping the transformation method can reset
        // the selection.
        password.setSelection(password.length());
    }

    /**
     * Adds a caption and a framed row to this layout and returns only the EditText inside it. A
     * non-null eye adds a 48dp toggle button and overwrites eyeIcon, so only one field may pass
     * it.
     */
    private EditText field(String label, int icon, String hint, int type, Runnable eye) {
        TextView caption = label(label, 10, Color.argb(140, 255, 255, 255), style.monoBold);
        caption.setLetterSpacing(0.18f);
        LayoutParams captionParams = new LayoutParams(-1, -2);
        captionParams.topMargin = style.dp(22);
        addView(caption, captionParams);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(style.dp(15), 0, style.dp(8), 0);
        box.setMinimumHeight(style.dp(52));
        GradientDrawable normal = style.shape(Color.argb(18, 255, 255, 255), 14, 0);
        normal.setStroke(Math.max(1, style.dp(1)), Color.argb(33, 255, 255, 255));
        GradientDrawable focused = style.shape(Color.argb(23, 255, 255, 255), 14, 0);
        focused.setStroke(Math.max(1, style.dp(1)), Color.argb(140, 240, 195, 107));
        // The focused state must be added before the empty wildcard state, because
        // StateListDrawable uses the first match.
        StateListDrawable frame = new StateListDrawable();
        frame.addState(new int[]{android.R.attr.state_focused}, focused);
        frame.addState(new int[]{}, normal);
        box.setBackground(frame);
        // Lets the box take on the focused state of its EditText, so the stroke turns gold while
        // the input has focus.
        box.setAddStatesFromChildren(true);
        LayoutParams boxParams = new LayoutParams(-1, style.dp(52));
        boxParams.topMargin = style.dp(8);
        addView(box, boxParams);
        ImageView leading = new ImageView(getContext());
        leading.setImageResource(icon);
        leading.setImageTintList(ColorStateList.valueOf(Color.argb(115, 255, 255, 255)));
        leading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(leading, new LayoutParams(style.dp(18), style.dp(18)));
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextSize(15);
        input.setTypeface(HomeTypography.body(getContext(), 500));
        input.setTextColor(style.surface);
        input.setHintTextColor(Color.argb(102, 255, 255, 255));
        input.setInputType(type);
        input.setBackgroundColor(Color.TRANSPARENT);
        // Right padding is dropped when the eye button follows, since that button carries its own
        // 13dp padding.
        input.setPadding(style.dp(10), 0, null == eye ? style.dp(8) : 0, style.dp(0));
        // Keep typed credentials out of saved instance state.
        input.setSaveEnabled(false);
        // The caption text doubles as the accessibility name, because the hint disappears once the
        // user types.
        input.setContentDescription(label);
        box.addView(input, new LayoutParams(0, -2, 1));
        if (null != eye) {
            eyeIcon = new ImageButton(getContext());
            eyeIcon.setImageResource(R.drawable.ic_eye);
            eyeIcon.setImageTintList(ColorStateList.valueOf(Color.argb(128, 255, 255, 255)));
            eyeIcon.setContentDescription("Tampilkan kata sandi");
            eyeIcon.setBackground(style.ripple(Color.argb(20, 255, 255, 255), 24, Color.TRANSPARENT));
            eyeIcon.setPadding(style.dp(13), style.dp(13), style.dp(13), style.dp(13));
            eyeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            eyeIcon.setMinimumWidth(style.dp(48));
            eyeIcon.setMinimumHeight(style.dp(48));
            eyeIcon.setOnClickListener(view -> eye.run());
            box.addView(eyeIcon, new LayoutParams(style.dp(48), style.dp(48)));
        }
        return input;
    }

    /**
     * Clickable, focusable row with a 48dp minimum height to give a full-size touch target;
     * callers add the icon and text and may replace the background.
     */
    private LinearLayout pill() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        row.setFocusable(true);
        row.setPadding(style.dp(12), style.dp(8), style.dp(12), style.dp(8));
        row.setMinimumHeight(style.dp(48));
        row.setBackground(style.ripple(Color.argb(26, 240, 195, 107), 12, Color.TRANSPARENT));
        return row;
    }

    /**
     * The size is multiplied by the user's chat text scale; for example, 17 × 1.2 gives 20.4sp.
     * Text set outside this helper, such as the button, inputs and banner, is not scaled.
     */
    private TextView label(String text, int sp, int color, android.graphics.Typeface face) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp * ChatPreferences.textScale(getContext()));
        view.setTextColor(color);
        view.setTypeface(face);
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        view.setLineSpacing(0, 1);
        return view;
    }

    /**
     * Vertical LinearLayout with no params; the caller supplies the layout params when adding it.
     */
    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(VERTICAL);
        return view;
    }
}
