/*
 * Turns touches on verse text and verse handles into word or verse-range selections. On
 * ACTION_DOWN each listener binds the touched view's selection surface and posts a delayed
 * long-press action. A move beyond touch slop cancels that action; after it fires, moves extend
 * the selection. Release or cancel finishes the gesture, and a plain tap becomes a click or a
 * Strong definition. The shared fields hold the current selection: wordSelection (non-null means
 * word mode), selectionMode for verse ranges, and selectionAnchor with selectionFocus. Selection
 * changes repaint rows through updateVerseSelectionVisuals, and reader updates queued during a
 * gesture run only after finishGestureSelection.
 */
package com.ixvitor.bible.bible.ui;
import android.text.Spannable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ReaderScreen {

    /**
     * Toolbar currently shown for the selection; finishGestureSelection keeps it visible after a
     * gesture ends.
     */
    private View activeSelectionToolbar;
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Scanned by updateTabletStrongAvailability; any pane reporting Strong numbers makes the
     * Strong button available.
     */
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();

    /**
     * Cached result of the last pane scan, so updateStrongButton runs only when availability
     * actually flips.
     */
    private boolean tabletStrongAvailable;

    /**
     * Passed to activity.isCurrent; gesture finishing, deferred flushes and coalesced pointer
     * updates do nothing when that check fails.
     */
    private long generation;

    /**
     * True while any word or verse selection is shown.
     */
    private boolean selectionVisible;
    /**
     * True for a verse-range selection and false in word mode; beginWordSelection sets false, the
     * verse paths set true.
     */
    private boolean selectionMode;
    /**
     * Set when a long press fires and cleared in finishGestureSelection; while set,
     * flushDeferredReaderUpdates returns without running queued work.
     */
    private boolean selectionGestureInProgress;

    /**
     * Rows whose background was changed, so the next visuals update can restore rows that left the
     * range.
     */
    private final Set<SelectionRow> paintedSelectionRows = new HashSet<SelectionRow>();
    /**
     * Cleared whenever a new word selection, verse selection or range focus is started.
     */
    private final ExactVerseSelection individuallySelectedVerses = new ExactVerseSelection();
    /**
     * Display-to-source offset array per attached text view; the weak keys mean an entry does not
     * by itself keep a discarded view reachable.
     */
    private final Map<TextView, int[]> selectionTextMappings = new WeakHashMap<TextView, int[]>();
    /**
     * Queued while a gesture is in progress; drained in order by flushDeferredReaderUpdates.
     */
    private final List<Runnable> pendingAdjacentChapterUpdates = new ArrayList<Runnable>();
    private WordSelection wordSelection;
    /**
     * Fixed end of a verse range; selectionFocus is the end that follows the pointer, and
     * isInSelectedRange decides membership from them.
     */
    private VerseRef selectionAnchor;
    private VerseRef selectionFocus;

    /**
     * Looked up when a selection changes to animate the text view of the verse that became
     * selected.
     */
    private final Map<VerseRef, TextView> verseTextViews = new HashMap<VerseRef, TextView>();

    /**
     * Rebound on every ACTION_DOWN to the surface containing the touched view; row lookups and hit
     * tests read it.
     */
    private SelectionSurface selectionSurface;
    private Runnable pendingReaderRender;

    /**
     * Word-level selection inside one verse: anchorStart and anchorEnd keep the word first
     * pressed, while start and end widen as the pointer drags.
     */
    private static final class WordSelection {
        final VerseRef reference;
        final int anchorStart;
        final int anchorEnd;
        int start;
        int end;
        TextView view;
        String sourceText;
        int[] displayToSource;
        final ArrayList<Object> highlightSpans = new ArrayList<Object>();

        WordSelection(VerseRef reference, TextView view, String text, int[] displayToSource,
                      int start, int end) {
            this.reference = reference;
            this.view = view;
            // A null text becomes empty, so the stored source text is never null.
            this.sourceText = text == null ? "" : text;
            this.displayToSource = displayToSource;
            this.anchorStart = start;
            this.anchorEnd = end;
            this.start = start;
            this.end = end;
        }

        /**
         * Rebinds the selection to another view and text while keeping the verse and the start/end
         * offsets.
         */
        void attach(TextView view, String text, int[] displayToSource) {
            this.view = view;
            this.sourceText = text == null ? "" : text;
            this.displayToSource = displayToSource;
        }
    }

    /**
     * Per-listener gesture state, one instance per attached view, reset on each ACTION_DOWN and
     * shared by the posted long-press and pointer runnables.
     */
    private static final class TextTouchState {
        boolean active;
        boolean longPress;
        boolean moved;
        boolean wordSelectionStarted;
        float downX;
        float downY;
        float lastRawX;
        float lastRawY;
        float pointerX;
        float pointerY;
        Runnable pointerUpdate;
        VerseRef reference;
        VerseRef rangeAnchor;
        StrongBadge badge;
        Runnable longPressAction;
    }

    /**
     * Tappable Strong-number badge; start and end locate it in the displayed text, and wordStart
     * and wordEnd stay -1 until assigned.
     */
    private static final class StrongBadge {
        int start;
        int end;
        int wordStart = -1;
        int wordEnd = -1;
        final int sourceWordStart;
        final int sourceWordEnd;
        final VerseMarkup.StrongNumber strong;
        final String topic;
        final String word;
        final VerseRef reference;
        final String sourceModuleId;

        StrongBadge(int start, int end, VerseMarkup.StrongNumber strong, String topic, String word,
                    int sourceWordStart, int sourceWordEnd, VerseRef reference,
                    String sourceModuleId) {
            this.start = start;
            this.end = end;
            this.strong = strong;
            this.topic = topic;
            this.word = word;
            this.sourceWordStart = sourceWordStart;
            this.sourceWordEnd = sourceWordEnd;
            this.reference = reference;
            this.sourceModuleId = sourceModuleId;
        }
    }

    /**
     * Scroll view, host and rows for one reading surface; rows keep insertion order, which sets
     * the order of hit tests in verseAtScreenPoint.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<VerseRef, SelectionRow>();
        ModuleDescriptor descriptor;
        Book book;
        String moduleId;
        List<VerseAnnotation> annotations = Collections.emptyList();
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        volatile int annotationRequest;
        /**
         * Render deferred while a gesture runs; finishGestureSelection takes and runs it once.
         */
        Runnable pendingRender;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * Fills a tablet pane's text view for the visible range start to end and attaches the
     * selection gesture; returns false without touching the view when text, markup or reference is
     * null. The pane's reference serves as both the selection reference and the range anchor.
     */
    boolean attachTabletSelectionGesture(TextView text, VerseMarkup markup, float textSize,
                                         int start, int end, VerseRef selectionReference, String paneModuleId,
                                         Book paneBook, Runnable onVerseSelectable, Runnable onTouchDown) {
        if (text == null || markup == null || selectionReference == null) {
            return false;
        }
        ArrayList<StrongBadge> badges = new ArrayList<StrongBadge>();
        ArrayList<Integer> mapping = new ArrayList<Integer>();
        String source = markup.getVisibleText();
        // Badge path: textWithStrongBadges fills both the badge list and the display-to-source
        // mapping as it builds the text.
        if (services.appearance().isStrongDisplayEnabled() && !markup.getStrongNumbers().isEmpty()) {
            text.setText(textWithStrongBadges(
                    markup, textSize, badges, start, end, mapping, selectionReference, paneModuleId));
        } else {
            // Plain path: the display text is the source substring, so display index i maps to
            // source offset start + i; with start 5 and end 9, display characters 0..3 map to
            // source 5..8.
            text.setText(source.substring(Math.max(0, start), Math.min(source.length(), end)));
            for (int offset = start; offset < end; offset++) mapping.add(offset);
        }
        // Unboxed once so touch handling reads a plain int array.
        int[] mapped = new int[mapping.size()];
        for (int i = 0; i < mapping.size(); i++) mapped[i] = mapping.get(i);
        attachTextSelectionGesture(
                text, badges, source, mapped, selectionReference, selectionReference, onVerseSelectable, onTouchDown);
        // Runs when ACTION_UP turns an unmoved, badge-free touch into performClick.
        text.setOnClickListener(view -> selectVerseAtView(view, selectionReference, false));
        return true;
    }

    void updateTabletStrongAvailability() {
        boolean available = false;
        for (TabletParallelPane pane : tabletParallelPanes) {
            if (pane.hasStrongNumbers()) {
                available = true;
                break;
            }
        }
        if (tabletStrongAvailable == available) return;
        tabletStrongAvailable = available;
        updateStrongButton();
    }

    /**
     * Overload for callers with no touch-down callback.
     */
    private void attachTextSelectionGesture(TextView text, List<StrongBadge> badges,
                                            String sourceText, int[] mapping,
                                            VerseRef selectionReference,
                                            VerseRef rangeAnchor,
                                            Runnable onVerseSelectable) {
        attachTextSelectionGesture(text, badges, sourceText, mapping, selectionReference,
                rangeAnchor, onVerseSelectable, null);
    }

    private void attachTextSelectionGesture(TextView text, List<StrongBadge> badges,
                                            String sourceText, int[] mapping,
                                            VerseRef selectionReference,
                                            VerseRef rangeAnchor,
                                            Runnable onVerseSelectable,
                                            Runnable onTouchDown) {
        // Without an anchor the view gets no listener and keeps its previous behavior.
        if (text == null || rangeAnchor == null) return;
        // Rewrapping as SPANNABLE gives the view a buffer that accepts spans.
        if (!(text.getText() instanceof Spannable)) {
            text.setText(text.getText(), TextView.BufferType.SPANNABLE);
        }
        selectionTextMappings.put(text, mapping);
        final List<StrongBadge> touchBadges = badges == null
                ? Collections.<StrongBadge>emptyList() : badges;
        // State and slop are captured once per attach and reused by every event on this view.
        final TextTouchState state = new TextTouchState();
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        text.setClickable(true);
        text.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The surface must be bound before the long press or pointer handlers read
                // selectionSurface rows.
                bindSelectionSurface(surfaceForView(text));
                if (onTouchDown != null) onTouchDown.run();
                state.active = true;
                state.longPress = false;
                state.moved = false;
                state.wordSelectionStarted = false;
                state.reference = rangeAnchor;
                // Captures any current anchor, so a verse drag can extend an existing range
                // instead of starting a new one.
                state.rangeAnchor = selectionAnchor;
                // A badge under the press changes both the long-press offset and what a tap does.
                state.badge = strongBadgeAt(text, touchBadges, event.getX(), event.getY());
                state.downX = event.getX();
                state.downY = event.getY();
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                // Fires after the long-press timeout unless the finger moved past slop, lifted, or
                // a long press already started.
                state.longPressAction = () -> {
                    if (!state.active || state.moved || state.longPress) return;
                    boolean wordSelection = services.appearance().isWordSelectionEnabled();
                    boolean verseSelection = services.appearance().isVerseSelectionEnabled();
                    // On a badge, the badge's own visible offset replaces the hit-tested offset.
                    int offset = state.badge == null
                            ? sourceOffsetAt(text, mapping, state.downX, state.downY)
                            : state.badge.strong.getVisibleOffset();
                    // Word bounds are computed only when word selection is enabled and a valid
                    // offset exists in non-empty text.
                    int[] word = wordSelection && offset >= 0 && !sourceText.isEmpty()
                            ? VerseWordSelection.wordBounds(sourceText, offset) : null;
                    // When neither a word nor a verse selection can start, longPress stays false,
                    // so a later release still counts as a tap.
                    if (word == null && (!verseSelection || onVerseSelectable == null)) return;
                    state.longPress = true;
                    selectionGestureInProgress = true;
                    ReaderPerformanceDiagnostics.event("selection-long-press");
                    removeSelectionToolbar();
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (word != null) {
                        state.wordSelectionStarted = true;
                        // Word mode anchors on this view's verse; verse mode adopts whatever
                        // anchor beginVerseSelectionForGesture chose, which may be an earlier
                        // verse.
                        state.rangeAnchor = rangeAnchor;
                        beginWordSelection(text, rangeAnchor, sourceText, mapping, word);
                    } else if (onVerseSelectable != null) {
                        beginVerseSelectionForGesture(rangeAnchor);
                        state.rangeAnchor = selectionAnchor;
                    }
                    // Once selecting, the parent must stop intercepting, or a drag would scroll
                    // instead of extending the selection.
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                };
                text.postDelayed(state.longPressAction, ViewConfiguration.getLongPressTimeout());
                // Until the long press fires, the parent may still intercept so ordinary scrolling
                // works.
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Consuming ACTION_DOWN is what makes later move, up and cancel events reach this
                // listener.
                return true;
            }
            // Events without a preceding ACTION_DOWN, or after release, are declined.
            if (!state.active) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                if (!state.longPress) {
                    float dx = event.getX() - state.downX;
                    float dy = event.getY() - state.downY;
                    // Squared distances avoid a square root: with slop 8 the limit is 64, and a
                    // move of (5, 7) gives 74, which cancels the long press.
                    if (dx * dx + dy * dy > slop * slop) {
                        text.removeCallbacks(state.longPressAction);
                        state.moved = true;
                    }
                } else {
                    state.pointerX = event.getX();
                    state.pointerY = event.getY();
                    // Coalesces moves to one update per animation frame; the runnable reads the
                    // latest stored pointer coordinates when it runs.
                    if (state.pointerUpdate == null) {
                        state.pointerUpdate = () -> {
                            state.pointerUpdate = null;
                            // Rechecked at run time because the gesture may have ended or the
                            // activity check may fail before the frame arrives.
                            if (state.active && state.longPress && activity.isCurrent(generation)) {
                                updateSelectionFromPointer(
                                        state, text, sourceText, mapping, state.pointerX, state.pointerY);
                            }
                        };
                        text.postOnAnimation(state.pointerUpdate);
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                text.removeCallbacks(state.longPressAction);
                if (state.longPress) {
                    // A pending pointer update runs synchronously so the final pointer position is
                    // applied before the selection is finished.
                    if (state.pointerUpdate != null) {
                        text.removeCallbacks(state.pointerUpdate);
                        state.pointerUpdate.run();
                    }
                    finishGestureSelection(state);
                } else if (!state.moved && state.badge != null) {
                    showStrongDefinition(state.badge);
                } else if (!state.moved) {
                    view.performClick();
                }
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            // Cancel drops a pending pointer update without applying it, but still finishes a long
            // press that already began.
            if (action == MotionEvent.ACTION_CANCEL) {
                text.removeCallbacks(state.longPressAction);
                if (state.pointerUpdate != null) {
                    text.removeCallbacks(state.pointerUpdate);
                    state.pointerUpdate = null;
                }
                if (state.longPress) finishGestureSelection(state);
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            return true;
        });
    }

    /**
     * Handle variant: verse selection only, with no word mode or badges, and range updates are
     * applied on every move without per-frame coalescing.
     */
    private void attachVerseHandleGesture(View handle, VerseRef verse) {
        if (handle == null || verse == null) return;
        final TextTouchState state = new TextTouchState();
        handle.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                bindSelectionSurface(surfaceForView(view));
                state.active = true;
                state.longPress = false;
                state.moved = false;
                state.reference = verse;
                state.rangeAnchor = selectionAnchor;
                state.downX = event.getX();
                state.downY = event.getY();
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                state.longPressAction = () -> {
                    if (!state.active || state.moved || state.longPress
                            || !services.appearance().isVerseSelectionEnabled()) return;
                    state.longPress = true;
                    selectionGestureInProgress = true;
                    ReaderPerformanceDiagnostics.event("selection-long-press");
                    removeSelectionToolbar();
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    beginVerseSelectionForGesture(verse);
                    state.rangeAnchor = selectionAnchor;
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                };
                view.postDelayed(state.longPressAction, ViewConfiguration.getLongPressTimeout());
                return true;
            }
            if (!state.active) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                if (!state.longPress) {
                    float dx = event.getX() - state.downX;
                    float dy = event.getY() - state.downY;
                    // Slop is read again on each move here rather than cached at attach time.
                    int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                    if (dx * dx + dy * dy > slop * slop) {
                        view.removeCallbacks(state.longPressAction);
                        state.moved = true;
                    }
                } else {
                    updateVerseRangeFromPointer(state);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                view.removeCallbacks(state.longPressAction);
                if (state.longPress) finishGestureSelection(state);
                else if (!state.moved) view.performClick();
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                view.removeCallbacks(state.longPressAction);
                if (state.longPress) finishGestureSelection(state);
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            return true;
        });
    }

    /**
     * Starts word mode on one verse: clears individual selections and the old highlight, and sets
     * anchor and focus to that verse. Setting wordSelection before updateVerseSelectionVisuals
     * makes that call unpaint every verse row, so only the word highlight remains.
     */
    private void beginWordSelection(TextView text, VerseRef reference, String sourceText,
                                    int[] mapping, int[] word) {
        if (text == null || reference == null || word == null) return;
        individuallySelectedVerses.clear();
        clearWordSelectionHighlight();
        wordSelection = new WordSelection(
                reference, text, sourceText, mapping, word[0], word[1]);
        selectionVisible = true;
        selectionMode = false;
        selectionAnchor = reference;
        selectionFocus = reference;
        updateVerseSelectionVisuals();
        applyWordSelectionHighlight(wordSelection);
        placeSelectionToolbar(reference, true);
    }

    /**
     * Starts or extends a verse range. The seed anchor is the word selection's verse, else the
     * current anchor while a selection is visible, else the pressed verse. For example, with 1:3
     * anchored and a press on 1:7 outside the range, the result is anchor 1:3 and focus 1:7. A
     * seed from another book falls back to the pressed verse.
     */
    private void beginVerseSelectionForGesture(VerseRef verse) {
        if (verse == null) return;
        individuallySelectedVerses.clear();
        // A long press inside the current verse range leaves the range as it is.
        if (selectionVisible && selectionMode && isInSelectedRange(verse)) return;
        VerseRef seed = wordSelection != null ? wordSelection.reference
                : selectionVisible
                ? (selectionAnchor != null ? selectionAnchor : verse) : verse;
        if (!sameSelectionBook(seed, verse)) seed = verse;
        clearWordSelectionHighlight();
        wordSelection = null;
        selectionVisible = true;
        selectionMode = true;
        selectionAnchor = seed;
        selectionFocus = verse;
        updateVerseSelectionVisuals();
        placeSelectionToolbar(verse, true);
    }

    /**
     * Handles a drag after a long press on verse text. Moving into another verse turns a word
     * selection into a verse range, and covering every word of the verse turns it into a
     * whole-verse selection. Otherwise it widens the word range, or moves the verse focus when in
     * verse mode.
     */
    private void updateSelectionFromPointer(TextTouchState state, TextView text,
                                            String sourceText, int[] mapping, float x, float y) {
        if (state == null || !state.longPress) return;
        // While the pointer stays inside this text view its own verse is hovered; otherwise the
        // first surface row containing the raw point is used.
        VerseRef hovered = isPointInside(text, state.lastRawX, state.lastRawY)
                ? state.reference : verseAtScreenPoint(state.lastRawX, state.lastRawY);
        if (wordSelection != null && hovered != null
                && !hovered.equals(wordSelection.reference)) {
            // With verse selection disabled, a drag out of the verse keeps the word selection
            // unchanged.
            if (!services.appearance().isVerseSelectionEnabled()) return;
            VerseRef anchor = wordSelection.reference;
            if (!sameSelectionBook(anchor, hovered)) return;
            clearWordSelectionHighlight();
            wordSelection = null;
            selectionVisible = true;
            selectionMode = true;
            selectionAnchor = anchor;
            selectionFocus = hovered;
            state.rangeAnchor = anchor;
            state.wordSelectionStarted = false;
            updateVerseSelectionVisuals();
            TextView selectedText = verseTextViews.get(hovered);
            if (selectedText != null) BibleUi.animateChange(selectedText);
            placeSelectionToolbar(hovered, true);
            return;
        }
        // Not a word drag on this same view, so the drag can only move a verse-range focus.
        if (wordSelection == null || !state.wordSelectionStarted
                || wordSelection.view != text) {
            if (selectionMode) updateVerseSelectionFocus(state, hovered);
            return;
        }
        int offset = sourceOffsetAt(text, mapping, x, y, true);
        if (offset < 0) return;
        // Widens from the original anchor word toward the pointer offset.
        int[] range = VerseWordSelection.selectionBounds(sourceText,
                wordSelection.anchorStart, wordSelection.anchorEnd, offset);
        // When the widened range covers every word, the selection becomes the whole verse,
        // anchored and focused on that verse.
        if (services.appearance().isVerseSelectionEnabled()
                && VerseWordSelection.coversAllWords(sourceText, range[0], range[1])) {
            VerseRef anchor = wordSelection.reference;
            clearWordSelectionHighlight();
            wordSelection = null;
            selectionVisible = true;
            selectionMode = true;
            selectionAnchor = anchor;
            selectionFocus = anchor;
            state.rangeAnchor = anchor;
            state.wordSelectionStarted = false;
            updateVerseSelectionVisuals();
            TextView wholeVerseText = verseTextViews.get(anchor);
            if (wholeVerseText != null) BibleUi.animateChange(wholeVerseText);
            placeSelectionToolbar(anchor, true);
            return;
        }
        // An unchanged range skips the highlight repaint and toolbar label update.
        if (range[0] == wordSelection.start && range[1] == wordSelection.end) return;
        wordSelection.start = range[0];
        wordSelection.end = range[1];
        applyWordSelectionHighlight(wordSelection);
        updateSelectionToolbarLabel();
    }

    /**
     * Verse-handle drag: the pressed verse counts as hovered while the pointer is inside its row,
     * otherwise the row under the pointer is used.
     */
    private void updateVerseRangeFromPointer(TextTouchState state) {
        if (state == null || !state.longPress || !selectionMode) return;
        SelectionRow row = selectionSurface == null ? null : selectionSurface.rows.get(state.reference);
        VerseRef hovered = isPointInside(row == null ? null : row.row, state.lastRawX, state.lastRawY)
                ? state.reference : verseAtScreenPoint(state.lastRawX, state.lastRawY);
        updateVerseSelectionFocus(state, hovered);
    }

    /**
     * Ignores a missing hover or anchor, a verse from another book, or an unchanged focus; the
     * last check avoids repainting on every move within one verse.
     */
    private void updateVerseSelectionFocus(TextTouchState state, VerseRef hovered) {
        if (hovered == null || state.rangeAnchor == null
                || !sameSelectionBook(state.rangeAnchor, hovered)
                || hovered.equals(selectionFocus)) return;
        selectionAnchor = state.rangeAnchor;
        selectionFocus = hovered;
        individuallySelectedVerses.clear();
        updateVerseSelectionVisuals();
        placeSelectionToolbar(hovered, true);
    }

    /**
     * Returns the first row, in surface order, whose bounds contain the raw screen point, or null
     * when no surface is bound.
     */
    private VerseRef verseAtScreenPoint(float rawX, float rawY) {
        if (selectionSurface == null) return null;
        for (SelectionRow row : selectionSurface.rows.values()) {
            if (ContinuousVerseLayout.containsScreenPoint(row.row, rawX, rawY)) {
                return row.reference;
            }
        }
        return null;
    }

    private boolean isPointInside(View view, float rawX, float rawY) {
        return view != null && ContinuousVerseLayout.containsScreenPoint(view, rawX, rawY);
    }

    /**
     * Clearing the flag first is required, since flushDeferredReaderUpdates returns early while it
     * is set.
     */
    private void finishGestureSelection(TextTouchState state) {
        selectionGestureInProgress = false;
        // If the activity check fails, only the toolbar is removed and deferred work is not run.
        if (!activity.isCurrent(generation)) {
            removeSelectionToolbar();
            return;
        }
        if (selectionFocus != null) {
            recordSelectionPosition(selectionFocus);
            placeSelectionToolbar(selectionFocus, false);
        }
        updateSelectionToolbarLabel();
        if (activeSelectionToolbar != null) {
            keepSelectionToolbarVisible(activeSelectionToolbar);
        }
        flushDeferredReaderUpdates();
        // The field is cleared before running, so the render can queue a new pending render
        // without that one being lost.
        if (selectionSurface != null && selectionSurface.pendingRender != null) {
            Runnable render = selectionSurface.pendingRender;
            selectionSurface.pendingRender = null;
            render.run();
        }
    }

    /**
     * Display update deferred during a gesture; run first by flushDeferredReaderUpdates.
     */
    private Runnable pendingReaderDisplay;

    /**
     * Runs deferred work in a fixed order: the display update, queued adjacent-chapter updates,
     * the render, then maybeLoadAdjacentChapters. Fields are cleared and the list copied before
     * anything runs, so updates that queue new work during the flush are neither lost nor run
     * twice.
     */
    private void flushDeferredReaderUpdates() {
        if (selectionGestureInProgress || !activity.isCurrent(generation)) return;
        Runnable display = pendingReaderDisplay;
        Runnable render = pendingReaderRender;
        List<Runnable> adjacentUpdates = new ArrayList<Runnable>(pendingAdjacentChapterUpdates);
        pendingReaderDisplay = null;
        pendingAdjacentChapterUpdates.clear();
        pendingReaderRender = null;
        if (display != null) display.run();
        for (Runnable update : adjacentUpdates) update.run();
        if (render != null) {
            render.run();
        }
        maybeLoadAdjacentChapters();
    }

    /**
     * Paints rows inside the selected range only in verse mode, and restores the normal background
     * of rows painted before but no longer in range. Word mode or no visible selection yields an
     * empty set, which unpaints every previously painted row.
     */
    private void updateVerseSelectionVisuals() {
        Set<SelectionRow> nextRows = new HashSet<SelectionRow>();
        if (selectionSurface != null && selectionVisible && wordSelection == null) {
            for (SelectionRow row : selectionSurface.rows.values()) {
                if (!isInSelectedRange(row.reference)) continue;
                nextRows.add(row);
                paintSelectionRow(selectionSurface, row);
            }
        }
        for (SelectionRow row : paintedSelectionRows) {
            if (nextRows.contains(row)) continue;
            row.selected = false;
            row.text.setBackground(row.normalBackground);
        }
        // The new set replaces the old, so the next call restores exactly the rows painted now.
        paintedSelectionRows.clear();
        paintedSelectionRows.addAll(nextRows);
    }
}
