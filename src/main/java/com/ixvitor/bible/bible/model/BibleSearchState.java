/*
 * Immutable, serializable search request: the query, the modules, a testament or book scope, the
 * options and a paging offset. The constructor replaces null or invalid input with safe values.
 * Every with-method except withOffset builds a copy with the offset reset to 0, so changing what
 * is searched always restarts at the first page. TestamentFilter decides which book numbers fall
 * in scope.
 */
package com.ixvitor.bible.bible.model;

import com.ixvitor.bible.bible.text.VerseTextParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** Complete, immutable search request. */
public final class BibleSearchState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String query;
    private final List<String> moduleIds;
    private final TestamentFilter testamentFilter;
    private final List<Integer> bookNumbers;
    private final BibleSearchOptions options;
    private final int offset;

    public BibleSearchState(String query, List<String> moduleIds, TestamentFilter testamentFilter,
            List<Integer> bookNumbers, BibleSearchOptions options, int offset) {
        // Nulls become an empty query, ALL, or default options; module ids and book numbers are
        // cleaned by the helpers below.
        this.query = query == null ? "" : query;
        this.moduleIds = immutableNonBlankStrings(moduleIds);
        this.testamentFilter = testamentFilter == null ? TestamentFilter.ALL : testamentFilter;
        this.bookNumbers = immutablePositiveNumbers(bookNumbers);
        this.options = options == null ? BibleSearchOptions.defaults() : options;
        this.offset = Math.max(0, offset);
    }

    /**
     * A null or blank id gives an empty module list rather than a list holding a blank entry.
     */
    public static BibleSearchState defaults(String initialModuleId) {
        List<String> modules = initialModuleId == null || initialModuleId.trim().isEmpty()
                ? Collections.emptyList() : Collections.singletonList(initialModuleId.trim());
        return new BibleSearchState("", modules, TestamentFilter.ALL, Collections.emptyList(),
                BibleSearchOptions.defaults(), 0);
    }

    public String getQuery() { return query; }
    public List<String> getModuleIds() { return moduleIds; }
    public TestamentFilter getTestamentFilter() { return testamentFilter; }
    public List<Integer> getBookNumbers() { return bookNumbers; }
    public BibleSearchOptions getOptions() { return options; }
    public int getOffset() { return offset; }

    public BibleSearchState withQuery(String value) {
        return new BibleSearchState(value, moduleIds, testamentFilter, bookNumbers, options, 0);
    }

    public BibleSearchState withModuleIds(List<String> value) {
        return new BibleSearchState(query, value, testamentFilter, bookNumbers, options, 0);
    }

    public BibleSearchState withScope(TestamentFilter filter, List<Integer> selectedBooks) {
        return new BibleSearchState(query, moduleIds, filter, selectedBooks, options, 0);
    }

    public BibleSearchState withOptions(BibleSearchOptions value) {
        return new BibleSearchState(query, moduleIds, testamentFilter, bookNumbers, value, 0);
    }

    /**
     * The only way to page; the value is clamped to 0 if negative.
     */
    public BibleSearchState withOffset(int value) {
        return new BibleSearchState(query, moduleIds, testamentFilter, bookNumbers, options, value);
    }

    /**
     * Each constant carries a French display label and, for fixed groups, the book numbers it
     * matches. Groups may overlap, so one book can match several constants.
     */
    public enum TestamentFilter {
        ALL("Toute"),
        OLD_TESTAMENT("Ancien Testament"),
        NEW_TESTAMENT("Nouveau Testament"),
        SELECTED_BOOKS("Livres"),
        PENTATEUCH("Pentateuque", 10, 20, 30, 40, 50),
        HISTORICAL_BOOKS("Livres historiques", 60, 70, 80, 90, 100, 110, 120,
                130, 140, 150, 160, 190),
        POETRY_WISDOM("Poésie et sagesse", 220, 230, 240, 250, 260),
        MAJOR_PROPHETS("Prophètes majeurs", 290, 300, 310, 330, 340),
        MINOR_PROPHETS("Prophètes mineurs", 350, 360, 370, 380, 390, 400, 410, 420,
                430, 440, 450, 460),
        GOSPELS("Évangiles", 470, 480, 490, 500),
        ACTS("Actes", 510),
        EPISTLES("Toutes les épîtres", 520, 530, 540, 550, 560, 570, 580, 590,
                600, 610, 620, 630, 640, 650, 660, 670, 680, 690, 700, 710, 720),
        PAULINE_EPISTLES("Épîtres de Paul", 520, 530, 540, 550, 560, 570, 580,
                590, 600, 610, 620, 630, 640),
        REVELATION("Apocalypse", 730);

        private final String label;
        private final int[] books;

        TestamentFilter(String label, int... books) { this.label = label; this.books = books; }
        public String getLabel() { return label; }

        /**
         * ALL matches every book, and the two testament filters delegate to VerseTextParser. The
         * others scan their own list, so SELECTED_BOOKS, which lists no books, always returns
         * false here.
         */
        public boolean containsBook(int candidateBook) {
            if (this == ALL) {
                return true;
            }
            if (this == OLD_TESTAMENT) {
                return VerseTextParser.isOldTestamentBook(candidateBook);
            }
            if (this == NEW_TESTAMENT) {
                return VerseTextParser.isNewTestamentBook(candidateBook);
            }
            for (int candidate : books) if (candidate == candidateBook) return true;
            return false;
        }
    }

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
     * Drops nulls, zero, negatives and duplicates while keeping first-seen order. For example, [3,
     * null, 0, 3, 7] gives [3, 7].
     */
    private static List<Integer> immutablePositiveNumbers(List<Integer> values) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        if (values != null) {
            for (Integer value : values) if (value != null && value > 0) result.add(value);
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }
}
