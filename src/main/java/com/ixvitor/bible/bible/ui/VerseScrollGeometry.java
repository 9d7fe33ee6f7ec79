/*
 * Captures a scroll anchor from a vertical container and projects it onto another. Rows tagged
 * with a VerseRef mark verses, and child tops are assumed to be in non-decreasing order. capture
 * binary-searches for the first child below the viewport bottom and anchors to the nearest verse
 * row above it, together with that row's vertical span. project finds the matching row in another
 * container and asks the anchor for a scroll position. Container coordinates are child positions
 * plus scrollY.
 */
package com.ixvitor.bible.bible.ui;

import android.view.View;
import android.view.ViewGroup;

import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.VerseRef;

final class VerseScrollGeometry {
    static ParallelScrollAnchor capture(
            ViewGroup container, int scrollY, int scrollTop, int viewportHeight) {
        if (container == null) return null;
        int viewportBottom = scrollTop + viewportHeight;
        int count = container.getChildCount();

        // Find the first child whose top lies below the viewport bottom.
        int below = 0;
        // Converts the viewport bottom into child coordinates. Example: scrollTop 100, height 800
        // and scrollY 300 give viewportBottom 900 and boundaryTop 600.
        int boundaryTop = viewportBottom - scrollY;
        for (int high = count; below < high;) {
            int mid = (below + high) >>> 1;
            if (container.getChildAt(mid).getTop() <= boundaryTop) {
                below = mid + 1;
            } else {
                high = mid;
            }
        }

        View start = null;
        int startTop = Integer.MIN_VALUE;
        int segmentBottom = 0;
        // Walks upward from the boundary. Verse rows that share one top, as side-by-side columns
        // do, count as one segment: its bottom becomes the lowest of their bottoms, and start
        // becomes the earliest of them.
        for (int index = below - 1; index >= 0; index--) {
            View child = container.getChildAt(index);
            if (!(child.getTag() instanceof VerseRef)) continue;
            int childTop = child.getTop();
            if (start == null) {
                start = child;
                startTop = childTop;
                segmentBottom = child.getBottom() + scrollY;
            } else if (childTop == startTop) {
                segmentBottom = Math.max(segmentBottom, child.getBottom() + scrollY);
                start = child;
            } else {
                break;
            }
        }

        // The first verse row at or below the boundary ends the segment; without one, the segment
        // ends at the merged bottom.
        View following = null;
        for (int index = below; index < count; index++) {
            View child = container.getChildAt(index);
            if (child.getTag() instanceof VerseRef) {
                following = child;
                break;
            }
        }

        if (start != null) {
            int followingTop = following != null
                    ? scrollY + following.getTop() : segmentBottom;
            return ParallelScrollAnchor.at(
                    (VerseRef) start.getTag(),
                    viewportBottom,
                    scrollY + start.getTop(),
                    followingTop);
        }
        // When no verse row lies above the boundary, the anchor uses the first row below it and
        // that row's own span.
        if (following == null) return null;
        return ParallelScrollAnchor.at(
                (VerseRef) following.getTag(),
                viewportBottom,
                following.getTop() + scrollY,
                scrollY + following.getBottom());
    }

    /**
     * Returns null when no row in the same chapter and numbering exists, or when the chosen row
     * has not been laid out yet (height 0).
     */
    static Integer project(
            ViewGroup container,
            int scrollY,
            ParallelScrollAnchor anchor,
            int viewportHeight) {
        if (container == null || anchor == null) return null;
        View start = null;
        int startIndex = -1;
        VerseRef reference = anchor.reference;
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (!(child.getTag() instanceof VerseRef)) continue;
            VerseRef candidate = (VerseRef) child.getTag();
            if (candidate.getNumbering() != reference.getNumbering()
                    || candidate.getBookNumber() != reference.getBookNumber()
                    || candidate.getChapter() != reference.getChapter()) continue;
            // Keep the last verse of the same chapter at or before the reference,
            // or the first one found if none precedes it.
            if (start == null || candidate.getVerse() <= reference.getVerse()) {
                start = child;
                startIndex = index;
            }
            // Stops at the first verse at or past the reference, so rows after it are never
            // examined.
            if (candidate.getVerse() >= reference.getVerse()) break;
        }
        if (start == null || start.getHeight() <= 0) return null;
        int segmentBottom = scrollY + start.getBottom();
        // Rows whose top is not below start's top extend the segment; the first lower verse row
        // ends it at that row's top.
        for (int index = startIndex + 1; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (!(child.getTag() instanceof VerseRef)) continue;
            if (child.getTop() <= start.getTop()) {
                segmentBottom = Math.max(segmentBottom, scrollY + child.getBottom());
            } else {
                segmentBottom = scrollY + child.getTop();
                break;
            }
        }
        return anchor.project(
                scrollY + start.getTop(), segmentBottom, viewportHeight);
    }
}
