/*
 * Shows one bitmap that the user can pinch-zoom, double-tap-zoom and drag, tracked by one Matrix.
 * fit is the scale at which the whole bitmap fits, and zoom is kept between fit and eight times
 * fit. After each scale or pan, constrain either centres the image or keeps its edges flush with
 * the view. The content description reports the zoom as a percentage of fit.
 */
package id.co.solvinia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ProjectPhotoView extends View {
    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    /**
     * zoom mirrors the matrix scale, since Matrix is only post-multiplied; lastX and lastY hold
     * the previous pointer position for pan deltas.
     */
    private float fit = 1, zoom = 1, lastX, lastY;

    ProjectPhotoView(Context context, Bitmap source) {
        super(context);
        bitmap = source;
        setContentDescription("Foto PO, cubit atau ketuk dua kali untuk memperbesar");
        setFocusable(true);
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onDoubleTap(MotionEvent event) {
                // Anything above 110% of fit counts as zoomed in and resets. Otherwise it zooms
                // 2.5x about the tap, e.g. from fit to 250%.
                if (zoom > fit * 1.1f) reset();
                else scale(2.5f, event.getX(), event.getY());
                return true;
            }
        });
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        // Example: a 1080x1920 view and a 4000x3000 bitmap give min(0.27, 0.64) = 0.27. The image
        // becomes 1080x810, centred 555 px from the top. Every size change discards the user's
        // zoom.
        fit = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        reset();
    }

    private void reset() {
        zoom = fit;
        matrix.reset();
        matrix.postScale(fit, fit);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * fit) / 2,
                (getHeight() - bitmap.getHeight() * fit) / 2);
        updateDescription();
        invalidate();
    }

    private void scale(float factor, float x, float y) {
        // Clamps the target. Example: at zoom 6 times fit with factor 2 it stops at 8 times fit,
        // so the matrix scales by 8/6.
        float next = Math.max(fit, Math.min(fit * 8, zoom * factor));
        // Scales by the ratio about the focus point, which keeps the spot under the fingers still.
        matrix.postScale(next / zoom, next / zoom, x, y);
        zoom = next;
        constrain();
        updateDescription();
        invalidate();
    }

    private void updateDescription() {
        String value = Math.round(zoom / fit * 100f) + " persen";
        setContentDescription("Foto PO, zoom " + value + ", cubit atau ketuk dua kali untuk memperbesar");
    }

    // Menjaga gambar tetap memenuhi ruang atau tetap berada di tengah.
    private void constrain() {
        RectF area = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(area);
        float x = 0, y = 0;
        // If the image is narrower than the view it is centred; otherwise a gap at either edge is
        // closed. The vertical axis follows the same rule.
        if (area.width() <= getWidth()) x = (getWidth() - area.width()) / 2 - area.left;
        else if (area.left > 0) x = -area.left;
        else if (area.right < getWidth()) x = getWidth() - area.right;
        if (area.height() <= getHeight()) y = (getHeight() - area.height()) / 2 - area.top;
        else if (area.top > 0) y = -area.top;
        else if (area.bottom < getHeight()) y = getHeight() - area.bottom;
        matrix.postTranslate(x, y);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Lanjutkan geser dari jari yang masih menempel.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                if (remaining < event.getPointerCount()) {
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch, but still records the position so the
                // next move has no jump.
                if (!scaling.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    constrain();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Falls through, so ACTION_UP also lets the parent intercept touches again.
                performClick();
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
