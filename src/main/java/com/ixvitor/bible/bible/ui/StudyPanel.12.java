/*
 * Holds the state and value types behind a Bible study panel, with one dictionary lookup method
 * and a custom row-wrapping view group. openDictionary passes a lookup to services.execute with a
 * success callback and an error callback. Each callback first asks activity.isCurrent(generation)
 * and does nothing if that returns false, so a late result cannot overwrite a newer screen. The
 * nested final classes bundle the results of commentary, cross-reference, lexical, atlas and
 * translation-comparison work, and most of them are immutable once built. VerseFlowLayout measures
 * and places its children in wrapping rows, and its measure pass and layout pass must stay in
 * step.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance fields are the shared context for every callback: the services that run lookups,
 * the activity that shows results, and the module, position and generation that were current when
 * a request started.
 */
public final class StudyPanel {
    private BibleServices services;
    private BibleActivity activity;
    private String activeModuleId;
    private VerseRef position;
    /**
     * Passed to activity.isCurrent in both dictionary callbacks, and a result is dropped when the
     * activity no longer accepts it.
     */
    private long generation;
    /**
     * Starts at 100. Nothing in this class changes it.
     */
    private int fontScalePercent = 100;

    /**
     * Looks up entryKey in dictionaryId through services.dictionaryEntry and shows the definition
     * HTML as a raw article, together with the current position and active module. Nothing is
     * returned, and the outcome reaches the user only through activity calls.
     */
    private void openDictionary(String entryKey, String dictionaryId) {
        services.execute(() -> services.dictionaryEntry(entryKey, dictionaryId), entry -> {
            // The result may arrive after the user has moved on, so it is applied only while the
            // activity still reports this generation as current.
            if (!activity.isCurrent(generation)) return;
            // A lookup that succeeds with no entry gets its own message. This is kept apart from
            // the error callback below, which covers a lookup that failed.
            if (entry == null) activity.feedback(AppText.get(R.string.ui_cet_article_nest_plus_disponible_1eff576));
            else activity.showRawArticle(entryKey, entry.getDefinitionHtml(), dictionaryId, position, activeModuleId);
        }, e -> { if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_larticle_du_dictionnaire_na_pas_pu_etre_lu_b85c5e2)); });
    }

    /**
     * Returns fallback when v is null, empty or whitespace only, and otherwise returns v
     * unchanged. For example, "  " gives fallback, and " a " is returned with its spaces kept.
     */
    private static String safe(String v, String fallback) {
        return empty(v) ? fallback : v;
    }

    /**
     * Trims before testing, so a string made only of spaces, tabs or newlines counts as empty,
     * just as null does.
     */
    private static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    /**
     * Immutable holder for a reference label, its text and the font scale to show it at.
     */
    private static final class Passage {
        final String reference;
        final String text;
        final int fontScalePercent;

        Passage(String reference, String text, int fontScalePercent) {
            this.reference = reference;
            this.text = text;
            this.fontScalePercent = fontScalePercent;
        }
    }

    /**
     * Ties one commentary entry to the module it came from and the verse it belongs to.
     */
    private static final class CommentaryCard {
        final ModuleDescriptor module;
        final CommentaryEntry entry;
        final VerseRef reference;

        CommentaryCard(ModuleDescriptor module, CommentaryEntry entry, VerseRef reference) {
            this.module = module;
            this.entry = entry;
            this.reference = reference;
        }
    }

    /**
     * Pairs a module list with the commentary cards built from it. The two lists are stored as
     * given and are not copied.
     */
    private static final class StudyCommentData {
        final List<ModuleDescriptor> modules;
        final List<CommentaryCard> entries;

        StudyCommentData(List<ModuleDescriptor> modules, List<CommentaryCard> entries) {
            this.modules = modules;
            this.entries = entries;
        }
    }

    /**
     * Describes one cross-reference target. It carries a module, a personal cross-reference, a
     * target range, an integer relevance and a display label.
     */
    private static final class ReferenceCard {
        final ModuleDescriptor module;
        final PersonalCrossReference personal;
        final VerseRange target;
        final int relevance;
        final String label;

        ReferenceCard(ModuleDescriptor module, PersonalCrossReference personal, VerseRange target, int relevance, String label) {
            this.module = module;
            this.personal = personal;
            this.target = target;
            this.relevance = relevance;
            this.label = label;
        }
    }

    /**
     * Counts of known, active and failed modules, kept next to the reference cards that were
     * gathered.
     */
    private static final class ReferenceData {
        final int knownModules;
        final int activeModules;
        final int failedModules;
        final List<ReferenceCard> references;

        ReferenceData(int knownModules, int activeModules, int failedModules, List<ReferenceCard> references) {
            this.knownModules = knownModules;
            this.activeModules = activeModules;
            this.failedModules = failedModules;
            this.references = references;
        }
    }

    /**
     * A reference card joined with the CrossReferenceText prepared for its target.
     */
    private static final class PreparedReference {
        final ReferenceCard card;
        final CrossReferenceText passage;

        PreparedReference(ReferenceCard card, CrossReferenceText passage) {
            this.card = card;
            this.passage = passage;
        }
    }

    /**
     * Prepared references with the module count and the number of failed modules. A view can use
     * the counts to say how complete the list is.
     */
    private static final class PreparedReferenceData {
        final List<PreparedReference> items;
        final int moduleCount;
        final int failedModules;

        PreparedReferenceData(List<PreparedReference> items, int moduleCount, int failedModules) {
            this.items = items;
            this.moduleCount = moduleCount;
            this.failedModules = failedModules;
        }
    }

    /**
     * One dictionary term for a word in a verse, holding the dictionary module, its entry, topic,
     * word, morphology and verse.
     */
    private static final class StrongTerm {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String topic;
        final String word;
        final String morphology;
        final VerseRef reference;

        /**
         * Parameter order is morphology then word, which is the reverse of the field order. Both
         * are Strings, so callers must pass them in this order because the compiler cannot catch a
         * swap.
         */
        StrongTerm(
                ModuleDescriptor dictionary,
                DictionaryEntry entry,
                String topic,
                String morphology,
                String word,
                VerseRef reference
        ) {
            this.dictionary = dictionary;
            this.entry = entry;
            this.topic = topic;
            this.word = word;
            this.morphology = morphology;
            this.reference = reference;
        }
    }

    /**
     * A lexical match for one span of a verse. start and end mark the span, and bible, metadata
     * and original add context to the dictionary entry.
     */
    private static final class LexicalDetail {
        final String topic;
        final String word;
        final String morphology;
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final VerseRef reference;
        final String bible;
        final int start;
        final int end;
        final LexiconEntryMetadata metadata;
        final String original;

        /**
         * word is the first parameter and topic the second, the reverse of the field order. Both
         * are Strings, so a swapped call still compiles.
         */
        LexicalDetail(
                String word,
                String topic,
                String morphology,
                ModuleDescriptor dictionary,
                DictionaryEntry entry,
                VerseRef reference,
                String bible,
                int start,
                int end,
                LexiconEntryMetadata metadata,
                String original
        ) {
            this.topic = topic;
            this.word = word;
            this.morphology = morphology;
            this.dictionary = dictionary;
            this.entry = entry;
            this.reference = reference;
            this.bible = bible;
            this.start = start;
            this.end = end;
            this.metadata = metadata;
            this.original = original;
        }

        /**
         * Joins book, chapter, verse, start offset and topic with colons. For example, book 43,
         * chapter 3, verse 16, start 12 and topic "x" give "43:3:16:12:x". end is left out, so two
         * details with the same start and topic share one identity. reference must not be null.
         */
        String identity() {
            return reference.getBookNumber() + ":" + reference.getChapter()
                    + ":" + reference.getVerse() + ":" + start + ":" + topic;
        }
    }

    /**
     * One verse in a lexical passage, with its parsed markup and the details grouped under integer
     * keys.
     */
    private static final class LexicalPassageVerse {
        final VerseRef reference;
        final VerseMarkup markup;
        /**
         * A LinkedHashMap keeps keys in the order they were first put in. Iterating words
         * therefore visits groups in that order and not in sorted key order.
         */
        final Map<Integer, List<LexicalDetail>> words = new LinkedHashMap<>();

        LexicalPassageVerse(VerseRef reference, VerseMarkup markup) {
            this.reference = reference;
            this.markup = markup;
        }
    }

    /**
     * Package-private, unlike most of its sibling holders. It gathers everything a lexical view
     * needs: the dictionaries, bibles, candidates, the chosen source and dictionary, the verses, a
     * flat detail list, the word-dictionary lookup result and a count of unavailable bibles.
     */
    static final class LexicalData {
        final List<ModuleDescriptor> dictionaries;
        final List<ModuleDescriptor> bibles;
        final List<ModuleDescriptor> candidates;
        final WordDictionaryLookup.Result wordDictionaries;
        final int unavailableBibles;
        final ModuleDescriptor dictionary;
        final ModuleDescriptor source;
        final List<LexicalPassageVerse> verses;
        final List<LexicalDetail> details;

        /**
         * The parameter order (source before dictionary, and candidates last) differs from the
         * field order. Calls must follow this signature.
         */
        LexicalData(
                List<ModuleDescriptor> dictionaries,
                List<ModuleDescriptor> bibles,
                ModuleDescriptor source,
                ModuleDescriptor dictionary,
                List<LexicalPassageVerse> verses,
                List<LexicalDetail> details,
                WordDictionaryLookup.Result wordDictionaries,
                int unavailableBibles,
                List<ModuleDescriptor> candidates
        ) {
            this.dictionaries = dictionaries;
            this.bibles = bibles;
            this.source = source;
            this.dictionary = dictionary;
            this.verses = verses;
            this.details = details;
            this.wordDictionaries = wordDictionaries;
            this.unavailableBibles = unavailableBibles;
            this.candidates = candidates;
        }
    }

    /**
     * The number of atlases consulted and the matches found in them.
     */
    private static final class AtlasResult {
        final int atlasCount;
        final List<AtlasMatch> matches;

        AtlasResult(int atlasCount, List<AtlasMatch> matches) {
            this.atlasCount = atlasCount;
            this.matches = matches;
        }
    }

    /**
     * One atlas hit, linking a topic and title in a module to the verse it came from and a label
     * for that verse.
     */
    private static final class AtlasMatch {
        final ModuleDescriptor module;
        final String topic;
        final String title;
        final VerseRef source;
        final String referenceLabel;

        AtlasMatch(ModuleDescriptor module, String topic, String title, VerseRef source, String referenceLabel) {
            this.module = module;
            this.topic = topic;
            this.title = title;
            this.source = source;
            this.referenceLabel = referenceLabel;
        }
    }

    /**
     * A full atlas screen state: module lists, matches, places, text, an optional bitmap and
     * preview, paging (more and offset), the range and query that produced it, and the selected
     * place.
     */
    private static final class DesignedAtlasResult {
        final List<ModuleDescriptor> atlases;
        final ModuleDescriptor source;
        final List<AtlasMatch> matches;
        final List<StudyPlaceCatalog.Place> places;
        final String text;
        final Bitmap bitmap;
        final AtlasMatch preview;
        final boolean more;
        final VerseRange range;
        final String query;
        final int offset;
        final StudyPlaceCatalog.Place selectedPlace;

        DesignedAtlasResult(
                List<ModuleDescriptor> atlases,
                ModuleDescriptor source,
                List<AtlasMatch> matches,
                List<StudyPlaceCatalog.Place> places,
                String text,
                Bitmap bitmap,
                AtlasMatch preview,
                boolean more,
                VerseRange range,
                String query,
                int offset
        ) {
            // Builds a state with no place selected by passing null for selectedPlace.
            this(atlases, source, matches, places, text, bitmap, preview, more, range, query, offset, null);
        }

        DesignedAtlasResult(
                List<ModuleDescriptor> atlases,
                ModuleDescriptor source,
                List<AtlasMatch> matches,
                List<StudyPlaceCatalog.Place> places,
                String text,
                Bitmap bitmap,
                AtlasMatch preview,
                boolean more,
                VerseRange range,
                String query,
                int offset,
                StudyPlaceCatalog.Place selectedPlace
        ) {
            this.atlases = atlases;
            this.source = source;
            this.matches = matches;
            this.places = places;
            this.text = text;
            this.bitmap = bitmap;
            this.preview = preview;
            this.more = more;
            this.range = range;
            this.query = query;
            this.offset = offset;
            this.selectedPlace = selectedPlace;
        }

        /**
         * Returns a new state focused on place and leaves this one unchanged. Source, bitmap and
         * preview are cleared and matches become empty. The place list is kept whole only when the
         * query is empty and a range is set; otherwise it shrinks to just this place. For example,
         * with query "" and a range set, all places stay. With query "abc", only place remains.
         * query must not be null.
         */
        DesignedAtlasResult withPlace(StudyPlaceCatalog.Place place) {
            return new DesignedAtlasResult(
                    atlases,
                    null,
                    Collections.<AtlasMatch>emptyList(),
                    query.isEmpty() && range != null ? places : Collections.singletonList(place),
                    text,
                    null,
                    null,
                    more,
                    range,
                    query,
                    offset,
                    place
            );
        }
    }

    /**
     * Translation pages plus flags for numbering and source-range availability, the Strong terms
     * and the font scale used.
     */
    private static final class CompareResult {
        final List<TranslationPassage> pages;
        final boolean numberingAvailable;
        final List<StrongTerm> terms;
        final int fontScalePercent;
        final boolean sourceRangeAvailable;

        CompareResult(
                List<TranslationPassage> pages,
                boolean numberingAvailable,
                List<StrongTerm> terms,
                int fontScalePercent,
                boolean sourceRangeAvailable
        ) {
            this.pages = pages;
            this.numberingAvailable = numberingAvailable;
            this.terms = terms;
            this.fontScalePercent = fontScalePercent;
            this.sourceRangeAvailable = sourceRangeAvailable;
        }
    }

    /**
     * One matched word in a verse: its span, the original form, and the dictionary entry and topic
     * it resolved to.
     */
    private static final class LexiconWord {
        final int start;
        final int end;
        final String original;
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String topic;

        LexiconWord(int start, int end, String original, ModuleDescriptor dictionary, DictionaryEntry entry, String topic) {
            this.start = start;
            this.end = end;
            this.original = original;
            this.dictionary = dictionary;
            this.entry = entry;
            this.topic = topic;
        }
    }

    /**
     * A verse's text with its matched words under integer keys. The map is stored as given.
     */
    private static final class LexiconVerse {
        final VerseRef reference;
        final String text;
        final Map<Integer, LexiconWord> words;

        LexiconVerse(VerseRef reference, String text, Map<Integer, LexiconWord> words) {
            this.reference = reference;
            this.text = text;
            this.words = words;
        }
    }

    /**
     * Lexicon verses with totals for matched words and dictionaries.
     */
    private static final class LexiconResult {
        final List<LexiconVerse> verses;
        final int matchedWordCount;
        final int dictionaryCount;

        LexiconResult(List<LexiconVerse> verses, int matchedWordCount, int dictionaryCount) {
            this.verses = verses;
            this.matchedWordCount = matchedWordCount;
            this.dictionaryCount = dictionaryCount;
        }
    }

    /**
     * One verse of a translation. verse and markup may be null, and TranslationPassage then treats
     * that line as missing.
     */
    private static final class TranslationLine {
        final VerseRef reference;
        final Verse verse;
        final VerseMarkup markup;

        TranslationLine(VerseRef reference, Verse verse, VerseMarkup markup) {
            this.reference = reference;
            this.verse = verse;
            this.markup = markup;
        }
    }

    /**
     * One module's lines, with completeness and copyable text worked out once in the constructor.
     */
    private static final class TranslationPassage {
        final ModuleDescriptor module;
        final List<TranslationLine> lines;
        final boolean complete;
        final String copyText;

        /**
         * complete ends up true only when lines is non-empty and every line has both a verse and
         * markup. Lines without them are skipped in copyText, so an incomplete passage still
         * copies whatever text is present.
         */
        TranslationPassage(ModuleDescriptor module, List<TranslationLine> lines) {
            this.module = module;
            this.lines = lines;
            boolean full = !lines.isEmpty();
            StringBuilder copy = new StringBuilder();
            // Compares only the first and last line's chapters, which assumes the lines are in
            // reading order. For example, 3:16 followed by 4:1 counts as spanning chapters.
            boolean spansChapters = lines.size() > 1
                    && lines.get(0).reference.getChapter() != lines.get(lines.size() - 1).reference.getChapter();
            for (TranslationLine line : lines) {
                if (line.verse == null || line.markup == null) {
                    full = false;
                    continue;
                }
                // A newline is added only between lines that were actually appended, so the text
                // has no leading newline even when earlier lines were skipped.
                if (copy.length() > 0) copy.append('\n');
                // A single line is copied with no number. With several lines each gets "verse "
                // or, across chapters, "chapter:verse ". For example, that gives "3:16 text\n4:1
                // text". The test uses the full list size, skipped lines included.
                if (lines.size() > 1) {
                    if (spansChapters) copy.append(line.reference.getChapter()).append(':');
                    copy.append(line.reference.getVerse()).append(' ');
                }
                copy.append(line.markup.getVisibleText());
            }
            complete = full;
            copyText = copy.toString();
        }
    }

    /**
     * Places visible children left to right and starts a new row when the next child would not fit
     * the padded width. The row rule is the same in onMeasure and onLayout, so the rows that are
     * measured are the rows that are laid out.
     */
    private static final class VerseFlowLayout extends ViewGroup {
        private int verticalSpacing;
        private int horizontalSpacing;

        VerseFlowLayout(Context context) {
            super(context);
        }

        void setHorizontalSpacing(int value) {
            // Negative spacing is clamped to 0. requestLayout makes the new value take effect on
            // the next measure and layout.
            horizontalSpacing = Math.max(0, value);
            requestLayout();
        }

        void setVerticalSpacing(int value) {
            verticalSpacing = Math.max(0, value);
            requestLayout();
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
            return new ViewGroup.MarginLayoutParams(layoutParams);
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
            return layoutParams instanceof ViewGroup.MarginLayoutParams;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the spec size whatever the mode. If the size is 0, availableWidth is 0 and
            // every child after the first starts its own row.
            int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
            int availableWidth = Math.max(0, widthLimit - getPaddingLeft() - getPaddingRight());
            int translateLineWidth = 0;
            int lineHeight = 0;
            int height = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // GONE children take no space and do not count toward row breaks, matching the
                // skip in onLayout.
                if (child.getVisibility() == GONE) continue;
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth()
                        + layoutParams.leftMargin
                        + layoutParams.rightMargin;
                int childHeight = child.getMeasuredHeight()
                        + layoutParams.topMargin
                        + layoutParams.bottomMargin;
                // A row breaks only once it already holds a child, so a child wider than the row
                // still gets a row to itself. The running width includes the spacing after the
                // previous child. For example, with width 300, spacing 8 and children 100 wide,
                // the widths run 108 and then 216, and the third child breaks because 216 + 100 >
                // 300.
                if (translateLineWidth > 0 && translateLineWidth + childWidth > availableWidth) {
                    height += lineHeight + verticalSpacing;
                    translateLineWidth = 0;
                    lineHeight = 0;
                }
                translateLineWidth += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // The last row's height is added here because the loop adds a row's height only when
            // the next row starts. With no visible children, the height is the padding alone.
            height += lineHeight + getPaddingTop() + getPaddingBottom();
            // The width always resolves from the full spec size and not from the widest row, so
            // the view fills the width it is offered.
            setMeasuredDimension(
                    resolveSize(widthLimit, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec)
            );
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int availableWidth = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth()
                        + layoutParams.leftMargin
                        + layoutParams.rightMargin;
                int childHeight = child.getMeasuredHeight()
                        + layoutParams.topMargin
                        + layoutParams.bottomMargin;
                // x minus the left padding equals the running width in onMeasure, spacing
                // included, so breaks fall at the same children. A change to either rule must be
                // made in both methods.
                if (x > getPaddingLeft() && x - getPaddingLeft() + childWidth > availableWidth) {
                    x = getPaddingLeft();
                    y += lineHeight + verticalSpacing;
                    lineHeight = 0;
                }
                // Margins shift the child within its slot. The child is placed at its measured
                // size with no stretching to row height.
                int childLeft = x + layoutParams.leftMargin;
                int childTop = y + layoutParams.topMargin;
                child.layout(
                        childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight()
                );
                x += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }
    /**
     * key, anchor and content are fixed. row, column, generation and started are not final and
     * start as null, 0, 0 and false.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        AdaptiveCardGrid row;
        int column;
        int generation;
        boolean started;
        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

    /**
     * Module lists and per-module verse lists for a comparison, with a label for the compared
     * reference. The lists are stored as given.
     */
    private static final class StudyComparisonData {
        final List<ModuleDescriptor> modules;
        final List<ModuleDescriptor> selected;
        final List<List<Verse>> verses;
        final String referenceLabel;

        StudyComparisonData(List<ModuleDescriptor> m, List<ModuleDescriptor> s, List<List<Verse>> v, String label) {
            modules = m;
            selected = s;
            verses = v;
            referenceLabel = label;
        }
    }

    private View centeredContent(View child, int wide) {
        return child;
    }

}
