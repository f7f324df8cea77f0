package id.co.solvinia.chat;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A pill-shaped unread counter. It is at least heightDp tall and never narrower than tall, so one
 * digit shows as a circle and "99+" widens it. A stroke of 0 means no outline.
 */
final class UnreadCountView extends TextView {
  UnreadCountView(ChatStyle style, int textSp, int heightDp, int textColor, int fill, int stroke) {
    super(style.context);
    int height = style.dp(heightDp);
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
    setTextColor(textColor);
    setTypeface(style.monoBold);
    setIncludeFontPadding(false);
    setSingleLine(true);
    setGravity(Gravity.CENTER);
    setMinHeight(height); setMinimumHeight(height);
    setMinWidth(height); setMinimumWidth(height);
    setPadding(style.dp(6), 0, style.dp(6), 0);
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(fill);
    pill.setCornerRadius(height / 2f);
    if (stroke != 0) pill.setStroke(style.dp(1), stroke);
    setBackground(pill);
  }
  /** Keeps the ends round when a larger font makes the pill taller than heightDp. */
  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (getBackground() instanceof GradientDrawable) ((GradientDrawable) getBackground()).setCornerRadius(height / 2f);
  }
}
