/*
 * Draws a horizontal progress bar by hand as a rounded full-width track with a rounded fill. The
 * fill's length is proportional to progress, and in right-to-left layouts it grows from the right
 * edge.
 */
package id.co.solvinia.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ProgressBar;

final class ProjectProgressBar extends ProgressBar {
    private final int fill, track;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ProjectProgressBar(ChatStyle style, int track) {
        super(style.context, null, android.R.attr.progressBarStyleHorizontal);
        this.fill = style.context.getColor(R.color.hp_progress_green);
        this.track = track;
        setIndeterminate(false);
        setMax(100);
        setPadding(0, 0, 0, 0);
        setMinimumHeight(0);
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(), radius = height / 2f;
        paint.setColor(track);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // Math.max guards against a zero max. Example: progress 40 of 100 on a 200 px bar fills 80
        // px.
        float fillWidth = width * getProgress() / Math.max(1, getMax());
        if (fillWidth <= 0) return;
        paint.setColor(fill);
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        canvas.drawRoundRect(new RectF(rtl ? width - fillWidth : 0, 0, rtl ? width : fillWidth, height),
                radius, radius, paint);
    }
}
