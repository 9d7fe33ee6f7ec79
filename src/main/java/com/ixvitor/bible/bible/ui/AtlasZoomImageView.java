/*
 * Shows a map image scaled to fit the view, lets the user pinch-zoom up to six times that fit
 * scale, and lets the user drag the zoomed image. Scaling and panning both change one shared
 * matrix and then call clampImageToBounds. On any axis where the image is smaller than the view,
 * that call keeps it centred; otherwise it stops the image's edges from being pulled inside the
 * view. fitImage resets the matrix and both scale fields whenever the view size changes or a
 * bitmap is set, so any zoom is lost.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

final class AtlasZoomImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    /**
     * fitScale is the scale that fits the whole image. currentScale tracks the matrix's present
     * scale and stays between fitScale and 6 × fitScale.
     */
    private float fitScale = 1; private float currentScale = 1; private float lastX; private float lastY;

    AtlasZoomImageView(Context context) {
        super(context); setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Example: with fitScale 0.5, currentScale 0.5 and a gesture factor of 2, target
                // is min(3, 1.0) = 1.0, and factor 2 is applied around the fingers' focus point.
                float target = Math.max(fitScale, Math.min(fitScale * 6, currentScale * detector.getScaleFactor()));
                float factor = target / currentScale; matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                currentScale = target; setImageMatrix(matrix); clampImageToBounds(); return true;
            }
        });
        setOnTouchListener((view, event) -> {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: lastX = event.getX(); lastY = event.getY(); return true;
                case MotionEvent.ACTION_MOVE:
                    // Drags pan only while no pinch is running and the image is zoomed more than
                    // 1% past fit. lastX and lastY still update, so a later pan does not jump.
                    if (!scaleDetector.isInProgress() && currentScale > fitScale * 1.01f) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY); setImageMatrix(matrix); clampImageToBounds();
                    }
                    lastX = event.getX(); lastY = event.getY(); return true;
                // Both up and cancel end in performClick, which the override always reports as
                // handled.
                case MotionEvent.ACTION_UP: performClick(); return true;
                case MotionEvent.ACTION_CANCEL: performClick(); return true;
                case MotionEvent.ACTION_POINTER_UP: {
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(keep); lastY = event.getY(keep); return true;
                }
                default: return true;
            }
        });
        setContentDescription(AppText.get(R.string.ui_carte_agrandie_pincez_pour_zoomer_et_faites_glisser_pour_p_6071bf4));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); fitImage(); }
    /**
     * The fit is posted rather than run at once. fitImage returns early while the width or height
     * is zero, so posting gives the view a chance to have its size first.
     */
    @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); post(this::fitImage); }
    @Override public boolean performClick() { super.performClick(); return true; }

    private void fitImage() {
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) return;
        float imageWidth = getDrawable().getIntrinsicWidth(); float imageHeight = getDrawable().getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) return;
        // Example: a 1000 × 500 view and a 2000 × 2000 image give fitScale min(0.5, 0.25) = 0.25,
        // a drawn size of 500 × 500, and offsets dx 250 and dy 0.
        fitScale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight); currentScale = fitScale;
        float dx = (getWidth() - imageWidth * fitScale) / 2; float dy = (getHeight() - imageHeight * fitScale) / 2;
        matrix.setScale(fitScale, fitScale); matrix.postTranslate(dx, dy); setImageMatrix(matrix);
    }

    private void clampImageToBounds() {
        if (getDrawable() == null) return;
        imageBounds.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // Maps the drawable's intrinsic rectangle through the matrix to get where it sits on
        // screen.
        matrix.mapRect(imageBounds);
        float dx = 0; float dy = 0;
        // Each axis is handled on its own: a smaller image is centred, and a larger one is shifted
        // so no gap shows at either edge. For example, width 1500 in a 1000-wide view with left at
        // 100 gives dx -100.
        if (imageBounds.width() <= getWidth()) dx = getWidth() / 2f - imageBounds.centerX();
        else if (imageBounds.left > 0) dx = -imageBounds.left;
        else if (imageBounds.right < getWidth()) dx = getWidth() - imageBounds.right;
        if (imageBounds.height() <= getHeight()) dy = getHeight() / 2f - imageBounds.centerY();
        else if (imageBounds.top > 0) dy = -imageBounds.top;
        else if (imageBounds.bottom < getHeight()) dy = getHeight() - imageBounds.bottom;
        if (dx != 0 || dy != 0) { matrix.postTranslate(dx, dy); setImageMatrix(matrix); }
    }
}
