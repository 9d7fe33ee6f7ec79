/*
 * Maps a touch on a TextView to one of a list of character ranges; the caller supplies accessors
 * for the start and end offsets, so any target type works. Each range is cut into one segment per
 * line and measured with the layout's selection path. A touch inside a segment returns that target
 * at once. Otherwise the target closest by squared distance wins, but only if the touch falls
 * within a slop box that pads small words towards a 48 dp target.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.widget.TextView;

import java.util.List;
import java.util.function.ToIntFunction;

final class StrongTouchTargets {

    private StrongTouchTargets() {}

    /** Returns the nearest highlighted word whose visible text (or a 48 dp target around it)
     * contains the touch. */
    static <T> T at(
            TextView textView,
            List<T> targets,
            ToIntFunction<T> start,
            ToIntFunction<T> end,
            float x,
            float y) {
        Layout layout = textView.getLayout();
        if (layout == null || targets.isEmpty()) return null;
        // Turns view coordinates into layout coordinates by removing the compound padding and
        // adding the scroll offset.
        float touchX = x - textView.getTotalPaddingLeft() + textView.getScrollX();
        float touchY = y - textView.getTotalPaddingTop() + textView.getScrollY();
        float minimumTarget = BibleUi.dp(textView.getContext(), 48);
        float margin = BibleUi.dp(textView.getContext(), 8);
        float minimumInset = BibleUi.dp(textView.getContext(), 6);
        float maximumHorizontalSlop = BibleUi.dp(textView.getContext(), 24);
        float maximumVerticalSlop = BibleUi.dp(textView.getContext(), 12);
        T nearest = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        Path path = new Path();
        RectF bounds = new RectF();
        for (T target : targets) {
            int targetStart = start.applyAsInt(target);
            int targetEnd = end.applyAsInt(target);
            // Skips ranges that are empty, reversed or beyond the text, which would otherwise make
            // getLineForOffset or the selection path misbehave.
            if (targetStart < 0 || targetEnd <= targetStart || targetEnd > layout.getText().length()) {
                continue;
            }
            int firstLine = layout.getLineForOffset(targetStart);
            // Uses end - 1 because end is exclusive; a word ending at a line break would otherwise
            // count the next line.
            int lastLine = layout.getLineForOffset(targetEnd - 1);
            for (int line = firstLine; line <= lastLine; line++) {
                // Cheap rejection of lines too far above or below the touch, before a path is
                // built.
                if (touchY < layout.getLineTop(line) - maximumVerticalSlop
                        || touchY > layout.getLineBottom(line) + maximumVerticalSlop) {
                    continue;
                }
                int segmentStart = Math.max(targetStart, layout.getLineStart(line));
                int segmentEnd = Math.min(targetEnd, layout.getLineEnd(line));
                if (segmentEnd <= segmentStart) continue;
                path.reset();
                // The selection path gives the segment's drawn box, which also holds for
                // right-to-left text.
                layout.getSelectionPath(segmentStart, segmentEnd, path);
                path.computeBounds(bounds, true);
                if (bounds.isEmpty()) continue;
                // Distance outside the box on each axis; it is 0 when the touch lies within the
                // box's span on that axis.
                float deltaX = Math.max(0, Math.max(bounds.left - touchX, touchX - bounds.right));
                float deltaY = Math.max(0, Math.max(bounds.top - touchY, touchY - bounds.bottom));
                if (deltaX == 0 && deltaY == 0) {
                    return target;
                }
                // Horizontal slop pads the box to 48 dp wide, with a floor of 8 dp and a cap of 24
                // dp. A 20 dp word allows (48 - 20) / 2 = 14 dp; a 60 dp word still allows 8 dp.
                float allowedX = Math.min(
                        maximumHorizontalSlop,
                        Math.max(margin, (minimumTarget - bounds.width()) / 2f));
                float allowedY = Math.min(
                        maximumVerticalSlop,
                        Math.max(minimumInset, (minimumTarget - bounds.height()) / 2f));
                if (deltaX > allowedX || deltaY > allowedY) continue;
                // Squared distance is enough for ranking, so no square root is taken.
                float distance = deltaX * deltaX + deltaY * deltaY;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = target;
                }
            }
        }
        return nearest;
    }
}
