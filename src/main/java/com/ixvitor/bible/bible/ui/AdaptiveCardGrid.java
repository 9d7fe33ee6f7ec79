/*
 * Measures and places child cards in columns whose count AdaptiveLayoutPolicy chooses from the
 * content width in dp, the minimum card size, the column cap, the font scale and any preferred
 * count. onMeasure does all the work: it packs the visible cards into cells, measures each child
 * to its cell and stores a rectangle for every child in bounds, and onLayout then applies those
 * rectangles unchanged. Cell sizing stacks cards on per-column bottoms using fixed-height grid
 * rows. The default mode places cards in packed rows, which can be evened out to one height for
 * every card or one height per row.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.ixvitor.bible.bible.layout.AdaptiveLayoutPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cards laid out in adaptive columns that fill the available width. */
final class AdaptiveCardGrid extends ViewGroup {
    private final int minimumCardDp;
    private final int maximumColumns;
    /**
     * Holds one rectangle per child, indexed like getChildAt and rebuilt on every measure. GONE
     * children keep an empty entry so that onLayout can look rectangles up by child index.
     */
    private final List<Rect> bounds = new ArrayList<>();
    private int preferredColumns;
    private boolean uniformCardHeights;
    private boolean uniformRowHeights;
    private boolean cellSizing;

    /**
     * Cell sizing wins over both uniform-height flags, because onMeasure returns from that branch
     * before it checks them.
     */
    void setCellSizing(boolean active) { cellSizing = active; requestLayout(); }
    void setUniformRowHeights(boolean active) { uniformRowHeights = active; requestLayout(); }
    void setUniformCardHeights(boolean active) { uniformCardHeights = active; requestLayout(); }

    AdaptiveCardGrid(Context context, int minimumCardDp, int maximumColumns) {
        super(context);
        this.minimumCardDp = minimumCardDp;
        this.maximumColumns = maximumColumns;
        setClipToPadding(false);
    }

    void setPreferredColumns(int preferredColumns) {
        if (this.preferredColumns == preferredColumns) return;
        this.preferredColumns = preferredColumns;
        requestLayout();
    }

    void addCard(View card, int columnSpan) {
        addView(card, new LayoutParams(columnSpan));
    }

    void addCard(View card, int columnSpan, int gridRows) {
        addView(card, new LayoutParams(columnSpan, gridRows));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int available = MeasureSpec.getSize(widthSpec);
        // An UNSPECIFIED width spec carries no limit, so the configured screen width, passed
        // through BibleUi.dp, is used as the available width instead.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
            available = BibleUi.dp(getContext(), getResources().getConfiguration().screenWidthDp);
        }
        // Held at 1 or more so that the dp conversion and the column arithmetic never start from a
        // zero or negative width when the padding exceeds the available width.
        int contentWidth = Math.max(1, available - getPaddingLeft() - getPaddingRight());
        int widthDp = Math.round(contentWidth / getResources().getDisplayMetrics().density);
        float fontScale = getResources().getConfiguration().fontScale;
        int columns = AdaptiveLayoutPolicy.columns(widthDp, minimumCardDp, maximumColumns, fontScale, preferredColumns);
        List<Integer> spans = new ArrayList<>();
        List<View> visibleCards = new ArrayList<>();
        bounds.clear();
        // Collects the visible cards and their raw spans in child order; the cells from pack are
        // read back by the same index, so these lists must stay aligned.
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);
            bounds.add(new Rect());
            if (child.getVisibility() == GONE) continue;
            visibleCards.add(child);
            spans.add(((LayoutParams) child.getLayoutParams()).span);
        }
        if (cellSizing) {
            int gap = BibleUi.dp(getContext(), 12f);
            int unitHeight = BibleUi.dp(getContext(), 144f);
            List<Integer> rowSpans = new ArrayList<>();
            for (int index = 0; index < visibleCards.size(); index++) {
                View child = visibleCards.get(index);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int span = params.span <= 0 ? columns : Math.min(columns, params.span);
                // Each column slot is (contentWidth + gap) / columns wide, including one trailing
                // gap that is subtracted once: with contentWidth 988, gap 12 and 4 columns a slot
                // is 250, so a span of 2 gives 500 - 12 = 488.
                int cellWidth = Math.max(1, Math.round((float) span * (contentWidth + gap) / columns) - gap);
                // This first measure, at the cell width with unbounded height, only learns the
                // natural height. With unitHeight 144 and gap 12, a 300-pixel card needs (300 + 12
                // + 155) / 156 = 2 rows and a 301-pixel card needs 3.
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Explicit row count, otherwise enough grid rows to hold the measured height.
                rowSpans.add(params.rows > 0 ? params.rows : Math.max(1, (child.getMeasuredHeight() + gap + unitHeight + gap - 1) / (unitHeight + gap)));
            }
            List<AdaptiveLayoutPolicy.Cell> cells = AdaptiveLayoutPolicy.pack(spans, rowSpans, columns);
            int contentBottom = getPaddingTop();
            // Holds the next free y position in each column; each card stacks beneath whatever
            // already occupies the columns it spans.
            int[] columnBottom = new int[columns];
            Arrays.fill(columnBottom, getPaddingTop());
            for (int index = 0; index < visibleCards.size(); index++) {
                View child = visibleCards.get(index);
                AdaptiveLayoutPolicy.Cell cell = cells.get(index);
                // Uses the same rounding as the cell width, so neighbouring cells share their
                // edges: in the 988/12/4 example column 1 starts at 250, while a card in column 0
                // ends at 238, leaving exactly one gap.
                int left = getPaddingLeft() + Math.round((float) cell.column * (contentWidth + gap) / columns);
                int right = getPaddingLeft() + Math.round((float) (cell.column + cell.span) * (contentWidth + gap) / columns) - gap;
                int top = getPaddingTop();
                // A fixed-row card fills its rows plus the gaps between them, so 2 rows give 2 *
                // 156 - 12 = 300.
                int height = cell.rowSpan * (unitHeight + gap) - gap;
                LayoutParams cellParams = (LayoutParams) child.getLayoutParams();
                // Cards with no explicit row count keep their natural height, remeasured at the
                // final width, which can differ from cellWidth by rounding. Their row span only
                // affected packing.
                if (cellParams.rows == 0) {
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, right - left), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    height = child.getMeasuredHeight();
                }
                // The card starts below the lowest bottom among its columns, so with bottoms at
                // 100 and 400 a two-column card starts at 400. cell.row is not used here, and
                // every spanned column then advances past the card.
                for (int column = cell.column; column < cell.column + cell.span; column++) {
                    top = Math.max(top, columnBottom[column]);
                }
                for (int column = cell.column; column < cell.column + cell.span; column++) {
                    columnBottom[column] = top + height + gap;
                }
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, right - left), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                Rect rect = bounds.get(indexOfChild(child));
                rect.set(left, top, right, top + height);
                contentBottom = Math.max(contentBottom, top + height);
            }
            int contentHeight = contentBottom + getPaddingBottom();
            setMeasuredDimension(
                    resolveSize(available, widthSpec),
                    resolveSize(contentHeight, heightSpec)
            );
            return;
        }
        List<AdaptiveLayoutPolicy.Cell> cells = AdaptiveLayoutPolicy.pack(spans, columns);
        int gap = BibleUi.dp(getContext(), 12f);
        int currentRow = 0;
        int rowHeight = 0;
        int rowTop = getPaddingTop();
        for (int index = 0; index < visibleCards.size(); index++) {
            View child = visibleCards.get(index);
            AdaptiveLayoutPolicy.Cell cell = cells.get(index);
            // Assumes the cells arrive grouped by row in visiting order. Each change of row moves
            // rowTop down by the previous row's tallest card plus one gap, however many row
            // numbers were skipped.
            if (cell.row != currentRow) {
                currentRow = cell.row;
                rowTop += rowHeight + gap;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + Math.round((float) cell.column * (contentWidth + gap) / columns);
            int right = getPaddingLeft() + Math.round((float) (cell.column + cell.span) * (contentWidth + gap) / columns) - gap;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // A non-negative explicit height is enforced exactly. MATCH_PARENT and WRAP_CONTENT
            // are negative, so the default WRAP_CONTENT params measure at natural height.
            int childHeightSpec = params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, right - left), MeasureSpec.EXACTLY),
                    childHeightSpec
            );
            Rect rect = bounds.get(indexOfChild(child));
            rect.set(left, rowTop, right, rowTop + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Takes precedence over uniformRowHeights by returning early. An empty grid falls through
        // to the default sizing.
        if (uniformCardHeights && !visibleCards.isEmpty()) {
            int tallest = 0;
            for (View child : visibleCards) tallest = Math.max(tallest, child.getMeasuredHeight());
            int contentBottom = getPaddingTop();
            for (int index = 0; index < visibleCards.size(); index++) {
                View child = visibleCards.get(index);
                Rect rect = bounds.get(indexOfChild(child));
                // Row tops are recomputed from the row index alone, so every row is exactly
                // tallest high: with tallest 200 and gap 12, row 2 starts 424 below the top
                // padding.
                int top = getPaddingTop() + cells.get(index).row * (tallest + gap);
                rect.set(rect.left, top, rect.right, top + tallest);
                child.measure(
                        MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY)
                );
                contentBottom = Math.max(contentBottom, rect.bottom);
            }
            setMeasuredDimension(
                    resolveSize(available, widthSpec),
                    resolveSize(contentBottom + getPaddingBottom(), heightSpec)
            );
            return;
        }
        if (uniformRowHeights) {
            SparseIntArray target = new SparseIntArray();
            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                if (getChildAt(childIndex).getVisibility() == GONE) continue;
                Rect rect = bounds.get(childIndex);
                // Cards in one row were all given the same rowTop, so rect.top serves as the row
                // key. SparseIntArray.get returns 0 for a missing key, so the first card of a row
                // records its own height.
                target.put(rect.top, Math.max(target.get(rect.top), rect.height()));
            }
            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                if (getChildAt(childIndex).getVisibility() == GONE) continue;
                View child = getChildAt(childIndex);
                Rect rect = bounds.get(childIndex);
                int height = target.get(rect.top);
                child.measure(
                        MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
                rect.bottom = rect.top + height;
            }
        }
        // rowHeight already holds the last row's tallest card, so the uniform-row pass leaves the
        // total unchanged. With no visible cards, only the padding remains.
        int contentHeight = rowTop + rowHeight + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(available, widthSpec),
                resolveSize(contentHeight, heightSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Applies the rectangles from the latest measure by child index, which relies on the child
        // list not changing between measure and layout.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            Rect rect = bounds.get(index);
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams source) {
        // Only the span is copied; a rows value from the source resets to 0, meaning natural
        // height.
        int span = source instanceof LayoutParams ? ((LayoutParams) source).span : 1;
        return new LayoutParams(span);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Guarantees that the LayoutParams casts in onMeasure succeed, because addView converts
        // any other params through generateLayoutParams.
        return params instanceof LayoutParams;
    }

    static final class LayoutParams extends ViewGroup.LayoutParams {
        final int span;
        final int rows;

        LayoutParams(int span) {
            this(span, 0);
        }

        LayoutParams(int span, int rows) {
            super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.span = span;
            this.rows = rows;
        }
    }
}
