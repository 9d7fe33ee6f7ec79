/*
 * Drives the reader's selection and Strong's-number interactions. It shows a floating action
 * toolbar over the row of the selected verse and highlights a word-level selection by mapping each
 * displayed character back to a source-text offset. It turns touch coordinates into those source
 * offsets and, when a Strong's badge is tapped, looks up a definition in the background and
 * presents it in a bottom-sheet dialog. All asynchronous callbacks check
 * activity.isCurrent(generation) before touching the UI, and the Strong's lookup also checks
 * strongDefinitionRequest so that only the latest tap is shown. The three activeSelection* fields
 * are always set or cleared together, and removeSelectionToolbar must run before a new toolbar
 * replaces the old one.
 */
package com.ixvitor.bible.bible.ui;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReaderScreen {
    /**
     * Cache of original-language terms keyed by strongTopicKey(topic). The definition dialog reads
     * it as a fallback when the lexicon metadata has no original term.
     */
    private final Map<String, String> originalStrongTerms = new HashMap<>();
    /**
     * A word-level selection inside one verse. start and end are a half-open range of source-text
     * offsets, compared against displayToSource values. The anchor keeps the range the selection
     * was created with, while start and end may move. highlightSpans records every span this class
     * added, so exactly those spans can be removed later.
     */
    private static final class WordSelection {
        final VerseRef reference;
        final int anchorStart;
        final int anchorEnd;
        final ArrayList<Object> highlightSpans = new ArrayList<>();
        /**
         * These fields are not final so that attach can rebind the selection to a newly rendered
         * TextView while keeping the same reference and range.
         */
        TextView view;
        String sourceText;
        int[] displayToSource;
        int start;
        int end;

        WordSelection(VerseRef reference, TextView view, String sourceText,
                      int[] displayToSource, int start, int end) {
            this.reference = reference;
            this.view = view;
            // A null source text is stored as an empty string, so readers of sourceText never need
            // a null check.
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
            anchorStart = start;
            anchorEnd = end;
            this.start = start;
            this.end = end;
        }

        /**
         * Rebinds the view, source text and display-to-source mapping. It leaves the reference,
         * the anchor, start and end unchanged.
         */
        void attach(TextView view, String sourceText, int[] displayToSource) {
            this.view = view;
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
        }
    }
    /**
     * Result of one background Strong's lookup. A null entry means no lexicon matched. error is
     * set only by the failure callback. wordDictionary is an optional word-level match that is
     * shown as a preview above the Strong's details.
     */
    private static final class StrongLookup {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String error;
        final StrongLexiconLookup.Match wordDictionary;

        /**
         * Used by the error path, which has no word-dictionary match, so wordDictionary stays
         * null.
         */
        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error) {
            this(dictionary, entry, error, null);
        }

        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error,
                     StrongLexiconLookup.Match wordDictionary) {
            this.dictionary = dictionary;
            this.entry = entry;
            this.error = error;
            this.wordDictionary = wordDictionary;
        }
    }
    /**
     * A tappable Strong's marker in rendered verse text. start and end are display offsets used
     * for hit testing, and topic is the Strong's code used as the lexicon key. word is the
     * translated word shown in the dialog, and sourceModuleId is the Bible module the badge came
     * from. wordStart and wordEnd start at -1.
     */
    private static final class StrongBadge {
        int start;
        int end;
        final VerseMarkup.StrongNumber strong;
        final String topic;
        final String word;
        int wordStart = -1;
        int wordEnd = -1;
        final int sourceWordStart;
        final int sourceWordEnd;
        final VerseRef reference;
        final String sourceModuleId;

        StrongBadge(int start, int end, VerseMarkup.StrongNumber strong,
                    String topic, String word, int sourceWordStart, int sourceWordEnd,
                    VerseRef reference, String sourceModuleId) {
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
     * One scrollable reader surface together with its selection host. rows keeps verse rows in
     * insertion order and is keyed by VerseRef, which placeSelectionToolbar uses to find the
     * anchor row.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        ModuleDescriptor descriptor;
        String moduleId;
        Book book;
        List<VerseAnnotation> annotations = Collections.emptyList();
        /**
         * Declared volatile so that a write on one thread is visible to reads on another.
         */
        volatile int annotationRequest;
        boolean loadingAnnotations;
        boolean annotationsLoaded;
        Runnable pendingRender;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }
    private View activeSelectionToolbar;
    private ReaderSelectionHost activeSelectionHost;
    private VerseRef activeSelectionToolbarRef;
    private TextView selectionCountView;
    private SelectionSurface selectionSurface;
    private WordSelection wordSelection;
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Compared through activity.isCurrent so that callbacks belonging to a screen that is no
     * longer current do nothing.
     */
    private long generation;
    /**
     * Incremented for every definition request. A result is shown only if its captured id still
     * equals this value, so an older, slower lookup cannot overwrite a newer tap.
     */
    private long strongDefinitionRequest;
    /**
     * While this is true, placeSelectionToolbar removes the toolbar instead of showing it.
     */
    private boolean selectionGestureInProgress;
    /**
     * Shows or refreshes the action toolbar for the anchor verse. If the screen is stale, a
     * gesture is in progress, nothing is selected, or the host or row is missing, the toolbar is
     * removed. If the same toolbar is still attached to the same host for the same anchor, only
     * its label and position are updated, which avoids rebuilding it and replaying the animation.
     */
    private void placeSelectionToolbar(VerseRef anchor, boolean firstReveal) {
        VerseRange currentSelection = selectedRange();
        SelectionRow selectionRow = selectionSurface == null ? null : selectionSurface.rows.get(anchor);
        ReaderSelectionHost hostView = selectionSurface == null ? null : selectionSurface.host;
        if (!activity.isCurrent(generation) || selectionGestureInProgress
                || currentSelection == null || hostView == null || selectionRow == null) {
            removeSelectionToolbar();
            return;
        }
        boolean sameToolbar = activeSelectionToolbar != null
                && activeSelectionToolbarRef != null
                && activeSelectionToolbarRef.equals(anchor)
                && activeSelectionHost == hostView
                && hostView.hasActions(activeSelectionToolbar);
        if (sameToolbar) {
            updateSelectionToolbarLabel();
            hostView.positionActions();
            return;
        }
        // The old toolbar is removed first so its animation is cancelled and the host hides it
        // before the replacement is built.
        removeSelectionToolbar();
        View toolbar = selectionToolbar();
        // If the host refuses the toolbar, the active fields stay null from the removal above, so
        // the next call builds a fresh toolbar instead of taking the same-toolbar path.
        if (!hostView.showActions(selectionRow.row, toolbar)) {
            return;
        }
        activeSelectionToolbar = toolbar;
        activeSelectionHost = hostView;
        activeSelectionToolbarRef = anchor;
        // On first reveal only, the toolbar fades in from 7dp below its final position over 190
        // ms. Later placements appear without animation.
        if (firstReveal) {
            toolbar.setAlpha(0f);
            toolbar.setTranslationY(BibleUi.dp(activity, 7));
            toolbar.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(190L)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        // Positioning is posted so it runs after the new toolbar has gone through layout.
        // keepSelectionToolbarVisible then checks that this toolbar is still the active one.
        toolbar.post(() -> keepSelectionToolbarVisible(toolbar));
    }

    /**
     * The animation is cancelled before the references are dropped so a fade-in does not keep
     * running on a hidden view. Clearing selectionCountView stops updateSelectionToolbarLabel from
     * writing into a label that is gone.
     */
    private void removeSelectionToolbar() {
        if (activeSelectionToolbar != null) activeSelectionToolbar.animate().cancel();
        if (activeSelectionHost != null) activeSelectionHost.hideActions();
        activeSelectionToolbar = null;
        activeSelectionHost = null;
        activeSelectionToolbarRef = null;
        selectionCountView = null;
    }

    /**
     * Refreshes the visible count label. It also sets the accessibility description: the selected
     * text for a word selection, otherwise the count label, followed by the localized suffix
     * string.
     */
    private void updateSelectionToolbarLabel() {
        VerseRange selection = selectedRange();
        if (selectionCountView != null && selection != null) {
            selectionCountView.setText(selectedCountLabel(selection));
        }
        if (activeSelectionToolbar != null && selection != null) {
            activeSelectionToolbar.setContentDescription((wordSelection == null
                    ? selectedCountLabel(selection)
                    : selectedText(selection))
                    + AppText.get(R.string.ui_actions_du_passage_bb1ce66));
        }
    }

    /**
     * Runs later from a posted callback, so it does nothing if the screen is stale or this toolbar
     * has since been replaced or detached.
     */
    private void keepSelectionToolbarVisible(View toolbar) {
        if (!activity.isCurrent(generation)
                || toolbar == null || toolbar != activeSelectionToolbar
                || activeSelectionHost == null || !activeSelectionHost.hasActions(toolbar)) return;
        activeSelectionHost.positionActions();
    }

    /**
     * Removes only the spans recorded in highlightSpans, so other spans in the verse text are left
     * alone. If the text is no longer Spannable, it returns without clearing the list.
     */
    private void clearWordSelectionHighlight() {
        if (wordSelection == null || wordSelection.view == null
                || wordSelection.highlightSpans == null) return;
        CharSequence text = wordSelection.view.getText();
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        for (Object span : wordSelection.highlightSpans) {
            spannable.removeSpan(span);
        }
        wordSelection.highlightSpans.clear();
    }

    /**
     * Scans display indices and marks an index as selected when its mapped source offset lies in
     * [start, end). Each contiguous run gets one background span. For example, with
     * displayToSource {0,1,2,2,3,4}, start 1 and end 3, indices 1 to 3 are selected and a single
     * span covers [1,4).
     */
    private void applyWordSelectionHighlight(WordSelection selection) {
        if (selection == null || selection.view == null || selection.displayToSource == null) return;
        // Clears the spans of the current wordSelection, which may be a different object or view,
        // before adding new ones, so highlights never pile up.
        clearWordSelectionHighlight();
        CharSequence text = selection.view.getText();
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        // The limit is the shorter of the text and the mapping, so neither array is read past its
        // end when the two lengths differ.
        int limit = Math.min(spannable.length(), selection.displayToSource.length);
        int runStart = -1;
        // The loop runs one step past the last index, where selected is forced to false. This
        // closes a run that reaches the end of the text.
        for (int index = 0; index <= limit; index++) {
            boolean selected = index < limit
                    && selection.displayToSource[index] >= selection.start
                    && selection.displayToSource[index] < selection.end;
            if (selected && runStart < 0) runStart = index;
            if (!selected && runStart >= 0) {
                BackgroundColorSpan highlight = new BackgroundColorSpan(
                        BibleUi.dark(activity) ? 0xFF594B86 : 0xFFDCD1FF);
                spannable.setSpan(highlight, runStart, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selection.highlightSpans.add(highlight);
                runStart = -1;
            }
        }
    }

    /**
     * Non-clamping form: returns -1 when the point lies outside the text's vertical extent or the
     * horizontal extent of its line.
     */
    private int sourceOffsetAt(TextView view, int[] sourceOffsets, float x, float y) {
        return sourceOffsetAt(view, sourceOffsets, x, y, false);
    }

    /**
     * Converts view-local coordinates into layout coordinates by removing the total padding and
     * adding the scroll position, finds the line and display offset, and maps that offset through
     * sourceOffsets. With clampToText, points above, below or beside the text snap to the nearest
     * line and line edge, so a drag past the text still yields an offset. It returns -1 if there
     * is no layout or no mapping.
     */
    private int sourceOffsetAt(TextView view, int[] sourceOffsets, float x, float y,
                               boolean clampToText) {
        Layout layout = view.getLayout();
        if (layout == null || sourceOffsets == null || sourceOffsets.length == 0) return -1;
        int textY = Math.round(y - view.getTotalPaddingTop() + view.getScrollY());
        // Using max(0, height - 1) keeps the clamped y valid even when the layout height is zero.
        int maximumY = Math.max(0, layout.getHeight() - 1);
        if (!clampToText && (textY < 0 || textY >= layout.getHeight())) return -1;
        int line = layout.getLineForVertical(Math.max(0, Math.min(maximumY, textY)));
        int textX = Math.round(x - view.getTotalPaddingLeft() + view.getScrollX());
        if (!clampToText && (textX < layout.getLineLeft(line) || textX > layout.getLineRight(line))) return -1;
        if (clampToText) {
            int left = Math.round(layout.getLineLeft(line));
            int right = Math.round(layout.getLineRight(line));
            textX = Math.max(left, Math.min(right, textX));
        }
        int displayOffset = layout.getOffsetForHorizontal(line, textX);
        // getOffsetForHorizontal returns the nearest character boundary, which may lie after the
        // character under the finger. If the touch is left of that boundary (right of it for
        // right-to-left text), the offset steps back one. For example, for a character spanning x
        // 10 to 20, a touch at 17 snaps to the boundary at 20, and since 17 < 20 the offset
        // returns to the character starting at 10. Requiring displayOffset > line start keeps
        // displayOffset - 1 on the same line.
        if (!clampToText && displayOffset > layout.getLineStart(line)) {
            float offsetX = layout.getPrimaryHorizontal(displayOffset);
            boolean rightToLeft = layout.isRtlCharAt(displayOffset - 1);
            if (rightToLeft ? textX > offsetX : textX < offsetX) {
                displayOffset--;
            }
        }
        // Clamping maps an offset at the end of the text, one past the last character, to the last
        // mapping entry.
        int index = Math.max(0, Math.min(sourceOffsets.length - 1, displayOffset));
        return sourceOffsets[index];
    }

    /**
     * Hit testing is delegated to StrongTouchTargets, using each badge's display start and end
     * offsets.
     */
    private StrongBadge strongBadgeAt(TextView view, List<StrongBadge> badges, float x, float y) {
        return StrongTouchTargets.at(view, badges, badge -> badge.start, badge -> badge.end, x, y);
    }

    /**
     * Takes a new request id, then collects the active dictionary modules on a background load in
     * catalog order and looks up the badge topic. A missing match is not an error; it produces an
     * empty StrongLookup that still carries any word-dictionary preview. Both the success and
     * failure callbacks drop results for a stale screen or an outdated request id, and a failure
     * shows a localized message in the same dialog.
     */
    private void showStrongDefinition(StrongBadge badge) {
        long requestId = ++strongDefinitionRequest;
        // The display mode is read when the badge is tapped and captured for the background work.
        boolean originalMode = services.appearance().getStrongDisplayMode().showsOriginalLanguage();
        load(() -> {
            List<ModuleDescriptor> dictionaries = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.DICTIONARY) {
                    dictionaries.add(module);
                }
            }
            StrongLexiconLookup.Match result = StrongLexiconLookup.find(
                    services, dictionaries, badge.topic, null);
            // The word-level dictionary is searched only outside original-language mode, with the
            // badge's Strong's code passed as a single-item list.
            StrongLexiconLookup.Match wordDictionary = originalMode ? null
                    : WordDictionaryPreview.find(
                    services, dictionaries, badge.word, Collections.singletonList(badge.topic));
            if (result == null) return new StrongLookup(null, null, null, wordDictionary);
            return new StrongLookup(result.dictionary, result.entry, null, wordDictionary);
        }, result -> {
            if (!activity.isCurrent(generation) || requestId != strongDefinitionRequest) return;
            showStrongDefinitionDialog(badge, result);
        }, error -> {
            if (!activity.isCurrent(generation) || requestId != strongDefinitionRequest) return;
            showStrongDefinitionDialog(badge, new StrongLookup(null, null,
                    AppText.get(R.string.ui_le_lexique_na_pas_pu_etre_consulte_0e4bee6)));
        });
    }

    /**
     * Builds and shows the definition sheet: a drag handle, a header with a title and close icon,
     * scrollable content (an optional word preview, then the Strong's detail), a modules button
     * only when no entry was found, and a close button. The display mode is read again here, and
     * the call returns early if the activity is finishing or destroyed, since the lookup may
     * finish after the activity leaves.
     */
    private void showStrongDefinitionDialog(StrongBadge badge, StrongLookup result) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean originalMode = services.appearance().getStrongDisplayMode().showsOriginalLanguage();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(BibleUi.dp(activity,20),BibleUi.dp(activity,10),BibleUi.dp(activity,20),
                BibleUi.dp(activity,18));
        GradientDrawable sheetBackground = BibleUi.rounded(activity,0xFFFDFDFF,30);
        sheetBackground.setStroke(BibleUi.dp(activity,1),BibleUi.dark(activity)?0xFF393A47:0xFFEDF0F8);
        root.setBackground(sheetBackground);
        root.setElevation(BibleUi.dp(activity,12));
        FrameLayout dragHandle=new FrameLayout(activity);
        root.addView(dragHandle,new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,18)));
        View handlePill=new View(activity);
        GradientDrawable pillBackground=new GradientDrawable();
        pillBackground.setColor(BibleUi.dark(activity)?0xFF565866:0xFFDFE2EB);
        pillBackground.setCornerRadius(BibleUi.dp(activity,4));
        handlePill.setBackground(pillBackground);
        dragHandle.addView(handlePill,new FrameLayout.LayoutParams(BibleUi.dp(activity,38),
                BibleUi.dp(activity,4),Gravity.CENTER));
        BibleSheetDragDismiss.attach(activity,dialog,root,dragHandle);
        LinearLayout header=BibleUi.row(activity);
        LinearLayout.LayoutParams headerParameters=new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,50));
        headerParameters.topMargin=BibleUi.dp(activity,4);
        headerParameters.bottomMargin=BibleUi.dp(activity,10);
        root.addView(header,headerParameters);
        LinearLayout titleColumn=BibleUi.column(activity);
        titleColumn.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titleColumn,new LinearLayout.LayoutParams(0,-1,1));
        TextView title=BibleUi.text(activity,AppText.get(originalMode
                ? R.string.ui_mot_en_langue_originale_348e882
                : R.string.ui_detail_du_strong_4d13588),18,0xFF111111);
        title.setTypeface(BibleUi.sans(activity,600));
        titleColumn.addView(title);
        titleColumn.addView(BibleUi.text(activity,AppText.get(R.string.ui_lexique_biblique_9984cf0),
                12,0xFF70758D));
        header.addView(BibleUi.iconButton(activity,"close",
                AppText.get(R.string.ui_fermer_la_definition_du_mot_ec106e2),dialog::dismiss),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48)));

        LinearLayout content = BibleUi.column(activity);
        DictionaryEntry entry = result.entry;
        StrongDetailUi.Model model = new StrongDetailUi.Model();
        model.word = badge.word;
        model.strongCode = badge.topic;
        // A missing reference becomes an empty string, and morphology is stored both as a
        // description and as its raw code.
        model.reference = badge.reference == null ? "" : formatReference(badge.reference);
        model.bible = bibleAbbreviation(badge.sourceModuleId);
        model.morphology = describeStrongMorphology(badge.strong.getMorphology());
        model.morphologyCode = badge.strong.getMorphology();
        // When an entry exists, the parsed metadata is preferred and other sources fill the gaps.
        // The original term comes from the metadata combined with the cache through safe; if that
        // is empty, it is projected from the entry. Transliteration falls back to the entry's own
        // value.
        if (entry != null) {
            LexiconEntryMetadata metadata = new LexiconEntryMetadata(entry);
            String originalTerm = safe(metadata.original,
                    originalStrongTerms.get(strongTopicKey(badge.topic)));
            model.original = empty(originalTerm)
                    ? StrongWordProjection.originalTerm(entry) : originalTerm;
            model.transliteration = safe(metadata.transliteration, entry.getTransliteration());
            model.pronunciation = metadata.pronunciation;
            model.literalTranslation = metadata.literalTranslation;
            model.lexicon = result.dictionary == null ? "" : result.dictionary.getAbbreviation();
            model.category = metadata.category;
            model.gender = metadata.gender;
            model.number = metadata.number;
            // The lexicon-prefixed fields receive the same metadata values as category, gender and
            // number.
            model.lexiconCategory = metadata.category;
            model.lexiconGender = metadata.gender;
            model.lexiconNumber = metadata.number;
            String inferredLanguage = "";
            // The language is inferred from the Strong's prefix: G gives Greek, H gives Hebrew,
            // and any other prefix leaves it empty. This is used only when the metadata gives no
            // language.
            if ("G".equalsIgnoreCase(badge.strong.getPrefix())) {
                inferredLanguage = AppText.get(R.string.ui_grec_e9a173b);
            } else if ("H".equalsIgnoreCase(badge.strong.getPrefix())) {
                inferredLanguage = AppText.get(R.string.ui_hebreu_69cd56b);
            }
            model.language = safe(metadata.language, inferredLanguage);
            model.lexiconOccurrences = metadata.occurrences;
            model.senses = LexiconSenses.from(entry);
            model.definition = metadata.sense;
            // An empty definition is replaced with a localized placeholder, so the detail view
            // always has text to show.
            if (empty(model.definition)) {
                model.definition = AppText.get(R.string.ui_aucune_definition_nest_disponible_a5dd7ce);
            }
            // The full-article link is offered only when both the dictionary and the verse
            // reference are known. It dismisses the sheet before opening the raw HTML article.
            if (result.dictionary != null && badge.reference != null) {
                model.onOpenArticle = () -> {
                    dialog.dismiss();
                    activity.showRawArticle(result.dictionary.getId(), entry.getDefinitionHtml(),
                            badge.topic, badge.reference, badge.sourceModuleId);
                };
            }
        } else {
            // Without an entry, the failure message is shown if there is one, otherwise a note
            // that the installed lexicons have no definition.
            model.definition = result.error == null
                    ? AppText.get(R.string.ui_definition_indisponible_dans_les_lexiques_installes_5e17998)
                    : result.error;
        }
        // The occurrences action appears only when StrongOccurrencesScreen accepts this module and
        // topic. Picking an occurrence dismisses the sheet and opens the reader at that reference.
        if (StrongOccurrencesScreen.canOpen(badge.sourceModuleId, badge.topic)) {
            model.onOpenOccurrences = () -> StrongOccurrencesScreen.show(activity, services,
                    badge.sourceModuleId, badge.topic, badge.word, reference -> {
                        dialog.dismiss();
                        activity.showReader(badge.sourceModuleId, reference, true);
                    });
        }
        StrongLexiconLookup.Match wordDictionary = result.wordDictionary;
        // The word-dictionary preview is added before the Strong's detail, so it appears above it.
        // Its tap handler checks the generation again because it runs long after this method
        // returns.
        if (!originalMode && wordDictionary != null) {
            content.addView(WordDictionaryPreview.create(activity, wordDictionary, 6,
                    () -> {
                        if (!activity.isCurrent(generation)) return;
                        dialog.dismiss();
                        activity.showRawArticle(wordDictionary.dictionary.getId(),
                                wordDictionary.entry.getDefinitionHtml(),
                                wordDictionary.entry.getTopic(), badge.reference,
                                badge.sourceModuleId);
                    }));
        }
        content.addView(StrongDetailUi.create(activity, model));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(content,new FrameLayout.LayoutParams(-1,-2));
        int scrollMinimum = BibleUi.dp(activity,90);
        // The scroll area's height is the larger of 90dp and 56% of the screen height. For
        // example, a 2000 px tall screen gives 1120 px.
        int scrollMaximum = Math.round(activity.getResources().getDisplayMetrics().heightPixels*.56f);
        root.addView(scrollView,new LinearLayout.LayoutParams(-1,Math.max(scrollMinimum,scrollMaximum)));
        root.constrainScroll(scrollView);

        // The modules button appears only when no lexicon entry was found, leading the user to
        // install or enable dictionaries.
        if (entry == null) {
            TextView modulesButton=BibleUi.text(activity,AppText.get(
                    R.string.ui_ouvrir_les_modules_e54a812),14,0xFF7052FF);
            modulesButton.setTypeface(BibleUi.sans(activity,600));
            modulesButton.setGravity(Gravity.CENTER);
            modulesButton.setBackground(BibleUi.ripple(activity,
                    BibleUi.rounded(activity,0xFFE4DDFF,24),
                    0x227052FF));
            LinearLayout.LayoutParams moduleButtonParameters=new LinearLayout.LayoutParams(
                    -1,BibleUi.dp(activity,48));
            moduleButtonParameters.bottomMargin=BibleUi.dp(activity,8);
            root.addView(modulesButton,moduleButtonParameters);
            modulesButton.setOnClickListener(view->{
                dialog.dismiss();
                activity.openModules();
            });
            BibleUi.pressAnimation(modulesButton);
        }
        TextView closeButton=BibleUi.text(activity,AppText.get(R.string.ui_fermer_5ab4ec6),14,0xffffffff);
        closeButton.setTypeface(BibleUi.sans(activity,500));
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity,0xFF111111,25),0x33ffffff));
        root.addView(closeButton,new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,50)));
        closeButton.setOnClickListener(view->dialog.dismiss());
        BibleUi.pressAnimation(closeButton);
        // Window attributes are applied after show(). On screens at least 600dp wide the sheet is
        // centred; otherwise it sits at the bottom, centred horizontally, with a 0.28 dim behind
        // it.
        Window window=dialog.getWindow();
        dialog.setContentView(root);
        dialog.show();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams parameters=window.getAttributes();
            parameters.gravity=activity.getResources().getConfiguration().screenWidthDp>=600
                    ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            parameters.dimAmount=0.28f;
            window.setAttributes(parameters);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(BibleUi.sheetWidth(activity,560,840),LinearLayout.LayoutParams.WRAP_CONTENT);
            window.setNavigationBarColor(BibleUi.surface(activity));
            // The light-navigation-bar flag is set in light theme and cleared in dark theme, so
            // the bar's icons contrast with the surface colour used for the navigation bar.
            int flags = window.getDecorView().getSystemUiVisibility();
            if (!BibleUi.dark(activity)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        BibleUi.enter(root);
    }

}
