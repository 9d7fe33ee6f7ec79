/*
 * Immutable set of search toggles, built only through Builder. defaults() builds from an untouched
 * builder. toBuilder() copies every value back into a new builder, so a caller changes one toggle
 * and builds a fresh object. The constructor cleans the two non-boolean values: category ids are
 * trimmed, deduplicated and stripped of blanks, and a negative verse gap becomes 0. The class is
 * Serializable, so the field set forms part of its stored form.
 */
package com.ixvitor.bible.bible.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** User-facing search toggles. */
public final class BibleSearchOptions implements Serializable {
    /**
     * Fixed so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private final boolean wholeWords;
    private final boolean wordsInOrder;
    private final boolean ignoreAccentsAndSimilarCharacters;
    private final boolean caseSensitive;
    private final boolean distinguishQuoteAndDashTypes;
    private final boolean jesusWordsOnly;
    private final boolean translatorInsertionsOnly;
    private final boolean highlightedOrUnderlinedOnly;
    private final boolean includeHighlights;
    private final boolean includeUnderlines;
    private final List<String> annotationCategoryIds;
    /**
     * Never negative once built; negative builder values are clamped to 0.
     */
    private final int maxVerseGap;
    private final boolean emphasizeJesusAndInsertions;
    private final boolean showStrongNumbers;
    private final boolean deduplicateVerseAcrossModules;

    private BibleSearchOptions(Builder builder) {
        wholeWords = builder.wholeWords;
        wordsInOrder = builder.wordsInOrder;
        ignoreAccentsAndSimilarCharacters = builder.ignoreAccentsAndSimilarCharacters;
        caseSensitive = builder.caseSensitive;
        distinguishQuoteAndDashTypes = builder.distinguishQuoteAndDashTypes;
        jesusWordsOnly = builder.jesusWordsOnly;
        translatorInsertionsOnly = builder.translatorInsertionsOnly;
        highlightedOrUnderlinedOnly = builder.highlightedOrUnderlinedOnly;
        includeHighlights = builder.includeHighlights;
        includeUnderlines = builder.includeUnderlines;
        // The builder's list is filtered again here, so whatever the caller passed ends up
        // unmodifiable, trimmed and free of duplicates.
        annotationCategoryIds = immutableNonBlankStrings(builder.annotationCategoryIds);
        maxVerseGap = Math.max(0, builder.maxVerseGap);
        emphasizeJesusAndInsertions = builder.emphasizeJesusAndInsertions;
        showStrongNumbers = builder.showStrongNumbers;
        deduplicateVerseAcrossModules = builder.deduplicateVerseAcrossModules;
    }

    /**
     * Uses the builder's initial values: words in order, ignore accents, include highlights and
     * underlines, and emphasize Jesus and insertions are on. Every other flag is off and the gap
     * is 0.
     */
    public static BibleSearchOptions defaults() { return new Builder().build(); }

    /**
     * Every field must be copied here. A field added to the class but left out would silently
     * revert to its builder default after any toBuilder round trip. The category list is already
     * clean, so filtering it again on build leaves it unchanged.
     */
    public Builder toBuilder() {
        return new Builder().wholeWords(wholeWords).wordsInOrder(wordsInOrder)
                .ignoreAccentsAndSimilarCharacters(ignoreAccentsAndSimilarCharacters)
                .caseSensitive(caseSensitive).distinguishQuoteAndDashTypes(distinguishQuoteAndDashTypes)
                .jesusWordsOnly(jesusWordsOnly).translatorInsertionsOnly(translatorInsertionsOnly)
                .highlightedOrUnderlinedOnly(highlightedOrUnderlinedOnly)
                .includeHighlights(includeHighlights).includeUnderlines(includeUnderlines)
                .annotationCategoryIds(annotationCategoryIds).maxVerseGap(maxVerseGap)
                .emphasizeJesusAndInsertions(emphasizeJesusAndInsertions)
                .showStrongNumbers(showStrongNumbers)
                .deduplicateVerseAcrossModules(deduplicateVerseAcrossModules);
    }

    public boolean isWholeWords() { return wholeWords; }
    public boolean isWordsInOrder() { return wordsInOrder; }
    public boolean isIgnoreAccentsAndSimilarCharacters() { return ignoreAccentsAndSimilarCharacters; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public boolean isDistinguishQuoteAndDashTypes() { return distinguishQuoteAndDashTypes; }
    public boolean isJesusWordsOnly() { return jesusWordsOnly; }
    public boolean isTranslatorInsertionsOnly() { return translatorInsertionsOnly; }
    public boolean isHighlightedOrUnderlinedOnly() { return highlightedOrUnderlinedOnly; }
    public boolean isIncludeHighlights() { return includeHighlights; }
    public boolean isIncludeUnderlines() { return includeUnderlines; }
    public List<String> getAnnotationCategoryIds() { return annotationCategoryIds; }
    public int getMaxVerseGap() { return maxVerseGap; }
    public boolean isEmphasizeJesusAndInsertions() { return emphasizeJesusAndInsertions; }
    public boolean isShowStrongNumbers() { return showStrongNumbers; }
    public boolean isDeduplicateVerseAcrossModules() { return deduplicateVerseAcrossModules; }

    /**
     * Keeps the first occurrence of each trimmed id in input order and drops nulls and blanks. For
     * example, [" x", "x", "", "y"] gives [x, y].
     */
    private static List<String> immutableNonBlankStrings(List<String> values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) result.add(value.trim());
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /**
     * Mutable and not thread-confined; each build() reads the builder's current values. A builder
     * can be reused to build several independent options objects.
     */
    public static final class Builder {
        private boolean wholeWords;
        private boolean wordsInOrder = true;
        private boolean ignoreAccentsAndSimilarCharacters = true;
        private boolean caseSensitive;
        private boolean distinguishQuoteAndDashTypes;
        private boolean jesusWordsOnly;
        private boolean translatorInsertionsOnly;
        private boolean highlightedOrUnderlinedOnly;
        private boolean includeHighlights = true;
        private boolean includeUnderlines = true;
        private List<String> annotationCategoryIds = Collections.emptyList();
        private int maxVerseGap;
        private boolean emphasizeJesusAndInsertions = true;
        private boolean showStrongNumbers;
        private boolean deduplicateVerseAcrossModules;

        public Builder wholeWords(boolean value) { wholeWords = value; return this; }
        public Builder wordsInOrder(boolean value) { wordsInOrder = value; return this; }
        public Builder ignoreAccentsAndSimilarCharacters(boolean value) {
            ignoreAccentsAndSimilarCharacters = value; return this;
        }
        public Builder caseSensitive(boolean value) { caseSensitive = value; return this; }
        public Builder distinguishQuoteAndDashTypes(boolean value) {
            distinguishQuoteAndDashTypes = value; return this;
        }
        public Builder jesusWordsOnly(boolean value) { jesusWordsOnly = value; return this; }
        public Builder translatorInsertionsOnly(boolean value) {
            translatorInsertionsOnly = value; return this;
        }
        public Builder highlightedOrUnderlinedOnly(boolean value) {
            highlightedOrUnderlinedOnly = value; return this;
        }
        public Builder includeHighlights(boolean value) { includeHighlights = value; return this; }
        public Builder includeUnderlines(boolean value) { includeUnderlines = value; return this; }
        public Builder annotationCategoryIds(List<String> value) {
            // Copies the caller's list so later changes to it do not affect this builder; null
            // becomes an empty list.
            annotationCategoryIds = value == null ? Collections.emptyList() : new ArrayList<>(value);
            return this;
        }
        public Builder maxVerseGap(int value) { maxVerseGap = value; return this; }
        public Builder emphasizeJesusAndInsertions(boolean value) {
            emphasizeJesusAndInsertions = value; return this;
        }
        public Builder showStrongNumbers(boolean value) { showStrongNumbers = value; return this; }
        public Builder deduplicateVerseAcrossModules(boolean value) {
            deduplicateVerseAcrossModules = value; return this;
        }
        /**
         * Validation and clamping happen in the constructor, not in the setters, so the builder
         * may briefly hold values such as a negative gap.
         */
        public BibleSearchOptions build() { return new BibleSearchOptions(this); }
    }
}
