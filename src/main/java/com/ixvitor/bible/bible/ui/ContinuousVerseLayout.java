/*
 * Lays out verse rows vertically so that a row continuing a paragraph can begin on the last text
 * line of the row above, right after where that line ends. The outer onMeasure walks the children
 * in order and carries three values from each row to the next: where its last line ended, that
 * line's top and its descent. It passes them to Row.measureFlow, which indents the first line of
 * the verse text with a leading-margin span, or restarts the row on a fresh line when its first
 * word does not fit. The resulting rectangles go into placements and are applied in onLayout, so a
 * measure pass must come before layout. Because rows overlap, touches and continuing backgrounds
 * are limited to the real text lines and adornments, and the whole gesture goes to the child hit
 * at ACTION_DOWN.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.IdentityHashMap;
import java.util.Map;

/** Vertical layout whose continuing verse rows start on the last line of the previous row. */
final class ContinuousVerseLayout extends LinearLayout {
    /**
     * Vertical orientation makes the plain LinearLayout path, used when no child is a Row, stack
     * children like a normal column.
     */
    ContinuousVerseLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The continuesParagraph flag is fixed for the row's lifetime and decides whether the row may
     * start on the previous row's last line.
     */
    static LinearLayout row(Context context, boolean continuesParagraph) {
        return new Row(context, continuesParagraph);
    }

    /**
     * The flag becomes FlowText.continuous, which clips any later background to the glyph lines.
     * The SPANNABLE buffer lets measureContent attach its Indent and SharedLineHeight spans to the
     * existing text. Row.text() reads child index 1, so this view must be added to a row second.
     */
    static TextView text(Context context, String verse, float size, int toneColorRes, boolean continuesParagraph) {
        FlowText text = new FlowText(context, continuesParagraph);
        text.setText(verse, TextView.BufferType.SPANNABLE);
        text.setTextSize(size);
        text.setTextColor(BibleUi.textColor(context, toneColorRes));
        text.setTypeface(BibleUi.sans(context, 400));
        text.setGravity(Gravity.TOP | Gravity.START);
        return text;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        long started = ReaderPerformanceDiagnostics.timer();
        try {
            // flowing is recomputed on every measure; onLayout and dispatchTouchEvent read it to
            // choose between the flowing path and LinearLayout's own.
            flowing = false;
            for (int index = 0; index < getChildCount(); index++)
                if (getChildAt(index) instanceof Row) flowing = true;
            if (!flowing) { super.onMeasure(widthSpec, heightSpec); return; }
            // Stale rectangles are dropped, so a child that is GONE or was removed gets no entry
            // and onLayout leaves it untouched.
            placements.clear();
            // Clamped to at least 1 so a row never gets a zero or negative exact width.
            int width = Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
            int y = getPaddingTop();
            // previousWidth is the horizontal offset where the next continuing row's text starts,
            // and 0 means a fresh line. previousDescent is the depth below the baseline of the
            // previous row's last line, used to size a shared line.
            int previousWidth = 0;
            int previousDescent = 0;
            // Top of the line on which the next row begins.
            int lineTop = y;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int childWidth = Math.max(1, width - params.leftMargin - params.rightMargin);
                if (child instanceof Row) {
                    Row row = (Row) child;
                    // A row that starts a paragraph always begins below everything measured so
                    // far.
                    if (!row.continuesParagraph) { previousWidth = 0; lineTop = y; }
                    // True means the first word did not fit after previousWidth and the row was
                    // measured again from offset 0, so it must start at y, not on the shared line.
                    boolean wrapped = row.measureFlow(childWidth, previousWidth, previousDescent);
                    if (wrapped) lineTop = y;
                    // A continuing row is placed at the top of the previous row's last line, so
                    // its rectangle overlaps the row above; y still tracks the lowest bottom
                    // reached.
                    int top = lineTop + params.topMargin;
                    placements.put(child, new Rect(getPaddingLeft() + params.leftMargin, top,
                            getPaddingLeft() + params.leftMargin + childWidth, top + row.getMeasuredHeight()));
                    // Math.max keeps y from moving up when an overlapping row ends higher than the
                    // row it continues.
                    y = Math.max(y, top + row.getMeasuredHeight() + params.bottomMargin);
                    TextView text = row.text();
                    Layout layout = text.getLayout();
                    int lastLine = Math.max(0, layout.getLineCount() - 1);
                    // The next row's top: the top of this row's last line, converted into this
                    // layout's coordinates.
                    lineTop = top + layout.getLineTop(lastLine);
                    // The next row's SharedLineHeight span deepens the shared line by at least
                    // this amount.
                    previousDescent = layout.getLineBottom(lastLine) - layout.getLineBaseline(lastLine);
                    // The x where the last line ends, measured from the text's left edge.
                    float lineEnd = layout.getPrimaryHorizontal(text.length());
                    int nextOffset = childWidth;
                    if (row.hasVisibleTrailingAdornment()) {
                        if (!row.trailingOnNextLine())
                            nextOffset = row.trailingEndOffset() + BibleUi.dp(getContext(), 6);
                    } else {
                        // In right-to-left text the used width is measured from the right. For
                        // example, with childWidth 300 a line ending at x 220 has used 80 px.
                        if (row.rtl) lineEnd = childWidth - lineEnd;
                        // visible gap before next verse continues.
                        nextOffset = Math.round(lineEnd) + BibleUi.dp(getContext(), 6);
                    }
                    // Text ending in '\n' gets an empty final line in its Layout, so the next row
                    // starts at offset 0 on that empty line.
                    if (text.length() > 0 && text.getText().charAt(text.length() - 1) == '\n')
                        nextOffset = 0;
                    // Only a continuing row hands its end offset on. After a row that starts a
                    // paragraph, the next row begins on a fresh line below it.
                    if (!row.continuesParagraph) { lineTop = y; previousWidth = 0; }
                    else previousWidth = nextOffset;
                } else {
                    // Children that are not rows are stacked like in a vertical LinearLayout.
                    // Fixed or match-parent widths are measured exactly and wrap-content widths at
                    // most; heights are unspecified unless fixed. Rows that follow start below
                    // them.
                    y += params.topMargin;
                    childWidth = params.width >= 0 ? params.width : childWidth;
                    child.measure(MeasureSpec.makeMeasureSpec(childWidth,
                                    params.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY),
                            params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    placements.put(child, new Rect(getPaddingLeft() + params.leftMargin, y,
                            getPaddingLeft() + params.leftMargin + child.getMeasuredWidth(),
                            y + child.getMeasuredHeight()));
                    y += child.getMeasuredHeight() + params.bottomMargin;
                    lineTop = y;
                    previousWidth = 0;
                }
            }
            // Width asks for the full content width plus padding. Height runs to the lowest bottom
            // plus bottom padding, both resolved against the parent's specs.
            setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthSpec),
                    resolveSize(y + getPaddingBottom(), heightSpec));
        } finally {
            // Runs in finally so the timing is recorded even when measuring throws.
            ReaderPerformanceDiagnostics.timed("measure-verses", started, getChildCount());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The rectangles from onMeasure are already in this view's coordinates and are applied as
        // they are.
        if (!flowing) { super.onLayout(changed, left, top, right, bottom); return; }
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            Rect rect = placements.get(child);
            if (rect != null) child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Rows overlap, so bounds-based hit testing would let one row's box swallow taps meant for
        // the text beside it. The loop runs from the last child down, because later rows are drawn
        // on top.
        if (!flowing) return super.dispatchTouchEvent(event);
        // Pick the target once at DOWN so the whole gesture stays with one child.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            for (int index = getChildCount() - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (child.getVisibility() != VISIBLE) continue;
                // containsLocalPoint counts only the text lines and adornments of rows and flow
                // text, not their whole boxes.
                if (containsLocalPoint(child, event.getX() - child.getLeft(), event.getY() - child.getTop())) {
                    touchTarget = child;
                    break;
                }
            }
        }
        // Moves and the final UP go to the same child even after the finger leaves it. With no
        // target the event is reported unhandled.
        boolean handled = dispatchTo(touchTarget, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            touchTarget = null;
        return handled;
    }

    /**
     * The copy is shifted by the child's left and top only, so the caller's event keeps its own
     * coordinates; the copy is recycled after the call.
     */
    private static boolean dispatchTo(View target, MotionEvent event) {
        if (target == null) return false;
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-target.getLeft(), -target.getTop());
        boolean handled = target.dispatchTouchEvent(local);
        local.recycle();
        return handled;
    }

    /**
     * First rejects points outside the view's visible rectangle on screen, then converts to
     * view-local coordinates via its screen location and applies the same shaped test as local
     * touches. The visible rectangle is window-relative, so it is moved by the window's screen
     * offset first.
     */
    static boolean containsScreenPoint(View view, float x, float y) {
        if (view == null) return false;
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds)) return false;
        int[] location = new int[2], inWindow = new int[2];
        view.getLocationOnScreen(location);
        view.getLocationInWindow(inWindow);
        bounds.offset(location[0] - inWindow[0], location[1] - inWindow[1]);
        if (!bounds.contains(Math.round(x), Math.round(y))) return false;
        return containsLocalPoint(view, x - location[0], y - location[1]);
    }

    /**
     * True only for text built by text() with continuesParagraph set.
     */
    static boolean isContinuousText(TextView text) {
        return text instanceof FlowText && ((FlowText) text).continuous;
    }

    static boolean isContinuousRow(View child) {
        return child instanceof Row && ((Row) child).continuesParagraph;
    }

    static boolean isFlowRow(View child) {
        return child instanceof Row;
    }

    /**
     * Does nothing for a plain LinearLayout. The tag is how trailingAdornment() finds the view
     * again, and requestLayout clears the row's cached flow result so the adornment is placed.
     */
    static void addTrailingAdornment(LinearLayout row, View adornment) {
        if (!(row instanceof Row)) return;
        adornment.setTag(TRAILING_ADORNMENT_TAG);
        row.addView(adornment, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.requestLayout();
    }

    /**
     * Coordinates are relative to the view's top-left corner. Points outside its box always miss;
     * rows and flow text then apply their own tighter tests, and other views accept their whole
     * box.
     */
    static boolean containsLocalPoint(View view, float x, float y) {
        if (x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) return false;
        if (view instanceof Row) return ((Row) view).ownsPoint(x, y);
        // Flow text only owns the area covered by its text lines.
        if (view instanceof FlowText) return textContains((TextView) view, x, y);
        return true;
    }

    private static final String TRAILING_ADORNMENT_TAG =
            "bible_continuous_trailing_adornment";

    private boolean flowing;
    /**
     * Keyed by view identity, so views that override equals still map one-to-one.
     */
    private final Map<View, Rect> placements = new IdentityHashMap<>();
    // A gesture should not migrate between children while temporary views are added/removed.
    private View touchTarget;

    /**
     * Leading margin for the body text. Continuing rows indent only the first line, so that line
     * starts after the previous verse and later lines use the full width. Rows that start a
     * paragraph indent every line, keeping all lines clear of the verse number. A margin of -1
     * never matches a computed one, so the first measure always attaches the span.
     */
    private static final class Indent implements LeadingMarginSpan.LeadingMarginSpan2 {
        int margin = -1; boolean everyLine;
        @Override public int getLeadingMargin(boolean first) {
            return first || everyLine ? margin : 0;
        }
        @Override public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int direction,
                int top, int baseline, int bottom, CharSequence text, int start, int end,
                boolean first, Layout layout) { }
        @Override public int getLeadingMarginLineCount() {
            return everyLine ? Integer.MAX_VALUE : 1;
        }
    }

    /**
     * When continuous, any background is wrapped so it paints only behind the glyph lines, not the
     * box that overlaps the previous row.
     */
    private static final class FlowText extends AppCompatTextView {
        final boolean continuous;
        FlowText(Context context, boolean continuous) { super(context); this.continuous = continuous; }
        @Override public void setBackground(Drawable background) {
            super.setBackground(continuous ? clipBackground(this, background) : background);
        }
    }

    /**
     * Child 0 is the verse-number adornment, child 1 the body text, and other children are further
     * prefixes, plus one optional tagged trailing adornment. The flow* fields and measuredRevision
     * cache the inputs of the last measureFlow. layoutRevision grows on every outside layout
     * request, so a cached result is reused only while nothing has changed.
     */
    private static final class Row extends LinearLayout {
        private final boolean continuesParagraph;
        private final Indent indent = new Indent();
        private final SharedLineHeight sharedLineHeight = new SharedLineHeight();
        private int start;
        private int firstLineDescent;
        private int flowOffset = -1;
        private int flowDescent = -1;
        private int flowWidth = -1;
        private long measuredRevision = -1L;
        private long layoutRevision;
        private boolean wrappedFlow;
        private boolean flowMeasured;
        private boolean measuringFlow;
        private boolean rtl;
        private int prefixWidth;
        private int trailingLeft;
        private int trailingTop;
        private int trailingEndOffset;
        private boolean trailingOnNextLine;
        private View touchTarget;
        Row(Context context, boolean continuesParagraph) {
            super(context);
            this.continuesParagraph = continuesParagraph;
            setOrientation(HORIZONTAL); setGravity(Gravity.TOP);
        }
        /**
         * Assumes the body text is at index 1; callers must add the verse number before it.
         */
        TextView text() { return (TextView) getChildAt(1); }
        /**
         * measureContent changes spans, padding and sizes, and each change requests layout.
         * Ignoring those requests during a flow pass keeps the pass from clearing its own cache
         * and from sending layout requests up again.
         */
        @Override public void requestLayout() {
            if (measuringFlow) return;
            layoutRevision++; flowMeasured = false; super.requestLayout();
        }
        @Override public void forceLayout() {
            // Inside a measureFlow() pass the revision is left alone so the
            // result of that pass stays cached.
            if (!measuringFlow) { layoutRevision++; flowMeasured = false; }
            super.forceLayout();
        }
        /**
         * A cache hit needs the same width, offset and descent and no layout request since the
         * last pass. For example, with width 300, startOffset 250, prefix 20 px, a 3 dp gap of 8
         * px and a first word 40 px wide: 250 + 20 + 8 + 40 = 318 > 300, so the row is measured
         * again from offset 0 and reported as wrapped.
         */
        boolean measureFlow(int width, int startOffset, int lineDescent) {
            if (flowMeasured && flowWidth == width && flowOffset == startOffset
                    && flowDescent == lineDescent && measuredRevision == layoutRevision) {
                ReaderPerformanceDiagnostics.measurement(true);
                return wrappedFlow;
            }
            ReaderPerformanceDiagnostics.measurement(false);
            measuringFlow = true;
            try {
            // The previous line's descent only matters when the first line is actually shared.
            start = startOffset; firstLineDescent = startOffset > 0 ? lineDescent : 0;
            // forceLayout makes measure() run onMeasure again even though the specs match the last
            // call, since only start changed.
            forceLayout();
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Checked after the first measure because fitsText needs prefixWidth and the text's
            // measured width from it.
            wrappedFlow = continuesParagraph && startOffset > 0
                    && !fitsLeadingWords(width, startOffset);
            if (wrappedFlow) {
                start = 0; firstLineDescent = 0; forceLayout();
                measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            flowWidth = width; flowOffset = startOffset; flowDescent = lineDescent;
            measuredRevision = layoutRevision; flowMeasured = true;
            return wrappedFlow;
            } finally { measuringFlow = false; }
        }
        private void measureContent(int width) {
            prefixWidth = 0; TextView text = text();
            // Only rows that start a paragraph get 3 dp of vertical padding; continuing rows need
            // none so their first line lines up with the previous row's line top.
            int verticalPadding = continuesParagraph ? 0 : BibleUi.dp(getContext(), 3);
            // Setters here run only when the value differs, since each call would request layout
            // again.
            if (continuesParagraph && text.getBreakStrategy() != Layout.BREAK_STRATEGY_SIMPLE)
                text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            paddingIfChanged(text, 0, verticalPadding, 0, verticalPadding);
            View trailing = trailingAdornment();
            trailingOnNextLine = false;
            trailingEndOffset = 0;
            // Reset minimum heights left over from an earlier pass before measuring.
            if (text.getMinHeight() != 0) text.setMinHeight(0);
            if (text.getMinimumHeight() != 0) text.setMinimumHeight(0);
            // Let text height exactly match its Layout.
            if (text.getIncludeFontPadding()) text.setIncludeFontPadding(false);
            // Direction comes from the first strong character and defaults to left-to-right, which
            // empty text also gets.
            rtl = TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(text.getText(), 0, text.length());
            int prefixHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child == text || child == trailing || child.getVisibility() == GONE) continue;
                boolean verseNumber = index == 0;
                prepareAdornment(child, verseNumber, text);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Each prefix adds its width plus 2 dp, the same spacing onLayout uses when
                // placing prefixes.
                prefixWidth += child.getMeasuredWidth() + BibleUi.dp(getContext(), 2);
                prefixHeight = Math.max(prefixHeight, child.getMeasuredHeight());
            }
            // The trailing adornment is measured at its natural width before the body text.
            if (trailing != null && trailing.getVisibility() != GONE) {
                paddingIfChanged(trailing, 0, 0, 0, 0);
                if (continuesParagraph) compactThemeDots(trailing);
                trailing.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The indent starts after the previous verse, the prefixes and a 3 dp gap, clamped to
            // between 0 and width - 1. For example, start 120, prefix 30 and a gap of 8 px give
            // 158.
            int margin = Math.min(width - 1, Math.max(0, start + prefixWidth
                    + BibleUi.dp(getContext(), 3)));
            if (!(text.getText() instanceof Spannable)) text.setText(new SpannableString(text.getText()),
                    TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) text.getText();
            boolean everyLine = !continuesParagraph;
            boolean changed = false;
            // The span is reattached only when the margin or mode changed or the span is missing,
            // for example after outside code replaced the text.
            if (indent.margin != margin || indent.everyLine != everyLine || spannable.getSpanStart(indent) < 0) {
                spannable.removeSpan(indent); indent.margin = margin; indent.everyLine = everyLine;
                spannable.setSpan(indent, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                changed = true;
            }
            // The previous line's descent is used only when it is deeper than this text's own font
            // descent; otherwise 0 removes the span.
            int descent = firstLineDescent > text.getPaint().getFontMetricsInt().descent
                    ? firstLineDescent : 0;
            sharedLineHeight.paint = text.getPaint();
            // The span covers only the first character, which is enough for it to reach the first
            // line, the one that may be shared.
            if (sharedLineHeight.descent != descent || (descent > 0 && spannable.length() > 0
                    && spannable.getSpanStart(sharedLineHeight) < 0)) {
                spannable.removeSpan(sharedLineHeight); sharedLineHeight.descent = descent;
                if (descent > 0 && spannable.length() > 0)
                    spannable.setSpan(sharedLineHeight, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                changed = true;
            }
            // The spannable is set on the text again so the changed spans are picked up when it is
            // measured next.
            if (changed) text.setText(spannable, TextView.BufferType.SPANNABLE);
            text.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int measuredHeight = Math.max(prefixHeight, text.getMeasuredHeight());
            // The row's minimum height applies only to rows that start a paragraph; a continuing
            // row must stay as tall as its text so it does not push later rows down.
            if (!continuesParagraph) measuredHeight = Math.max(measuredHeight, getMinimumHeight());
            if (trailing != null && trailing.getVisibility() != GONE) {
                Layout layout = text.getLayout();
                if (layout != null && layout.getLineCount() > 0) {
                    int adornmentWidth = trailing.getMeasuredWidth();
                    int adornmentHeight = trailing.getMeasuredHeight();
                    int gap = BibleUi.dp(getContext(), 3);
                    int lineIndex = layout.getLineCount() - 1;
                    int lineEnd = Math.round(layout.getPrimaryHorizontal(text.length()));
                    // The adornment's left edge in start-relative terms: just past the last line's
                    // end.
                    int left = Math.max(0, rtl ? width - lineEnd : lineEnd);
                    // For example, with width 300, a last line ending at 290, a gap of 8 and an
                    // adornment 24 wide, 322 > 300, so the text is measured again at 268.
                    if (left + gap + adornmentWidth > width) {
                        // The adornment does not fit after the last line, so narrow
                        // the body text to leave room for it.
                        int fittedWidth = Math.max(1, width - adornmentWidth - gap);
                        text.measure(MeasureSpec.makeMeasureSpec(fittedWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        layout = text.getLayout();
                        lineIndex = layout.getLineCount() - 1;
                        lineEnd = Math.round(layout.getPrimaryHorizontal(text.length()))
                                + (rtl ? width - fittedWidth : 0);
                        left = Math.max(0, rtl ? width - lineEnd : lineEnd);
                        measuredHeight = Math.max(prefixHeight, text.getMeasuredHeight());
                        if (!continuesParagraph)
                            measuredHeight = Math.max(measuredHeight, getMinimumHeight());
                    }
                    // The gap is added, but the adornment never extends past the row's width.
                    left = Math.min(Math.max(0, width - adornmentWidth), left + gap);
                    trailingEndOffset = left + adornmentWidth;
                    // Store the visual left edge, mirrored for right-to-left text.
                    trailingLeft = rtl ? width - left - adornmentWidth : left;
                    // Centered on the last line. For example, a line from 40 to 70 with a 20 px
                    // adornment gives a top of 45.
                    int lineTop = layout.getLineTop(lineIndex);
                    trailingTop = lineTop + Math.max(0,
                            (layout.getLineBottom(lineIndex) - lineTop - adornmentHeight) / 2);
                    measuredHeight = Math.max(measuredHeight, trailingTop + adornmentHeight);
                }
            }
            setMeasuredDimension(width, measuredHeight);
        }
        /**
         * Returns the first child carrying the tag, or null.
         */
        private View trailingAdornment() {
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (TRAILING_ADORNMENT_TAG.equals(child.getTag())) return child;
            }
            return null;
        }

        boolean hasVisibleTrailingAdornment() {
            View adornment = trailingAdornment();
            return adornment != null && adornment.getVisibility() != GONE;
        }

        boolean trailingOnNextLine() { return trailingOnNextLine; }

        int trailingEndOffset() { return trailingEndOffset; }

        /**
         * Clears the adornment's padding. A panel is made horizontal and centered, and its first
         * label is set to wrap content. The verse-number label is sized to the body text.
         */
        private void prepareAdornment(View child, boolean firstAdornment, TextView text) {
            paddingIfChanged(child, 0, 0, 0, 0);
            TextView label = child instanceof TextView ? (TextView) child : null;
            if (child instanceof LinearLayout) {
                LinearLayout panel = (LinearLayout) child;
                panel.setOrientation(HORIZONTAL); panel.setGravity(Gravity.CENTER_VERTICAL);
                if (firstAdornment && panel.getChildCount() > 0
                        && panel.getChildAt(0) instanceof TextView) {
                    label = (TextView) panel.getChildAt(0);
                    ViewGroup.LayoutParams params = label.getLayoutParams();
                    if (params.width != LayoutParams.WRAP_CONTENT
                            || params.height != LayoutParams.WRAP_CONTENT)
                        label.setLayoutParams(new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            if (firstAdornment && label != null) {
                // Scale the label to the body text size, capped at 12sp.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // 70% of the body size in sp, capped at 12. For example, 18 sp body text gives
                // 12.6, capped to 12, and 14 sp gives 9.8.
                float targetSp = Math.min(12f, text.getTextSize() / metrics.scaledDensity * 0.7f);
                float targetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, targetSp, metrics);
                // Compared in pixels with a small tolerance so an unchanged size does not trigger
                // a new layout.
                if (Math.abs(label.getTextSize() - targetPx) > 0.01f)
                    label.setTextSize(targetSp);
                paddingIfChanged(label, 0, 0, 0, 0);
            }
            if (firstAdornment && label != null && label.getBackground() != null) {
                // A label with a background keeps a minimum chip size.
                int minimumPx = BibleUi.dp(getContext(), 22);
                if (label.getMinWidth() != minimumPx) label.setMinWidth(minimumPx);
                if (label.getMinHeight() != minimumPx) label.setMinHeight(minimumPx);
            }
            compactThemeDots(child);
        }

        /**
         * Recurses through the whole tree. Children of a group tagged bible_theme_dots get fixed
         * heights capped at 24 dp and fixed widths capped at 22 dp, and their minimum heights are
         * cleared. Negative sizes such as wrap or match parent stay as they are.
         */
        private void compactThemeDots(View view) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    View child = group.getChildAt(index);
                    if ("bible_theme_dots".equals(group.getTag())) {
                        ViewGroup.LayoutParams params = child.getLayoutParams();
                        int height = params.height > 0
                                ? Math.min(params.height, BibleUi.dp(getContext(), 24))
                                : params.height;
                        int width = params.width > 0
                                ? Math.min(params.width, BibleUi.dp(getContext(), 22))
                                : params.width;
                        if (params.height != height || params.width != width) {
                            params.height = height; params.width = width; child.requestLayout();
                        }
                        if (child instanceof TextView) {
                            TextView dot = (TextView) child;
                            if (dot.getMinHeight() != 0) dot.setMinHeight(0);
                            if (child.getMinimumHeight() != 0) child.setMinimumHeight(0);
                        }
                    }
                    compactThemeDots(child);
                }
            }
        }
        /**
         * Takes the first run of non-whitespace after any leading whitespace. Empty or
         * all-whitespace text gives an empty sample of width 0.
         */
        boolean fitsLeadingWords(int width, int startOffset) {
            TextView text = text();
            CharSequence all = text.getText();
            int begin = 0;
            while (begin < all.length() && Character.isWhitespace(all.charAt(begin))) begin++;
            int end = begin;
            while (end < all.length() && !Character.isWhitespace(all.charAt(end))) end++;
            return fitsText(width, startOffset, all.subSequence(begin, end));
        }
        /**
         * Removes the Indent span that the copy brings along, then tests the word's desired width
         * against the smaller of the row width and the text's measured width.
         */
        private boolean fitsText(int width, int startOffset, CharSequence sample) {
            SpannableString spanned = new SpannableString(sample);
            spanned.removeSpan(indent);
            float textWidth = Layout.getDesiredWidth(spanned, text().getPaint());
            return startOffset + prefixWidth + BibleUi.dp(getContext(), 3) + textWidth <=
                    Math.min(width, text().getMeasuredWidth());
        }
        /**
         * A measure from a parent outside measureFlow clears the cache, so the next measureFlow
         * runs a full pass.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            boolean previousMeasuring = measuringFlow;
            measuringFlow = true;
            // A measure from outside measureFlow() invalidates the cached flow result.
            if (!previousMeasuring) flowMeasured = false;
            try { measureContent(Math.max(1, MeasureSpec.getSize(widthSpec))); }
            finally { measuringFlow = previousMeasuring; }
        }
        /**
         * The text sits at x 0, or right-aligned in right-to-left rows. Prefixes start at start, 2
         * dp apart, and are mirrored for right-to-left; the trailing adornment uses the position
         * stored by measureContent.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            TextView text = text(); int x = rtl ? getWidth() - text.getMeasuredWidth() : 0;
            text.layout(x, 0, x + text.getMeasuredWidth(), text.getMeasuredHeight());
            int offset = start;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child == text || child == trailingAdornment() || child.getVisibility() == GONE) continue;
                int childX = rtl ? getWidth() - offset - child.getMeasuredWidth() : offset;
                child.layout(childX, 0, childX + child.getMeasuredWidth(), child.getMeasuredHeight());
                offset += child.getMeasuredWidth() + BibleUi.dp(getContext(), 2);
            }
            View trailing = trailingAdornment();
            if (trailing != null && trailing.getVisibility() != GONE)
                trailing.layout(trailingLeft, trailingTop,
                        trailingLeft + trailing.getMeasuredWidth(),
                        trailingTop + trailing.getMeasuredHeight());
        }

        /** Hit-tests the text lines and visible children, not the whole row. */
        boolean ownsPoint(float x, float y) {
            // The body is tested against its glyph lines; any other visible child counts over its
            // whole box.
            TextView body = text();
            if (textContains(body, x - body.getLeft(), y - body.getTop())) return true;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child != body && child.getVisibility() == VISIBLE
                        && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) return true;
            }
            return false;
        }

        /**
         * Adornments are tested before the body, and the body takes the touch only when the point
         * lies on its glyph lines. When no child handles it, the row's own onTouchEvent does. The
         * target is kept until UP or CANCEL.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchTarget = null;
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    if (child == text() || child.getVisibility() != VISIBLE) continue;
                    if (containsLocalPoint(child, event.getX() - child.getLeft(),
                            event.getY() - child.getTop())) {
                        touchTarget = child;
                        break;
                    }
                }
                if (touchTarget == null && textContains(text(), event.getX() - text().getLeft(),
                        event.getY() - text().getTop())) touchTarget = text();
            }
            boolean handled = dispatchTo(touchTarget, event);
            // Fall back to the row's own touch handling.
            if (!handled) handled = super.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) touchTarget = null;
            return handled;
        }
        @Override public void setBackground(Drawable background) {
            super.setBackground(continuesParagraph ? clipBackground(this, background) : background);
        }
    }

    /**
     * On the first line, makes the descent at least that of the previous row's last line, so both
     * rows give the shared line the same bottom. It walks metric-affecting spans run by run,
     * letting replacement spans report their size, and includes baseline shifts, so a deeper run
     * is never cut short.
     */
    private static final class SharedLineHeight implements LineHeightSpan {
        TextPaint paint; int descent;
        private final TextPaint runPaint = new TextPaint();
        private final Paint.FontMetricsInt natural = new Paint.FontMetricsInt();
        @Override public void chooseHeight(CharSequence text, int start, int end,
                int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            paint.getFontMetricsInt(natural);
            int localDescent = natural.descent, localBottom = natural.bottom;
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (int index = start; index < end; ) {
                    int nextIndex = spanned.nextSpanTransition(index, end,
                            MetricAffectingSpan.class);
                    runPaint.set(paint);
                    MetricAffectingSpan[] runSpans = spanned.getSpans(index, nextIndex,
                            MetricAffectingSpan.class);
                    for (MetricAffectingSpan span : runSpans)
                        if (!(span instanceof ReplacementSpan)) span.updateMeasureState(runPaint);
                    runPaint.getFontMetricsInt(natural);
                    for (MetricAffectingSpan span : runSpans)
                        if (span instanceof ReplacementSpan)
                            ((ReplacementSpan) span).getSize(runPaint, text, index, nextIndex, natural);
                    localDescent = Math.max(localDescent, natural.descent + runPaint.baselineShift);
                    localBottom = Math.max(localBottom, natural.bottom + runPaint.baselineShift);
                    index = nextIndex;
                }
            }
            // Only the line starting at offset 0 is deepened; later lines keep their natural
            // descent.
            fm.descent = start == 0 ? Math.max(localDescent, descent) : localDescent;
            fm.bottom = Math.max(localBottom, fm.descent);
        }
    }

    /**
     * Skips setPadding when nothing changes, avoiding a layout request.
     */
    private static void paddingIfChanged(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() == left && view.getPaddingTop() == top
                && view.getPaddingRight() == right && view.getPaddingBottom() == bottom) return;
        view.setPadding(left, top, right, bottom);
    }

    /**
     * x and y are relative to the view and shifted past its padding. The line's horizontal extent
     * is clamped at the x of its first character, so a leading-margin indent does not count as
     * text. A pixel of slack is allowed on each side.
     */
    private static boolean textContains(TextView text, float x, float y) {
        Layout layout = text.getLayout();
        if (layout == null || text.length() == 0) return false;
        x -= text.getTotalPaddingLeft(); y -= text.getTotalPaddingTop();
        if (y < 0 || y >= layout.getHeight()) return false;
        int line = layout.getLineForVertical((int) y);
        float left = layout.getLineLeft(line), right = layout.getLineRight(line);
        float firstX = layout.getPrimaryHorizontal(layout.getLineStart(line));
        if (layout.getParagraphDirection(line) > 0) left = Math.max(left, firstX);
        else right = Math.min(right, firstX);
        return x >= Math.min(left, right) - 1 && x <= Math.max(left, right) + 1;
    }

    /**
     * Null and already wrapped drawables are returned as they are, so a background is never
     * wrapped twice.
     */
    private static Drawable clipBackground(View owner, Drawable drawable) {
        return drawable == null || drawable instanceof GlyphBackground ? drawable : new GlyphBackground(owner, drawable);
    }

    /** Clips a wrapped background to the text lines and the visible adornments. */
    private static final class GlyphBackground extends Drawable implements Drawable.Callback {
        /**
         * Registering as the callback routes the wrapped drawable's invalidations and animations
         * through this drawable to its owner.
         */
        final Drawable wrapped; final View owner; final Path path = new Path();
        GlyphBackground(View owner, Drawable wrapped) { this.owner = owner; this.wrapped = wrapped;
            wrapped.setCallback(this); }
        /**
         * The clip is the selection path over the whole text plus the box of each other visible
         * child of a row, so the background covers only the glyphs and adornments. Nothing is
         * drawn before the text has a layout.
         */
        @Override public void draw(Canvas canvas) {
            TextView text = owner instanceof Row && ((Row) owner).getChildCount() > 1
                    ? ((Row) owner).text() : owner instanceof TextView ? (TextView) owner : null;
            if (text == null || text.getLayout() == null) return; path.reset();
            text.getLayout().getSelectionPath(0, text.length(), path);
            // The path is in layout coordinates; when the owner is a row, the text view's position
            // inside it is added as well.
            path.offset(text.getTotalPaddingLeft() + (owner == text ? 0 : text.getLeft()),
                    text.getTotalPaddingTop() + (owner == text ? 0 : text.getTop()));
            if (owner instanceof Row) for (int i = 0; i < ((Row) owner).getChildCount(); i++) {
                View child = ((Row) owner).getChildAt(i);
                if (child != text && child.getVisibility() == VISIBLE)
                    path.addRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), Path.Direction.CW);
            }
            int save = canvas.save(); canvas.clipPath(path); wrapped.setBounds(getBounds());
            wrapped.draw(canvas); canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { wrapped.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { wrapped.setColorFilter(filter); }
        /**
         * Clipping leaves parts of the bounds unpainted, so the drawable is always reported as
         * translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return wrapped.isStateful(); }
        @Override protected boolean onStateChange(int[] state) { return wrapped.setState(state); }
        @Override public void invalidateDrawable(Drawable d) { invalidateSelf(); }
        @Override public void scheduleDrawable(Drawable d, Runnable r, long at) { scheduleSelf(r, at); }
        @Override public void unscheduleDrawable(Drawable d, Runnable r) { unscheduleSelf(r); }
    }
}
