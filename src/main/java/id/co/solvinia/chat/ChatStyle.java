/*
 * Holds the chat screens' shared colours, typefaces and factory methods for views and drawables
 * that are built in code rather than inflated from layouts. The constructor resolves every colour
 * resource and typeface once into final fields, so each factory reads them directly. dp() turns
 * density-independent sizes into pixels and is used by every helper that sizes something. button()
 * and icon() get their backgrounds from ripple(), which wraps shape(), so all of them share one
 * corner and border rule. Stitch is a standalone View that draws a dashed line along its own top
 * edge.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class ChatStyle {
    final Context context;
    final int surface;
    final int onSurface;
    final int navy;
    final int navyDeep;
    final int navyLight;
    final int chrome;
    final int chrome2;
    final int line;
    final int ink;
    final int muted;
    final int gold;
    final int goldLight;
    final int teal;
    final int red;
    final Typeface regular;
    final Typeface medium;
    final Typeface semibold;
    final Typeface bold;
    final Typeface mono;
    final Typeface monoBold;

    ChatStyle(Context context) {
        this.context = context;
        surface = context.getColor(android.R.color.white);
        onSurface = context.getColor(android.R.color.black);
        navy = context.getColor(R.color.hp_navy_800);
        navyDeep = context.getColor(R.color.hp_navy_900);
        navyLight = context.getColor(R.color.hp_navy_700);
        chrome = context.getColor(R.color.hp_chrome_100);
        chrome2 = context.getColor(R.color.hp_chrome_200);
        line = context.getColor(R.color.hp_chrome_300);
        ink = context.getColor(R.color.hp_ink);
        muted = context.getColor(R.color.hp_ink_2);
        gold = context.getColor(R.color.hp_gold);
        goldLight = context.getColor(R.color.hp_gold_2);
        teal = context.getColor(R.color.hp_teal);
        red = context.getColor(R.color.hp_red);
        regular = systemFont(400);
        medium = systemFont(500);
        semibold = systemFont(600);
        bold = systemFont(700);
        mono = Typeface.createFromAsset(context.getAssets(), "JetBrainsMono.ttf");
        monoBold = Typeface.create(mono, Typeface.BOLD);
    }

    /**
     * On API 28 and later the exact weight is applied to sans-serif. Older devices only get three
     * steps: 600 or more maps to bold, 500 to sans-serif-medium, and anything lower to the plain
     * face, so 700 and 600 look the same there.
     */
    private Typeface systemFont(int weight) {
        Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, weight, false);
        }
        return weight >= 600 ? Typeface.create("sans-serif", Typeface.BOLD)
                : weight >= 500 ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : base;
    }

    /**
     * Rounds to the nearest pixel. At density 2.0, dp(8) is 16 and dp(1.3f) is 3.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a diagonal navy gradient with a faint repeating hatch on top. When fewer than two
     * colours are passed it falls back to navy to navyDeep, because a gradient needs at least two
     * stops.
     */
    LayerDrawable weaveNavy(int... colors) {
        int[] gradientColors = colors.length >= 2 ? colors : new int[]{navy, navyDeep};
        GradientDrawable navyWash = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors);
        int tile = dp(8);
        Bitmap bitmap = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // The floor keeps the hatch at least one pixel wide, even where rounding the density would
        // make dp(1) zero.
        paint.setStrokeWidth(Math.max(1f, dp(1)));
        paint.setColor(Color.argb(13, 255, 255, 255));
        // These coordinates are raw pixels, not dp. Each line runs 4 px past the tile edges so its
        // ends are not cut short at the corners, and the corner pieces line up with the
        // neighbouring tiles when the bitmap repeats. The alphas 13 and 6 out of 255 keep both
        // sets of diagonals barely visible.
        canvas.drawLine(-4, tile + 4, tile + 4, -4, paint);
        canvas.drawLine(-4, 4, 4, -4, paint);
        canvas.drawLine(tile - 4, tile + 4, tile + 4, tile - 4, paint);
        paint.setColor(Color.argb(6, 255, 255, 255));
        canvas.drawLine(-4, -4, tile + 4, tile + 4, paint);
        canvas.drawLine(tile - 4, -4, tile + 4, 4, paint);
        canvas.drawLine(-4, tile - 4, 4, tile + 4, paint);
        BitmapDrawable weave = new BitmapDrawable(context.getResources(), bitmap);
        weave.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The wash is listed first so it is drawn underneath and the hatch tiles over it.
        return new LayerDrawable(new Drawable[]{navyWash, weave});
    }

    GradientDrawable thread(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the top-right and bottom-left corners are rounded, by 3 dp.
        shape.setCornerRadii(new float[]{0, 0, dp(3), dp(3), 0, 0, dp(3), dp(3)});
        return shape;
    }

    GradientDrawable shape(int fill, int radiusDp, int stroke) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(fill);
        card.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border. As a result, fully transparent black cannot be used as a
        // border colour.
        if (stroke != 0) card.setStroke(dp(1), stroke);
        return card;
    }

    Drawable ripple(int fill, int radiusDp, int stroke) {
        // The ripple is tinted with the divider colour and drawn over the same rounded shape that
        // forms the resting background.
        return new RippleDrawable(ColorStateList.valueOf(line), shape(fill, radiusDp, stroke), null);
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // setTextSize takes sp here. The size is multiplied by the stored preference scale, so
        // text made by this method follows that setting. button() does not use this method, so its
        // text size is not scaled.
        view.setTextSize(size * ChatPreferences.textScale(context));
        view.setTextColor(color);
        view.setTypeface(regular);
        // Font padding is turned off so that the explicit padding and the extra 3 dp of line
        // spacing alone decide the vertical rhythm.
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1);
        view.setPadding(dp(2), dp(3), dp(2), dp(3));
        return view;
    }

    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(bold);
        button.setTextSize(14);
        button.setTextColor(navy);
        // A primary button gets a gold fill with no border. A secondary button gets a chrome2 fill
        // with a line-coloured border.
        button.setBackground(ripple(primary ? gold : chrome2, 12, primary ? 0 : line));
        button.setMinHeight(dp(48));
        // Both the TextView minimum and the View minimum are set, because the larger of the two
        // wins. Zeroing both widths lets a short label shrink below the platform's default minimum
        // width.
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    ImageButton icon(int resource, String description, int iconColor, int fill, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(resource);
        button.setImageTintList(ColorStateList.valueOf(iconColor));
        button.setContentDescription(description);
        // A 24 dp radius on a 48 dp square gives a circle, and 12 dp of padding on each side
        // leaves a 24 dp icon area.
        button.setBackground(ripple(fill, 24, 0));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static final class Stitch extends View {
        private final Paint paint;
        private final float stroke;

        Stitch(ChatStyle style, int color) {
            super(style.context);
            // The stroke is 2 dp, never less than one pixel. The dash pattern alternates 6 dp
            // drawn and 6 dp gap.
            stroke = Math.max(1, style.dp(2));
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(color);
            paint.setPathEffect(new DashPathEffect(new float[]{style.dp(6), style.dp(6)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Drawing at half the stroke width places the whole line inside the view's top edge.
            // The view needs to be at least `stroke` pixels tall for the line to show in full.
            canvas.drawLine(0, stroke / 2f, getWidth(), stroke / 2f, paint);
        }
    }
}
