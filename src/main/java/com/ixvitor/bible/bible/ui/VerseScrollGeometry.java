/*
 * Captures a scroll anchor from a vertical container and projects it onto another. Rows tagged
 * with a VerseRef mark verses, and child tops are assumed to be in non-decreasing order. capture
 * binary-searches for the first child below the anchor line (viewportTop plus anchorOffset) and
 * anchors to the nearest verse row above it, together with that row's vertical span. project
 * finds the matching row in another container and asks the anchor for a scroll position.
 * Container coordinates are child positions plus containerTop.
 */
package com.ixvitor.bible.bible.ui;

import android.view.View;
import android.view.ViewGroup;

import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.VerseRef;

final class VerseScrollGeometry {
    static ParallelScrollAnchor capture(
            ViewGroup container, int containerTop, int viewportTop, int anchorOffset) {
        if (container == null) return null;
        int anchorLine = viewportTop + anchorOffset;
        int count = container.getChildCount();

        // Find the first child whose top lies below the anchor line.
        int below = 0;
        // Converts the anchor line into child coordinates. Example: viewportTop 100, anchorOffset
        // 800 and containerTop 300 give anchorLine 900 and boundaryTop 600.
        int boundaryTop = anchorLine - containerTop;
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
                segmentBottom = child.getBottom() + containerTop;
            } else if (childTop == startTop) {
                segmentBottom = Math.max(segmentBottom, child.getBottom() + containerTop);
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
                    ? containerTop + following.getTop() : segmentBottom;
            return ParallelScrollAnchor.at(
                    (VerseRef) start.getTag(),
                    anchorLine,
                    containerTop + start.getTop(),
                    followingTop);
        }
        // When no verse row lies above the boundary, the anchor uses the first row below it and
        // that row's own span.
        if (following == null) return null;
        return ParallelScrollAnchor.at(
                (VerseRef) following.getTag(),
                anchorLine,
                following.getTop() + containerTop,
                containerTop + following.getBottom());
    }

    /**
     * Returns null when no row in the same chapter and numbering exists, or when the chosen row
     * has not been laid out yet (height 0).
     */
    static Integer project(
            ViewGroup container,
            int containerTop,
            ParallelScrollAnchor anchor,
            int anchorOffset) {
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
        int segmentBottom = containerTop + start.getBottom();
        // Rows whose top is not below start's top extend the segment; the first lower verse row
        // ends it at that row's top.
        for (int index = startIndex + 1; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (!(child.getTag() instanceof VerseRef)) continue;
            if (child.getTop() <= start.getTop()) {
                segmentBottom = Math.max(segmentBottom, containerTop + child.getBottom());
            } else {
                segmentBottom = containerTop + child.getTop();
                break;
            }
        }
        return anchor.project(
                containerTop + start.getTop(), segmentBottom, anchorOffset);
    }
}
